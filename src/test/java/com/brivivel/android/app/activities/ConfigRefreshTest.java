/*
 * Drives the app's config refresh from end to end against a StandInServer started for each test
 * and stopped after it. Each test saves the server's config as the app's own, starts the app,
 * opens the About screen and pulls its list down to refresh. The result is then read from three
 * places: the server's request log, what the screen shows, and the config PersistanceManager holds
 * in shared preferences. The cases are a newer config, a 304 answer, a server that is gone, and a
 * loading status subscribed to after the answer has already arrived.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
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
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.RetrofitError;
import rx.Observable;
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
    public void pullingToRefreshShowsAndSavesANewerConfig() throws IOException {
        saveServersConfigVersion(data -> { });
        MainActivity main = startApp();
        SwipeRefreshLayout about = openAbout(main);

        // Edits the config the server holds: it gets version 3, a new colour, and the feature list
        // changes shown below.
        ObjectNode config = (ObjectNode) mServer.appConfig();
        config.put("version", 3);
        config.with("data").with("appearance").put("color", "#2E7D32");
        ArrayNode features = config.with("data").withArray("features");
        // Index 9 is the tenth feature, Tickets, and the assertion guards that index. After the
        // removal, index 8 is About, which the next line renames.
        assertEquals("f-tickets", features.remove(9).path("id").asText());
        ((ObjectNode) features.get(8)).put("name", "About the summit");
        mServer.publishAppConfig(config);
        pullToRefresh(about);
        // Waits for both the spinner to stop and the renamed title to appear, so the assertions
        // below only run once the refresh has been applied.
        waitUntil("the new config", () -> !about.isRefreshing() && "About the summit".contentEquals(main.getActionBar().getTitle()));

        assertTrue(mServer.log().contains("POST /v4/hub hub.snapshot.fetch 200"));
        // The mask drops the alpha byte, so only the RGB part of the action bar's colour is
        // compared with #2E7D32.
        assertEquals(0x2E7D32, actionBarColour(main) & 0xFFFFFF);
        ListView menu = main.findViewById(R.id.menu_list_view);
        // the header, search, timeline, people and bookmarks, then nine features: About last,
        // no Tickets
        assertEquals(13, menuPosition(menu, "About the summit"));
        // Five fixed rows plus nine features gives 5 + 9 = 14 rows, with About at the last index,
        // 13.
        assertEquals(14, menu.getAdapter().getCount());
        // This reads back from shared preferences, so it checks that the version 3 config was
        // written and not only shown.
        assertEquals(3, savedConfig().version);
    }

    @Test
    public void aRefreshAnswered304KeepsTheSavedConfig() throws IOException {
        // The saved config carries its own colour; the colour assertion below shows the app still
        // uses it after the 304.
        saveServersConfigVersion(data -> data.with("appearance").put("color", "#D81B60"));
        MainActivity main = startApp();
        List<AppStageConfig> shown = new CopyOnWriteArrayList<>();
        // Collects every config the provider emits from here on, so the refresh's result can be
        // checked by index.
        main.getHoustonProvider().getApplicationConfig().subscribe(shown::add);
        SwipeRefreshLayout about = openAbout(main);

        pullToRefresh(about);
        // the splash's and the main screen's fetches at the start, then the refresh's
        waitUntil("the refresh's answer", () -> configFetches().size() == 3 && !about.isRefreshing());

        // The whole ordered list is compared: exactly three fetches, each answered 304.
        assertEquals(Collections.nCopies(3, "POST /v4/hub hub.snapshot.fetch 304"), configFetches());
        // The second config emitted still has version 2 and all ten features, so the 304 left the
        // saved config in place.
        assertEquals(2, shown.get(1).version);
        assertEquals(10, shown.get(1).data.features.size());
        assertEquals(0xD81B60, actionBarColour(main) & 0xFFFFFF);
        assertEquals(2, savedConfig().version);
    }

    @Test
    public void aFailedRefreshReachesErrorsAndKeepsTheSavedConfig() throws IOException {
        saveServersConfigVersion(data -> { });
        MainActivity main = startApp();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        main.getHoustonProvider().errors().subscribe(errors::add);
        SwipeRefreshLayout about = openAbout(main);

        // the server is gone
        mServer.stop();
        pullToRefresh(about);
        // A failed refresh must still end the refreshing state, so the wait needs both an error
        // and a stopped spinner.
        waitUntil("the refresh's error", () -> !errors.isEmpty() && !about.isRefreshing());

        assertEquals(1, errors.size());
        // The error's text becomes the failure message, so a wrong cause shows what arrived
        // instead. The provider's error carries the Retrofit failure as its cause.
        assertTrue(String.valueOf(errors.get(0)), errors.get(0).getCause() instanceof RetrofitError);
        assertEquals(RetrofitError.Kind.NETWORK, ((RetrofitError) errors.get(0).getCause()).getKind());
        // The title is unchanged, so the About screen keeps the config it had.
        assertEquals("About", main.getActionBar().getTitle());
        assertEquals(2, savedConfig().version);
    }

    @Test
    public void aRefreshsStatusTakenAfterItsAnswerStillEnds() throws IOException {
        saveServersConfigVersion(data -> { });
        MainActivity main = startApp();
        List<AppStageConfig> shown = new CopyOnWriteArrayList<>();
        main.getHoustonProvider().getApplicationConfig().subscribe(shown::add);
        settle(mServer);
        mServer.publishAppConfig(((ObjectNode) mServer.appConfig()).put("version", 3));

        Observable<Boolean> loading = main.getHoustonProvider().refresh();
        waitUntil("the new config", () -> !shown.isEmpty() && shown.get(shown.size() - 1).version == 3);
        // loading is first subscribed here, after version 3 has already been shown. Its last value
        // must still be false, so the status ends even for a subscriber that comes late.
        assertEquals(false, await(loading.last()));
    }

    // helpers //

    /** The About screen, picked from the left menu; its pull-to-refresh layout. */
    private static SwipeRefreshLayout openAbout(MainActivity main) {
        openMenu(main, "About");
        content(main, AboutListFragment.class);
        assertEquals("About", main.getActionBar().getTitle());
        return main.findViewById(R.id.swipe_layout);
    }

    /** A finger drawn down the top of the list, as far as the layout asks to refresh. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // The gesture runs down the middle of the layout's width, starting at y = 1 at the top.
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0));
        // Ten moves, 10 ms apart, each a tenth of the height further down: for a height of 800
        // they reach y = 81, 161, ... 801, just past the bottom.
        for (int step = 1; step <= 10; step++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    x, 1 + step * layout.getHeight() / 10f, 0));
        }
        // The finger lifts at the full height, 10 ms after the last move.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
        // This fails here if the gesture did not start a refresh, instead of leaving a later wait
        // to fail.
        assertTrue("not refreshing", layout.isRefreshing());
    }

    private List<String> configFetches() {
        // The log is copied before filtering, so removeIf never touches the list the server's
        // log() returned.
        List<String> fetches = new ArrayList<>(mServer.log());
        // Keeps only config fetches, whose lines read "POST /v4/hub hub.snapshot.fetch" followed
        // by the status.
        fetches.removeIf(line -> !line.contains("hub.snapshot.fetch"));
        return fetches;
    }

    private static AppStageConfig savedConfig() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds a new PersistanceManager on the app's private preferences file for this app id,
        // so the config comes from storage and not from the running activity.
        return new PersistanceManager(context.getSharedPreferences("storate_" + appId() + "_null", Context.MODE_PRIVATE),
                new ObjectMapper()).getAppConfig();
    }
}
