/*
 * Exercises the search screen opened from the left menu. Typing a query fills a list whose rows
 * are section headers, which are TextViews, each followed by the items found for that section. The
 * SearchView is taken from the activity's options menu and queries are set without submitting.
 * Each test waits for the adapter to change before reading rows.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.model.features.items.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The search screen, opened from the left menu, against the stand-in server: the guide's items
 * (speakers, schedule, exhibitors...) come with the server's config, the attendees from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test.
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void searchFromTheMenuGroupsWhatItFindsByFeatureAndOpensAResult() {
        final MainActivity main = startSettled();
        final ListView results = openSearch(main, "ada");

        // Matches are grouped under one header per kind: a speaker from the guide, then an
        // attendee under People.
        assertEquals(Arrays.asList("Speakers", "Ada Lindqvist | CTO | Harbour Labs", "People",
                "Ada Lovelace | Keynote speaker | Analytical Engines"), rows(results));

        // Tapping a speaker opens its details with the speaker's name as the title.
        tapRow(results, "Ada Lindqvist");
        content(main, SpeakerDetailsFragment.class);
        assertEquals("Ada Lindqvist", main.getActionBar().getTitle());
    }

    @Test
    public void everyKindOfItemIsSearchedInFeaturePriorityOrder() {
        final ListView results = openSearch(startSettled(), "e");

        // the multi-track schedule gives a section of sessions, then one of tracks
        final List<String> titles = new ArrayList<>();
        final List<Class<?>> kinds = new ArrayList<>();
        final ListAdapter adapter = results.getAdapter();
        // Each header row is a TextView, and the item after it gives the section's kind, so every
        // header is taken to have at least one item after it.
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object row = adapter.getItem(i);
            if (row instanceof TextView) {
                titles.add(((TextView) row).getText().toString());
                kinds.add(adapter.getItem(i + 1).getClass());
            }
        }
        // Sections follow feature priority. Schedule appears twice: sessions first, then tracks.
        assertEquals(Arrays.asList("Schedule", "Schedule", "Speakers", "Exhibitors", "Sponsors", "Venue & City",
                "About", "People"), titles);
        assertEquals(Arrays.asList(Session.class, Track.class, Speaker.class, Exhibitor.class, Sponsor.class,
                Place.class, AboutItem.class, Attendee.class), kinds);
    }

    @Test
    public void anEmptyQueryOrOneThatMatchesNothingShowsNoResults() {
        final MainActivity main = startSettled();
        final ListView results = openSearch(main, "ada");
        final SearchView search = searchView(main);

        search.setQuery("no such thing", false);
        // A query that matches nothing leaves an adapter with no items.
        waitUntil("no results", () -> results.getAdapter().isEmpty());
        assertTrue(rows(results).isEmpty());

        search.setQuery("", false);
        // An empty query removes the adapter, so the list has no children.
        waitUntil("no list", () -> results.getAdapter() == null);
        assertEquals(0, results.getChildCount());
    }

    // helpers //

    /** Taps Search in the left menu, types the query and gives the list once it shows results. */
    private static ListView openSearch(MainActivity main, String query) {
        tapRow(main.findViewById(R.id.menu_list_view), "Search");
        final ListView results = content(main, SearchFragment.class).getView().findViewById(R.id.list);
        // Passing false sets the text without submitting, so the results come from the typed query
        // alone.
        searchView(main).setQuery(query, false);
        // A non-empty adapter is the sign that the query's results are in.
        waitUntil("results for \"" + query + "\"", () -> results.getAdapter() != null && !results.getAdapter().isEmpty());
        return results;
    }

    private static SearchView searchView(MainActivity main) {
        // The SearchView is the action view of the search item in the options menu Robolectric
        // keeps for the activity.
        return (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }
}
