/*
 * Checks the running app's left menu through the rows its ListView adapter builds. It covers the
 * entries and their order, the icon and selection of a picked entry, the Search and Powered by
 * entries together with the back button, and the header of a multi-event app and of a single-event
 * app. Each test starts a StandInServer before it and stops it after. Where a test needs it,
 * TestApplication.appInfo is set and a user is logged in before the app starts. The row,
 * featureNames and iconOf helpers read the menu through its adapter.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.features.base.Feature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The left menu of the running app: its entries and header, and where they lead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LeftMenuTest {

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
    public void menuShowsTheFeaturesAndPickingOneOpensItsScreenMarkedSelected() throws IOException {
        saveServersConfigVersion(data -> { });
        MainActivity main = startApp();

        openLeftMenu(main);
        ListView menu = main.findViewById(R.id.menu_list_view);
        // an event menu: the timeline, people and bookmarks, then the config's features by priority
        assertEquals("EVENT MENU", ((TextView) row(menu, 0).findViewById(R.id.text)).getText());
        assertEquals(List.of("Timeline", "People", "Bookmarks", "Schedule", "Speakers", "Exhibitors", "Sponsors",
                "Venue & City", "Floor Plan", "News", "Twitter", "About", "Tickets"), featureNames(menu));
        // Before any entry is picked, Schedule's row carries its plain icon, compared by the
        // drawable's resource id.
        assertEquals(R.drawable.ic_left_menu_schedule, iconOf(row(menu, menuPosition(menu, "Schedule"))));

        openMenu(main, "Speakers");
        // settleDrawer runs before the checks below, which include the drawer being closed.
        settleDrawer(main);

        content(main, SpeakersFragment.class);
        assertEquals("Speakers", main.getActionBar().getTitle());
        // Picking an entry closes the drawer.
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        View picked = row(menu, menuPosition(menu, "Speakers"));
        assertTrue(picked.isSelected());
        // The picked row switches to the active variant of its icon, and Schedule's row is not
        // selected.
        assertEquals(R.drawable.ic_left_menu_active_speakers, iconOf(picked));
        assertFalse(row(menu, menuPosition(menu, "Schedule")).isSelected());
    }

    @Test
    public void searchAndPoweredByOpenTheirsBackWalksTheStackAndLeavingNeedsASecondPress() throws IOException {
        saveServersConfigVersion(data -> { });
        MainActivity main = startApp();

        openLeftMenu(main);
        tapRow(main.findViewById(R.id.menu_list_view), "Search");
        settleDrawer(main);
        content(main, SearchFragment.class);
        // Search is added to the back stack, so the back press below pops it and returns to the
        // dashboard under the app's name.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        content(main, GuideDashboardFragment.class);
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());

        openLeftMenu(main);
        click(main, R.id.powered_by_brivivel_container);
        settleDrawer(main);
        content(main, PoweredByBrivivelFragment.class);
        assertEquals("Powered by Brivivel", main.getActionBar().getTitle());

        // The first back press only shows the toast and leaves the activity running; the second
        // press finishes it.
        main.onBackPressed();
        waitForToast("Press again to exit");
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void inAMultiEventAppTheMenuListsYourEventsAndOpensAppSettings() throws IOException {
        // Set before the app starts, with the same flags StartKindsTest passes to startApp for a
        // social multi-event app; the next line also saves the config with single set to false.
        TestApplication.appInfo = TestApplication.appInfo(true, false);
        saveServersConfigVersion(data -> data.put("single", false));
        // The login happens before the start, so the menu can list her events.
        logIn("ada@example.org", "lovelace1815");
        MainActivity main = startApp();
        ListView menu = main.findViewById(R.id.menu_list_view);

        openLeftMenu(main);
        assertEquals("MAIN MENU", ((TextView) row(menu, 0).findViewById(R.id.text)).getText());
        // In this app the first Feature row is Events, not the timeline.
        assertEquals("Events", featureNames(menu).get(0));
        // Ada is checked in at the summit only
        waitUntil("Ada's event", () -> eventNames(menu).size() == 1);
        assertEquals("Lakeside Mobile Summit 2025", eventNames(menu).get(0));

        View accountSettings = main.findViewById(R.id.account_settings_container);
        // The account settings entry is waited for before the click, because it may not be visible
        // right after the start.
        waitUntil("the account settings", () -> accountSettings.getVisibility() == View.VISIBLE);
        click(accountSettings);
        settleDrawer(main);
        content(main, AppSettingsFragment.class);
    }

    @Test
    public void inASingleEventAppTheHeaderShowsYourBadge() {
        // Both flags are true, and no config is saved before the start, unlike the other tests.
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        logIn("ada@example.org", "lovelace1815");
        MainActivity main = startApp();

        // the badge (her attendee) and the profile's header (her profile) come from two calls
        View profile = main.findViewById(R.id.profile_container);
        TextView name = main.findViewById(R.id.badge_name_text_view);
        waitUntil("Ada's badge", () -> profile.getVisibility() == View.VISIBLE && "Ada Lovelace".contentEquals(name.getText()));
        // With her badge shown, the panel for creating an account is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals("Analytical Engines", ((TextView) main.findViewById(R.id.badge_company_text_view)).getText());
    }

    // helpers //

    /** The menu's row at the position, as the list shows it now. */
    private static View row(ListView menu, int position) {
        // Passing null as the convertView makes the adapter build a fresh row, so its selection
        // and icon match the adapter's state now rather than a recycled view's.
        return menu.getAdapter().getView(position, null, menu);
    }

    private static List<String> featureNames(ListView menu) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Only Feature items count. The header row is not one, while Timeline, People and
            // Bookmarks are Features and are listed.
            if (menu.getAdapter().getItem(i) instanceof Feature) {
                names.add(((Feature) menu.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    private static int iconOf(View row) {
        // Robolectric's shadow records the resource id the drawable was created from, so icons are
        // compared as R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
