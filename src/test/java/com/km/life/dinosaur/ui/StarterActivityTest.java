/*
 * Checks the home screen: which share buttons it shows for the apps installed, the exact text and
 * target of each share intent, the chooser fallback, the button that opens the talking screen, and
 * leaving with back. Apps are faked by registering a package and an activity that accepts
 * plain-text SEND intents with the shadow package manager, and each tap is read back as the next
 * activity the screen asked to start.
 */
package com.km.life.dinosaur.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.km.life.dinosaur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {
    /**
     * URL-encoded referrer suffix that follows the package name in each shared link; a word naming
     * the share target comes right after it.
     */
    private static final String REFERRER = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds from the launch intent and runs the full lifecycle through resume, so the buttons
     * reflect the packages installed before this call.
     */
    private StarterActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (StarterActivity) Robolectric.buildActivity(StarterActivity.class, intent).setup().get();
    }

    /** Installs an app whose activity handles the text/plain SEND intent. */
    private void install(String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents match only activity filters with the DEFAULT category, so the filter
        // carries it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packageManager.addActivityIfNotPresent(share);
        packageManager.addIntentFilterForActivity(share, filter);
    }

    private Intent tap(StarterActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Takes the most recent started intent off the queue, so successive taps each read their
        // own intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensHomeScreenWithButtonsOfInstalledApps() throws Exception {
        install("com.twitter.android");
        StarterActivity activity = launch();
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.adViewBottom)).getChildCount());
        // Only the installed app gets a visible button; the generic share button is visible
        // regardless.
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_facebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_twitter).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_whatsapp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_snapchat).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_share).getVisibility());
    }

    @Test
    public void sharesToEachInstalledApp() throws Exception {
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.whatsapp", "com.snapchat.android"};
        for (String packageName : packages) {
            install(packageName);
        }
        StarterActivity activity = launch();
        String link = activity.getString(R.string.share_link) + context.getPackageName() + REFERRER;
        String sharedBy = activity.getString(R.string.shared_by_dexati) + " ";
        int[] buttons = {R.id.imgView_facebook, R.id.imgView_twitter, R.id.imgView_whatsapp, R.id.imgView_snapchat};
        // The expected texts differ by target: the third and fourth carry the shared-by label, the
        // second has no leading space, and each ends with its target word after the referrer.
        String[] texts = {" " + link + "facebook", link + "twitter", " " + sharedBy + link + "whatsapp",
                " " + sharedBy + link + "snapchat"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(buttons[i]).getVisibility());
            Intent sent = tap(activity, buttons[i]);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(texts[i], sent.getStringExtra(Intent.EXTRA_TEXT));
            // Each intent names its package, so it goes straight to that app rather than through a
            // chooser.
            assertEquals(packages[i], sent.getPackage());
        }
    }

    @Test
    public void sharesThroughChooser() {
        StarterActivity activity = launch();
        // With no share apps installed, the generic button wraps the SEND intent in a chooser
        // titled with lbl_share_img.
        Intent chooser = tap(activity, R.id.imgView_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.lbl_share_img), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(" " + activity.getString(R.string.shared_by_dexati) + " " + activity.getString(R.string.share_link)
                + context.getPackageName() + REFERRER + "genericshare", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void talkingButtonOpensTalkingScreen() {
        StarterActivity activity = launch();
        // The talking button is found by position, as the first child of the layout's root view,
        // not by id.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalkingDinosaur.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backLeavesHomeScreen() {
        StarterActivity activity = launch();
        // A full back press is sent as a down event followed by an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
