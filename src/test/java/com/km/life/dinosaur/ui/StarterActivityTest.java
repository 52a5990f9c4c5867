package com.km.life.dinosaur.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.km.life.dinosaur.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private StarterActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (StarterActivity) Robolectric.buildActivity(StarterActivity.class, intent).setup().get();
    }

    @Test
    public void opensHomeScreenFromLauncher() {
        Activity activity = launch();
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.adViewBottom)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.imgView_facebook).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgView_share).getVisibility());
    }
}
