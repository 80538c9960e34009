package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.RetrofitError;
import server.StandInServer;

/**
 * The app's config pulled again from the hub: by the pull-to-refresh of a feature's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ConfigRefreshTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void pullingToRefreshShowsAndSavesANewerConfig() throws Exception {
        StartKindsTest.saveServersConfigVersion(data -> { });
        MainActivity main = SplashActivityTest.startApp();
        SwipeRefreshLayout about = openAbout(main);

        mServer.publishAppConfig(bundledConfig(3, data -> {
            data.with("appearance").put("color", "#2E7D32");
            removeFeature(data, "f-tickets");
            feature(data, "f-about").put("name", "About the summit");
        }));
        pullToRefresh(about);
        StartKindsTest.waitUntil(() -> !about.isRefreshing());

        assertTrue(mServer.log().contains("POST /v4/hub hub.snapshot.fetch 200"));
        assertEquals("About the summit", main.getActionBar().getTitle());
        assertEquals(0x2E7D32, StartKindsTest.actionBarColour(main) & 0xFFFFFF);
        ListView menu = main.findViewById(R.id.menu_list_view);
        // the header, search, timeline, people and bookmarks, then nine features: About last,
        // no Tickets
        assertEquals(13, LeftMenuTest.position(menu, "About the summit"));
        assertEquals(14, menu.getAdapter().getCount());
        assertEquals(3, savedConfig().version);
    }

    @Test
    public void aRefreshAnswered304KeepsTheSavedConfig() throws Exception {
        StartKindsTest.saveServersConfigVersion(data -> data.with("appearance").put("color", "#D81B60"));
        MainActivity main = SplashActivityTest.startApp();
        // the splash's and the main screen's fetches at the start
        StartKindsTest.waitUntil(() -> configFetches().size() == 2);
        List<AppStageConfig> shown = new CopyOnWriteArrayList<>();
        main.getHoustonProvider().getApplicationConfig().subscribe(shown::add);

        pullToRefresh(openAbout(main));
        StartKindsTest.waitUntil(() -> shown.size() == 2);

        assertEquals(Collections.nCopies(3, "POST /v4/hub hub.snapshot.fetch 304"), configFetches());
        assertEquals(2, shown.get(1).version);
        assertEquals(10, shown.get(1).data.features.size());
        assertEquals(0xD81B60, StartKindsTest.actionBarColour(main) & 0xFFFFFF);
        assertEquals(2, savedConfig().version);
    }

    @Test
    public void aFailedRefreshReachesErrorsAndKeepsTheSavedConfig() throws Exception {
        StartKindsTest.saveServersConfigVersion(data -> { });
        MainActivity main = SplashActivityTest.startApp();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        main.getHoustonProvider().errors().subscribe(errors::add);
        SwipeRefreshLayout about = openAbout(main);

        // the server is gone
        mServer.stop();
        pullToRefresh(about);
        StartKindsTest.waitUntil(() -> !about.isRefreshing());

        assertEquals(1, errors.size());
        assertTrue(String.valueOf(errors.get(0)), errors.get(0).getCause() instanceof RetrofitError);
        assertEquals(RetrofitError.Kind.NETWORK, ((RetrofitError) errors.get(0).getCause()).getKind());
        assertEquals("About", main.getActionBar().getTitle());
        assertEquals(2, savedConfig().version);
    }

    // helpers //

    /** The About screen, picked from the left menu; its pull-to-refresh layout. */
    private static SwipeRefreshLayout openAbout(MainActivity main) {
        LeftMenuTest.openLeftMenu(main);
        ListView menu = main.findViewById(R.id.menu_list_view);
        int about = LeftMenuTest.position(menu, "About");
        menu.performItemClick(LeftMenuTest.row(menu, about), about, about);
        LeftMenuTest.settleDrawer(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutListFragment);
        assertEquals("About", main.getActionBar().getTitle());
        return main.findViewById(R.id.swipe_layout);
    }

    /** A finger drawn down the top of the list, as far as the layout asks to refresh. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int step = 1; step <= 10; step++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x, 1 + step * layout.getHeight() / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
        assertTrue("not refreshing", layout.isRefreshing());
    }

    private static ObjectNode bundledConfig(int version, Consumer<ObjectNode> changeData)
            throws IOException {
        ObjectNode config;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.json")) {
            config = (ObjectNode) new ObjectMapper().readTree(in);
        }
        config.put("version", version);
        changeData.accept(config.with("data"));
        return config;
    }

    private static ObjectNode feature(ObjectNode data, String id) {
        for (JsonNode feature : data.path("features")) {
            if (id.equals(feature.path("id").asText())) {
                return (ObjectNode) feature;
            }
        }
        throw new AssertionError("no feature " + id);
    }

    private static void removeFeature(ObjectNode data, String id) {
        for (Iterator<JsonNode> features = data.path("features").elements(); features.hasNext(); ) {
            if (id.equals(features.next().path("id").asText())) {
                features.remove();
            }
        }
    }

    private List<String> configFetches() {
        List<String> fetches = new ArrayList<>(mServer.log());
        fetches.removeIf(line -> !line.contains("hub.snapshot.fetch"));
        return fetches;
    }

    private static AppStageConfig savedConfig() {
        Context context = RuntimeEnvironment.getApplication();
        String prefs = "storate_" + context.getString(R.string.builder_app_id) + "_null";
        return new PersistanceManager(context.getSharedPreferences(prefs, Context.MODE_PRIVATE), new ObjectMapper())
                .getAppConfig();
    }
}
