/*
 * Starts the app under Robolectric without a server or TestApplication, and checks that it lands
 * on the guide dashboard under the app's name.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashOpensTheGuideDashboardOfTheShippedConfig() {
        MainActivity main = startApp();

        // A guide app's start screen is the dashboard.
        assertTrue(content(main) instanceof GuideDashboardFragment);
        // The name that assets/app_info.json gives.
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());
    }
}
