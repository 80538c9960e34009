/*
 * Robolectric tests for the bookmarks screen and for BriefcaseHelper's sync with a local server
 * started before each test and stopped after it. Entries are made through the UI (long presses on
 * speakers and sessions) or written directly with saveLocal and briefcaseSave. The tests then open
 * Bookmarks from the menu and compare the row names from names() with what serverBriefcases reads
 * back. follow builds speaker-follow entries with a chosen active flag and timestamp, which is how
 * the sync conflicts between device and server are set up. The constants are the ids those follow
 * entries carry.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;
import server.StandInServer;

/**
 * The bookmarks screen, opened from the left menu, and the briefcase it syncs with the stand-in
 * server; the guide (speakers, schedule...) is the server's config.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * A follow entry's id joins "follow", the app id and the speaker id with colons;
     * follow("sp-ada", ...) in app "brivivel-demo" has this id.
     */
    private static final String ADA = "follow:brivivel-demo:sp-ada";
    private static final String BRAM = "follow:brivivel-demo:sp-bram";
    private static final String CHIOMA = "follow:brivivel-demo:sp-chioma";

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void bookmarksListTheFollowedAndScheduledItemsUnderTheirFeatureAndTheServerKeepsThem() {
        final MainActivity main = startSettled();

        // follow a speaker, then put her keynote in the schedule from her page
        openMenu(main, "Speakers");
        longPress(shown(main, "Ada Lindqvist"));
        // Each long press writes one entry to local storage, so the count shows the follow landed
        // before the test goes on.
        waitUntil("Ada followed", () -> main.getBriefcaseHelper().loadFromStorage().size() == 1);
        tap(shown(main, "Ada Lindqvist"));
        longPress(shown(main, "Opening keynote: Apps by the lake"));
        tap(shown(main, "No alert"));
        waitUntil("the keynote scheduled", () -> main.getBriefcaseHelper().loadFromStorage().size() == 2);

        openMenu(main, "Bookmarks");
        final ListView bookmarks = content(main, BookmarksFragment.class).getView().findViewById(R.id.list);
        assertEquals("Bookmarks", main.getActionBar().getTitle());
        // Each feature's header row comes before its items: the schedule header and the keynote,
        // then the speakers header and Ada.
        waitUntil("the bookmarks", () -> names(bookmarks).equals(Arrays.asList(
                "Schedule", "Opening keynote: Apps by the lake", "Speakers", "Ada Lindqvist")));

        // Counts only exact successful briefcase.save lines; two means each of the two entries was
        // saved once.
        waitUntil("both saved", () -> mServer.log().stream().filter("POST /v4/rpc briefcase.save 200"::equals).count() == 2);
        final Map<String, Briefcase> held = serverBriefcases(main);
        assertEquals(2, held.size());
        assertFalse(held.get(ADA).isBriefcaseHidden());
        assertFalse(held.get("schedule:brivivel-demo:s-opening").isBriefcaseHidden());
    }

    @Test
    public void syncKeepsTheNewerEntryOfEachIdAndTheServersOnATie() {
        final MainActivity main = startSettled();
        // Ada: followed here after the unfollow the server holds; Bram: unfollowed on the server
        // after the follow here; Chioma: at the same time, shown on the server and hidden here
        for (Briefcase onServer : List.of(follow("sp-ada", false, 1000), follow("sp-bram", false, 2000),
                follow("sp-chioma", true, 1500))) {
            await(socialProvider(main).briefcaseSave(onServer));
        }
        main.getBriefcaseHelper().saveLocal(follow("sp-ada", true, 2000));
        main.getBriefcaseHelper().saveLocal(follow("sp-bram", true, 1000));
        main.getBriefcaseHelper().saveLocal(follow("sp-chioma", false, 1500));

        // Later log checks look only past this index, so the saves made while seeding the server
        // above are not counted.
        final int logStart = mServer.log().size();
        openMenu(main, "Bookmarks");
        final ListView bookmarks = content(main, BookmarksFragment.class).getView().findViewById(R.id.list);
        // Bram ends hidden, so only Ada and Chioma are listed under Speakers.
        waitUntil("the bookmarks", () -> names(bookmarks).equals(Arrays.asList("Speakers", "Ada Lindqvist", "Chioma Okafor")));

        // only the newer entry from here went up
        waitUntil("the save", () -> mServer.log().subList(logStart, mServer.log().size()).contains("POST /v4/rpc briefcase.save 200"));
        // Exactly one save after the sync started: Ada's entry, the only one newer locally.
        assertEquals(1, mServer.log().subList(logStart, mServer.log().size()).stream()
                .filter(line -> line.startsWith("POST /v4/rpc briefcase.save")).count());
        final Map<String, Briefcase> held = serverBriefcases(main);
        assertFalse(held.get(ADA).isBriefcaseHidden());
        assertEquals(2000, held.get(ADA).timestamp);
        assertTrue(held.get(BRAM).isBriefcaseHidden());

        final Map<String, Briefcase> kept = new HashMap<>();
        for (Briefcase briefcase : main.getBriefcaseHelper().loadFromStorage()) {
            kept.put(briefcase.id, briefcase);
        }
        // Local storage took the server's side for both Bram (server newer) and Chioma (tie).
        assertTrue(kept.get(BRAM).isBriefcaseHidden());
        assertFalse(kept.get(CHIOMA).isBriefcaseHidden());
    }

    @Test
    public void unfollowingTheLastBookmarkShowsTheEmptyText() {
        final MainActivity main = startSettled();
        // No timestamp is set here, so this entry has whatever timestamp the constructor gives it.
        main.getBriefcaseHelper().saveLocal(new FollowBriefcase("brivivel-demo", "sp-bram", FollowBriefcase.FollowType.speaker, true));
        openMenu(main, "Bookmarks");
        final View screen = content(main, BookmarksFragment.class).getView();
        final ListView bookmarks = screen.findViewById(R.id.list);
        waitUntil("the bookmark", () -> names(bookmarks).equals(Arrays.asList("Speakers", "Bram de Wit")));

        // A long press on a followed speaker unfollows; with no entries left the list is hidden
        // and the empty text is shown in its place.
        longPress(shown(screen, "Bram de Wit"));
        waitUntil("the empty text", () -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bookmarks.getVisibility());
        assertEquals("No bookmarks yet. Long-press an item to bookmark it.",
                ((TextView) screen.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void anEntrySavedWhileASyncIsUnderWayIsKept() {
        final MainActivity main = startSettled();
        final BriefcaseHelper briefcases = main.getBriefcaseHelper();

        // the sync is under way when Bram is followed, and its answer comes after
        final Observable<List<Briefcase>> sync = briefcases.sync();
        briefcases.saveLocal(follow("sp-bram", true, 1000));
        await(sync);

        assertEquals(1, briefcases.loadFromStorage().size());
        assertEquals(BRAM, briefcases.loadFromStorage().get(0).id);
        assertTrue(serverBriefcases(main).containsKey(BRAM));
    }

    // helpers //

    private static FollowBriefcase follow(String speakerId, boolean active, long timestamp) {
        final FollowBriefcase follow = new FollowBriefcase("brivivel-demo", speakerId, FollowBriefcase.FollowType.speaker, active);
        follow.timestamp = timestamp;
        return follow;
    }

    /** The entries the server holds for this device. */
    private static Map<String, Briefcase> serverBriefcases(MainActivity main) {
        final Map<String, Briefcase> held = new HashMap<>();
        // Keyed by id, so if the answer repeats an id the later entry overwrites the earlier one.
        for (Briefcase briefcase : await(socialProvider(main).briefcaseSync(null)).items) {
            held.put(briefcase.id, briefcase);
        }
        return held;
    }

    /** Each row of the shown list by its first text: a feature header or an item's name. */
    private static List<String> names(ListView list) {
        final List<String> names = new ArrayList<>();
        // A list that is not visible gives no names, so the empty state reads as an empty list;
        // splitting on " | " keeps the row's first column only.
        for (String row : list.getVisibility() == View.VISIBLE ? rows(list) : new ArrayList<String>()) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }
}
