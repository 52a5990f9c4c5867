/*
 * Runs the app's start screen: onCreate sets the layout, hands one promo ad to the ad client,
 * fills the bottom layout with cross-promoted apps and shows only the share buttons whose target
 * app is installed. onShareClick routes each click to a method that builds a plain-text
 * ACTION_SEND link to this app's store page, tagged with a referrer medium, and where it can pins
 * the intent to that service's package. Back shows an exit ad when one is ready, and
 * onTalkingDinosaur opens the dinosaur screen.
 */
package com.km.life.dinosaur.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromotion;
import com.dexati.adclient.model.AdInfo;
import com.km.life.dinosaur.R;

public class StarterActivity extends Activity {
    /**
     * appNames, appTitles and appPackages run in parallel with the icons array built in onCreate:
     * index i in each describes one promoted app, so all four must keep the same length and order.
     */
    private static String[] appNames;
    private static String[] appPackages;
    private static String[] appTitles;
    private ImageView facebookButton;
    /**
     * URL-encoded tail of the share link; each share appends a medium, so for Twitter it decodes
     * to &referrer=utm_source=socialsharehome&utm_medium=twitter.
     */
    final String referrerParam;
    private ImageView snapchatButton;
    private ImageView twitterButton;
    private ImageView whatsappButton;

    static {
        appNames = new String[]{"callerlocation", "lickiceream", "catcaller", "catinphone", "treadmill", "babyboy", "magiccoin", "elephant", "lionprank", "snakephone", "cutpaste"};
        appTitles = new String[]{"Caller Location", "Lick Icream Prank", "Cat Caller", "Cat in Phone", "Treadmill Simulator", "Talking Baby", "Magic Coin Prank", "Talking Elephant", "Lion In Phone", "Snake in Phone", "Cut Paste Photos"};
        appPackages = new String[]{"com.mah.calldetailscreen", "com.prankdesk.lickicecreamprank", "com.km.pranks.catcall", "com.prankdesk.catinphone", "com.prankdesk.treadmill", "com.km.life.babyboy", "com.prankdesk.magiccoin", "com.km.life.realelephant", "com.prankdesk.lionInPhonePrank", "com.prankdesk.snakeprank", "com.km.cutpaste.util"};
    }

    public StarterActivity() {
        this.referrerParam = "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3D";
    }

    private void showPromoAd() {
        // Describes one promoted app by image, store link, package and image name, then passes it
        // to AdManager.init with this activity and the application.
        AdInfo promoAd = new AdInfo();
        promoAd.setImageResource(R.drawable.catinphonead2);
        promoAd.setMarketUrl("market://details?id=com.prankdesk.catinphone");
        promoAd.setPackageName("com.prankdesk.catinphone");
        promoAd.setImageName("catinphonead2");
        AdManager.init(this, getApplication(), promoAd, false);
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        // The text is the shared-by label, the share link with this app's package id, and the
        // referrer tagged genericshare; the chooser lets the user pick any app that accepts plain
        // text.
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "genericshare";
        intent.putExtra(Intent.EXTRA_TEXT, " " + str);
        startActivity(Intent.createChooser(intent, getString(R.string.lbl_share_img)));
    }

    /**
     * Must run after setContentView, because it looks up the four buttons in the current layout;
     * each button follows its own install check.
     */
    public void updateShareButtons() {
        this.facebookButton = (ImageView) findViewById(R.id.imgView_facebook);
        this.twitterButton = (ImageView) findViewById(R.id.imgView_twitter);
        this.whatsappButton = (ImageView) findViewById(R.id.imgView_whatsapp);
        this.snapchatButton = (ImageView) findViewById(R.id.imgView_snapchat);
        // A missing app's button is GONE, so it takes up no room in the layout.
        if (isFacebookInstalled()) {
            this.facebookButton.setVisibility(View.VISIBLE);
        } else {
            this.facebookButton.setVisibility(View.GONE);
        }
        if (isTwitterInstalled()) {
            this.twitterButton.setVisibility(View.VISIBLE);
        } else {
            this.twitterButton.setVisibility(View.GONE);
        }
        if (isWhatsappInstalled()) {
            this.whatsappButton.setVisibility(View.VISIBLE);
        } else {
            this.whatsappButton.setVisibility(View.GONE);
        }
        if (isSnapchatInstalled()) {
            this.snapchatButton.setVisibility(View.VISIBLE);
        } else {
            this.snapchatButton.setVisibility(View.GONE);
        }
    }

    public Boolean isFacebookInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the whole test; the returned info is discarded.
            getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            Log.v("KM", "Facebook app installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToFacebook() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        // Unlike the generic share, this text has no shared-by label, only the link after a
        // leading space.
        String str = getString(R.string.share_link) + packageName + this.referrerParam + "facebook";
        intent.putExtra(Intent.EXTRA_TEXT, " " + str);
        // Pins the intent to the first handler whose package starts with the service's id; with no
        // match the intent stays unpinned and the system resolves it.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isTwitterInstalled() {
        try {
            getPackageManager().getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToTwitter() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        String str = getString(R.string.share_link) + packageName + this.referrerParam + "twitter";
        // The Twitter text is the bare link, with neither label nor leading space.
        intent.putExtra(Intent.EXTRA_TEXT, str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isWhatsappInstalled() {
        try {
            getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToWhatsapp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        // Same text layout as shareApp, tagged whatsapp, and pinned the same way as the Facebook
        // share.
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "whatsapp";
        intent.putExtra(Intent.EXTRA_TEXT, " " + str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    public Boolean isSnapchatInstalled() {
        try {
            getPackageManager().getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToSnapchat() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String packageName = getPackageName();
        intent.setType("text/plain");
        // Tagged snapchat; otherwise built and pinned like the WhatsApp share.
        String str = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + packageName + this.referrerParam + "snapchat";
        intent.putExtra(Intent.EXTRA_TEXT, " " + str);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
                break;
            }
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // When the ad client reports a ready exit ad, that ad is shown in place of the default
        // back handling, so this activity is not finished here.
        if (AdManager.isExitAdReady(getApplication())) {
            AdManager.showExitAd(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The findViewById calls below need this layout set first.
        setContentView(R.layout.starter);
        showPromoAd();
        LinearLayout layout = (LinearLayout) findViewById(R.id.adViewBottom);
        // Icons follow the same order as appNames, appTitles and appPackages.
        Integer[] icons = new Integer[]{R.drawable.callerlocation, R.drawable.icecream, R.drawable.catcaller, R.drawable.catinphone, R.drawable.treadmill, R.drawable.babyboy, R.drawable.magiccoin, R.drawable.elephant, R.drawable.lionprank, R.drawable.snakephone, R.drawable.cutpaste};
        CrossPromotion.showApps(getApplication(), layout, 6, appNames, appTitles, appPackages, icons);
        updateShareButtons();
    }

    public void onShareClick(View view) {
        // Dispatches on the clicked view's id; any other id does nothing.
        switch (view.getId()) {
            case R.id.imgView_facebook:
                shareToFacebook();
                return;
            case R.id.imgView_share:
                shareApp();
                return;
            case R.id.imgView_snapchat:
                shareToSnapchat();
                return;
            case R.id.imgView_twitter:
                shareToTwitter();
                return;
            case R.id.imgView_whatsapp:
                shareToWhatsapp();
                return;
            default:
                return;
        }
    }

    public void onTalkingDinosaur(View view) {
        // Starts the dinosaur screen with an explicit intent and leaves this activity on the back
        // stack.
        startActivity(new Intent(this, TalkingDinosaur.class));
    }
}
