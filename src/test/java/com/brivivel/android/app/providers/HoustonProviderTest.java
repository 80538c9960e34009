/*
 * Checks that a freshly created MainActivity's HoustonProvider, with no server started, first
 * emits the bundled config, and that this config is already saved in the event's preferences when
 * it arrives.
 */
package com.brivivel.android.app.providers;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoustonProviderTest {

    @Test
    public void firstStartEmitsTheBundledConfigAndSavesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // putArgs stores the app id in the intent. create alone runs onCreate without starting or
        // resuming the activity.
        BaseAppActivity.putArgs(intent, appId(), null);
        BaseAppActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();

        AppStageConfig config = await(activity.getHoustonProvider().getApplicationConfig());
        assertTrue(config.data instanceof AppConfigDetails);
        // Counts fixed by the bundled config: ten features, the first of them a schedule, one
        // speakers list, and a first news feature with two items.
        assertEquals(10, config.data.features.size());
        assertTrue(config.data.features.get(0) instanceof ScheduleFeature);
        assertEquals(1, config.data.getFeaturesByClass(SpeakersFeature.class).size());
        assertEquals(2, config.data.getFeaturesByClass(NewsFeature.class).get(0).getItems().size());

        // A separate PersistanceManager over the same preferences reads back what was saved. The
        // matching version and first feature show the save had happened.
        AppStageConfig saved = new PersistanceManager(activity.getEventSharedPreferences(), new ObjectMapper())
                .getAppConfig();
        assertEquals(config.version, saved.version);
        assertTrue(saved.data.getFeatureById(config.data.features.get(0).id) instanceof ScheduleFeature);
    }
}
