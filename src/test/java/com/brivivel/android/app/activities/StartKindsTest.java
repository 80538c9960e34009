package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The start screen of each kind of app the metadata (and the config) describes, reached from the
 * launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StartKindsTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
        TestApplication.appInfo = null;
    }

    @Test
    public void guideAppOpensTheDashboardPagesUnderItsNameIconAndColour() throws IOException {
        saveServersConfigVersion(data -> data.with("appearance").put("color", "#D81B60"));

        MainActivity main = SplashActivityTest.startApp();

        assertTrue(content(main) instanceof GuideDashboardFragment);
        // ten features, nine a page: two pages and the circle indicator under them
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_indicator).getVisibility());
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());
        ImageView icon = main.getWindow().getDecorView().findViewById(android.R.id.home);
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(0xD81B60, actionBarColour(main) & 0xFFFFFF);
    }

    @Test
    public void listHomeTypeOpensTheFeatureList() throws IOException {
        saveServersConfigVersion(data -> data.with("appearance").put("homeType", "list"));

        MainActivity main = SplashActivityTest.startApp();

        assertTrue(content(main) instanceof GuideDashboardListFragment);
        assertEquals(10, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void socialSingleEventAppOpensTheTimeline() {
        TestApplication.appInfo = TestApplication.appInfo(true, true);

        MainActivity main = SplashActivityTest.startApp();

        assertTrue(content(main) instanceof TimeLineFragment);
    }

    @Test
    public void socialMultiEventAppOpensTheEventsList() throws Exception {
        TestApplication.appInfo = TestApplication.appInfo(true, false);
        saveServersConfigVersion(data -> data.put("single", false));

        MainActivity main = SplashActivityTest.startApp();

        assertTrue(content(main) instanceof EventsListFragment);
        ListView list = main.findViewById(R.id.list);
        waitUntil(() -> eventNames(list).size() == 2);
        assertTrue(eventNames(list).containsAll(Arrays.asList("Lakeside Mobile Summit 2025", "Lakeside Design Workshop")));
    }

    // helpers //

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The names of the events a list shows, under their separators. */
    private static List<String> eventNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ReactiveDataFacade.EventCardTuple) {
                names.add(((ReactiveDataFacade.EventCardTuple) list.getAdapter().getItem(i)).second.name);
            }
        }
        return names;
    }

    /**
     * Saves the bundled config, changed, as the app saves a fetched one, under the version the
     * stand-in server holds (2): the server answers 304 and the app keeps showing it.
     */
    static void saveServersConfigVersion(Consumer<ObjectNode> changeData) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode config;
        try (InputStream in = context.getAssets().open("config.json")) {
            config = (ObjectNode) mapper.readTree(in);
        }
        config.put("version", 2);
        changeData.accept(config.with("data"));
        String prefs = "storate_" + context.getString(R.string.builder_app_id) + "_null";
        new PersistanceManager(context.getSharedPreferences(prefs, Context.MODE_PRIVATE), mapper)
                .saveApplicationConfig(mapper.treeToValue(config, AppStageConfig.class));
    }

    /** The colour the action bar's container draws behind the bar. */
    static int actionBarColour(MainActivity main) {
        View container = main.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    /** Calls answer on network threads and results come through the main looper, so it runs meanwhile. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("not within 20 s", condition.getAsBoolean());
    }
}
