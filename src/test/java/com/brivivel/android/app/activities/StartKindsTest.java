/*
 * Starts the app in each kind that the app metadata and the server's config choose, against a
 * StandInServer started for each test and stopped after it, and checks which start screen opens. A
 * guide app opens the dashboard pages, or a list when the config's homeType is list. A social
 * single-event app opens the timeline, and a social multi-event app opens the events list. One
 * test walks through every guide feature from a first start, and another destroys the start screen
 * before its config arrives.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
    }

    @Test
    public void guideAppOpensTheDashboardPagesUnderItsNameIconAndColour() throws IOException {
        // Only the colour is changed in the saved config, so the colour assertion below shows that
        // the saved config is the one in use.
        saveServersConfigVersion(data -> data.with("appearance").put("color", "#D81B60"));

        MainActivity main = startApp();

        assertTrue(content(main) instanceof GuideDashboardFragment);
        // ten features, nine a page: two pages and the circle indicator under them
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_indicator).getVisibility());
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());
        ImageView icon = main.getWindow().getDecorView().findViewById(android.R.id.home);
        // The home icon is compared by the resource id Robolectric recorded for its drawable.
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The mask drops the alpha byte before the colour is compared with #D81B60.
        assertEquals(0xD81B60, actionBarColour(main) & 0xFFFFFF);
    }

    @Test
    public void aFirstStartShowsTheServersGuideFeaturesAndEachOpensItsScreenWithItsItems() {
        // No config is saved first, so the features come from the server.
        MainActivity main = startSettled();

        List<String> features = List.of("Schedule", "Speakers", "Exhibitors", "Sponsors", "Venue & City",
                "Floor Plan", "News", "Twitter", "About", "Tickets");
        // The pager may not exist yet, so it is null-checked before its texts are compared, in
        // order, with the ten features.
        waitUntil("the server's features", () -> main.findViewById(R.id.view_pager) != null
                && features.equals(texts(main.findViewById(R.id.view_pager))));
        tap(shown(main, "Tickets"));
        assertEquals("Tickets", main.getActionBar().getTitle());
        WebView tickets = content(main, WebViewFeatureFragment.class).getView().findViewById(R.id.web_view);
        // Tickets opens a web view feature, and the URL the web view last loaded is its page.
        assertEquals("https://example.org/lakeside-summit/tickets", shadowOf(tickets).getLastLoadedUrl());
        // a feature, the texts tapped on its screen, the item it then shows (About's is the server's own)
        for (String[] feature : new String[][]{{"Schedule", "Opening keynote: Apps by the lake"},
                {"Speakers", "Ada Lindqvist"}, {"Exhibitors", "Gullwing CI"}, {"Sponsors", "Lighthouse Cloud"},
                {"Floor Plan", "Ground floor"}, {"News", "Day 1 wrap-up"},
                {"Twitter", "Doors are open! Welcome to #lakesidesummit"}, {"About", "Today at the summit"},
                {"Venue & City", "List", "Lakeside Conference Centre"}}) {
            // Back first leaves the previous feature's screen (Tickets on the first pass) for the
            // dashboard.
            main.onBackPressed();
            tap(shown(main, feature[0]));
            assertEquals(feature[0], main.getActionBar().getTitle());
            // Middle entries are tapped in order. For {"Venue & City", "List", "Lakeside
            // Conference Centre"} the test opens Venue & City, taps List, then expects the
            // centre's name. Two-entry rows skip this loop.
            for (int i = 1; i < feature.length - 1; i++) {
                tap(shown(main, feature[i]));
            }
            // The last entry only has to be shown on the screen.
            shown(main, feature[feature.length - 1]);
        }
    }

    @Test
    public void listHomeTypeOpensTheFeatureList() throws IOException {
        // Saving homeType as list switches the start screen from pages to a list.
        saveServersConfigVersion(data -> data.with("appearance").put("homeType", "list"));

        MainActivity main = startApp();

        assertTrue(content(main) instanceof GuideDashboardListFragment);
        // There is one row for each of the ten features.
        assertEquals(10, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void socialSingleEventAppOpensTheTimeline() {
        MainActivity main = startApp(true, true);

        assertTrue(content(main) instanceof TimeLineFragment);
    }

    @Test
    public void socialMultiEventAppOpensTheEventsList() throws IOException {
        saveServersConfigVersion(data -> data.put("single", false));

        MainActivity main = startApp(true, false);

        assertTrue(content(main) instanceof EventsListFragment);
        ListView list = main.findViewById(R.id.list);
        // The events load after the screen opens, so the test waits for both of them.
        waitUntil("the two events", () -> eventNames(list).size() == 2);
        assertTrue(eventNames(list).containsAll(List.of("Lakeside Mobile Summit 2025", "Lakeside Design Workshop")));
    }

    @Test
    public void aStartScreenClosedBeforeItsConfigCameOpensNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, appId(), null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        // The activity is destroyed right after onCreate, before the config it asked for has come.
        main.destroy();

        // the config that it asked for comes after it
        await(main.get().getHoustonProvider().getApplicationConfig());
        // No fragment was put into the destroyed activity once the config arrived.
        assertNull(content(main.get()));
    }
}
