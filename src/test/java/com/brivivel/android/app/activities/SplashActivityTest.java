package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher as a device would and follows it to the app's start screen. */
    static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void splashOpensTheGuideDashboardOfTheShippedConfig() {
        MainActivity main = startApp();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof GuideDashboardFragment);
        // The name that assets/app_info.json gives.
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());
    }
}
