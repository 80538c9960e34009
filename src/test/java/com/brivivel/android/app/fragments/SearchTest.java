package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.Module;
import server.StandInServer;

/**
 * The search screen, opened from the left menu, against the stand-in server. The device holds
 * the bundled config (speakers, schedule, exhibitors...) as the current one, so the server answers
 * 304 and the app keeps it; the attendees come from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.startForApp();
        holdBundledConfigAsCurrent();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void searchFromTheMenuGroupsWhatItFindsByFeatureAndOpensAResult() throws Exception {
        final MainActivity main = startApp();
        final ListView results = openSearch(main, "ada");

        assertEquals(Arrays.asList("Speakers", "Ada Lindqvist", "People", "Ada Lovelace"), rows(results));

        results.performItemClick(results.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof SpeakerDetailsFragment);
        assertEquals("Ada Lindqvist", main.getActionBar().getTitle());
    }

    @Test
    public void everyKindOfItemIsSearchedInFeaturePriorityOrder() throws Exception {
        final ListView results = openSearch(startApp(), "e");

        // the multi-track schedule gives a section of sessions, then one of tracks
        final List<String> titles = new ArrayList<>();
        final List<Class<?>> kinds = new ArrayList<>();
        final ListAdapter adapter = results.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object row = adapter.getItem(i);
            if (row instanceof TextView) {
                titles.add(((TextView) row).getText().toString());
                kinds.add(adapter.getItem(i + 1).getClass());
            }
        }
        assertEquals(Arrays.asList("Schedule", "Schedule", "Speakers", "Exhibitors", "Sponsors", "Venue & City",
                "About", "People"), titles);
        assertEquals(Arrays.asList(Session.class, Track.class, Speaker.class, Exhibitor.class, Sponsor.class,
                Place.class, AboutItem.class, Attendee.class), kinds);
    }

    @Test
    public void anEmptyQueryOrOneThatMatchesNothingShowsNoResults() throws Exception {
        final MainActivity main = startApp();
        final ListView results = openSearch(main, "ada");
        final SearchView search = searchView(main);

        search.setQuery("no such thing", false);
        waitUntil(() -> results.getAdapter().isEmpty());
        assertTrue(rows(results).isEmpty());

        search.setQuery("", false);
        waitUntil(() -> results.getAdapter() == null);
        assertEquals(0, results.getChildCount());
    }

    // helpers //

    /** What a test reads from the app's own object graph. */
    static class SavedConfig {
        @Inject PersistanceManager persistance;
        @Inject ObjectMapper mapper;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = SavedConfig.class, library = true)
    static class SavedConfigModule {
    }

    /** Saves the bundled config under the server's version, as if the device had it already. */
    private static void holdBundledConfigAsCurrent() throws Exception {
        final SavedConfig saved = new SavedConfig();
        BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph(null)
                .plus(new BrivivelActivityModule(null), new SavedConfigModule()).inject(saved);
        final AppStageConfig config = saved.mapper.readValue(
                RuntimeEnvironment.getApplication().getAssets().open("config.json"), AppStageConfig.class);
        config.version = 2;
        saved.persistance.saveApplicationConfig(config);
    }

    private static MainActivity startApp() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks Search in the left menu, types the query and gives the list once it shows results. */
    private static ListView openSearch(MainActivity main, String query) throws InterruptedException {
        final ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains("Search")) {
                menu.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof SearchFragment);

        final ListView results = (ListView) content(main).getView().findViewById(R.id.list);
        searchView(main).setQuery(query, false);
        waitUntil(() -> results.getAdapter() != null && !results.getAdapter().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private static SearchView searchView(MainActivity main) {
        return (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Each shown row by its first visible text: a section title or an item's name. */
    private static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)).get(0));
        }
        return rows;
    }

    /** The texts of the visible text views under the view, in layout order. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** Answers come on network and computation threads and reach the screen through the main looper. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("not within 20 s", condition.getAsBoolean());
    }
}
