package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dagger.Module;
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
        TestApplication.appInfo = null;
    }

    @Test
    public void menuShowsTheFeaturesAndPickingOneOpensItsScreenMarkedSelected() throws IOException {
        StartKindsTest.saveServersConfigVersion(data -> { });
        MainActivity main = SplashActivityTest.startApp();

        openLeftMenu(main);
        ListView menu = main.findViewById(R.id.menu_list_view);
        // an event menu: the timeline, people and bookmarks, then the config's features by priority
        assertEquals("EVENT MENU", ((TextView) row(menu, 0).findViewById(R.id.text)).getText());
        assertEquals(List.of("Timeline", "People", "Bookmarks", "Schedule", "Speakers", "Exhibitors", "Sponsors",
                "Venue & City", "Floor Plan", "News", "Twitter", "About", "Tickets"), featureNames(menu));
        assertEquals(R.drawable.ic_left_menu_schedule, iconOf(row(menu, position(menu, "Schedule"))));

        int speakers = position(menu, "Speakers");
        menu.performItemClick(row(menu, speakers), speakers, speakers);
        settleDrawer(main);

        assertTrue(content(main) instanceof SpeakersFragment);
        assertEquals("Speakers", main.getActionBar().getTitle());
        assertFalse(drawer(main).isDrawerOpen(GravityCompat.START));
        View picked = row(menu, speakers);
        assertTrue(picked.isSelected());
        assertEquals(R.drawable.ic_left_menu_active_speakers, iconOf(picked));
        assertFalse(row(menu, position(menu, "Schedule")).isSelected());
    }

    @Test
    public void searchAndPoweredByOpenTheirsBackWalksTheStackAndLeavingNeedsASecondPress() throws IOException {
        StartKindsTest.saveServersConfigVersion(data -> { });
        MainActivity main = SplashActivityTest.startApp();
        ListView menu = main.findViewById(R.id.menu_list_view);

        openLeftMenu(main);
        row(menu, 1).performClick();
        settleDrawer(main);
        assertTrue(content(main) instanceof SearchFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof GuideDashboardFragment);
        assertEquals("Lakeside Mobile Summit 2025", main.getActionBar().getTitle());

        openLeftMenu(main);
        main.findViewById(R.id.powered_by_brivivel_container).performClick();
        settleDrawer(main);
        assertTrue(content(main) instanceof PoweredByBrivivelFragment);
        assertEquals("Powered by Brivivel", main.getActionBar().getTitle());

        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void inAMultiEventAppTheMenuListsYourEventsAndOpensAppSettings() throws Exception {
        TestApplication.appInfo = TestApplication.appInfo(true, false);
        StartKindsTest.saveServersConfigVersion(data -> data.put("single", false));
        logIn("ada@example.org", "lovelace1815");
        MainActivity main = SplashActivityTest.startApp();
        ListView menu = main.findViewById(R.id.menu_list_view);

        openLeftMenu(main);
        assertEquals("MAIN MENU", ((TextView) row(menu, 0).findViewById(R.id.text)).getText());
        assertEquals("Events", featureNames(menu).get(0));
        // Ada is checked in at the summit only
        StartKindsTest.waitUntil(() -> eventNames(menu).size() == 1);
        assertEquals("Lakeside Mobile Summit 2025", eventNames(menu).get(0));

        View accountSettings = main.findViewById(R.id.account_settings_container);
        StartKindsTest.waitUntil(() -> accountSettings.getVisibility() == View.VISIBLE);
        accountSettings.performClick();
        settleDrawer(main);
        assertTrue(content(main) instanceof AppSettingsFragment);
    }

    @Test
    public void inASingleEventAppTheHeaderShowsYourBadge() throws Exception {
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        logIn("ada@example.org", "lovelace1815");
        MainActivity main = SplashActivityTest.startApp();

        TextView name = main.findViewById(R.id.badge_name_text_view);
        StartKindsTest.waitUntil(() -> "Ada Lovelace".contentEquals(name.getText()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals("Analytical Engines", ((TextView) main.findViewById(R.id.badge_company_text_view)).getText());
    }

    // helpers //

    /** What logging in needs: the app's social provider, as a screen of the app stage gets it. */
    static class Session {
        @Inject SocialProvider social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Session.class, library = true)
    static class SessionModule {
    }

    /** Logs this device in through the app's own provider, as an earlier run of the app did. */
    private static void logIn(String email, String password) throws InterruptedException {
        Session session = new Session();
        BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication())
                .getObjectGraph(null)
                .plus(new BrivivelActivityModule(null), new SessionModule())
                .inject(session);
        AtomicBoolean done = new AtomicBoolean();
        session.social.login(email, password).subscribe(response -> done.set(true));
        StartKindsTest.waitUntil(done::get);
    }

    private static DrawerLayout drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_layout);
    }

    /** The action bar's home button, then the frame that draws the drawer's slide. */
    static void openLeftMenu(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        settleDrawer(main);
        assertTrue(drawer(main).isDrawerOpen(GravityCompat.START));
    }

    /** Robolectric draws no frames: the drawer's slide is run to its end here. */
    static void settleDrawer(MainActivity main) {
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer(main).computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The menu's row at the position, as the list shows it now. */
    static View row(ListView menu, int position) {
        return menu.getAdapter().getView(position, null, menu);
    }

    static int position(ListView menu, String featureName) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof Feature && featureName.equals(((Feature) item).name)) {
                return i;
            }
        }
        throw new AssertionError("no " + featureName + " in the menu");
    }

    private static List<String> featureNames(ListView menu) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) instanceof Feature) {
                names.add(((Feature) menu.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    private static List<String> eventNames(ListView menu) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) instanceof ReactiveDataFacade.EventCardTuple) {
                names.add(((ReactiveDataFacade.EventCardTuple) menu.getAdapter().getItem(i)).second.name);
            }
        }
        return names;
    }

    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
