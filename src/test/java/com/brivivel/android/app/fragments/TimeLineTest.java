package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static com.brivivel.android.app.fragments.TimeLineScreen.indexOf;
import static com.brivivel.android.app.fragments.TimeLineScreen.items;
import static com.brivivel.android.app.fragments.TimeLineScreen.row;
import static com.brivivel.android.app.fragments.TimeLineScreen.rowWith;
import static com.brivivel.android.app.fragments.TimeLineScreen.tapContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Issue 9, job 1: the timeline of a social single-event app, its start screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TimeLineTest {

    /**
     * JUnit makes a new instance per test, so each test sets this before anything else.
     */
    private StandInServer mServer;

    @After
    public void stopServer() {
        // Runs after each test, whether it passed or failed.
        mServer.stop();
    }

    @Test
    public void aGuestSeesPostsPhotosPollsRecentsAndTheCustomItemsNewestFirst() throws Exception {
        // Only this test's server config holds a map feature, which puts a MAP item among the
        // custom items.
        mServer = startServerWithAMap();
        MainActivity main = startApp(true, true);
        // Ten items are expected: the three custom ones and the seven checked below.
        waitUntil("10 items", () -> items(main).size() == 10);

        // the custom items are dated when first shown, so they lead
        List<TimeLineItem.EntryType> custom = new ArrayList<>();
        // The three custom items may come in any order, so they are compared as a set, and each
        // row is then found by its type's place in this list.
        for (int i = 0; i < 3; i++) {
            custom.add(items(main).get(i).getTimeLineType());
        }
        assertEquals(new HashSet<>(Arrays.asList(TimeLineItem.EntryType.LOGIN, TimeLineItem.EntryType.MAP,
                TimeLineItem.EntryType.ABOUT)), new HashSet<>(custom));
        assertTrue(texts(row(main, custom.indexOf(TimeLineItem.EntryType.LOGIN))).contains("Create your profile"));
        assertTrue(texts(row(main, custom.indexOf(TimeLineItem.EntryType.MAP))).contains("Lakeside Mobile Summit 2025"));
        assertTrue(texts(row(main, custom.indexOf(TimeLineItem.EntryType.ABOUT))).contains("About Brivivel"));
        List<String> rest = Arrays.asList(
                "1 new Feeds",                                       // news of 23 Sep, 18:00 +0200
                "1 new Tweets",                                      // 12:05
                "Anyone up for a walk along the water at lunch?",    // Alan's post, 11:00
                "Harbour at dawn",                                   // Grace's photo, 9:30
                "Slides of the opening keynote are up. See you by the lake!", // Ada's post, 9:00
                "3 People Joined",                                   // the last check-in, 8:40
                "Which track are you following today?");             // the poll, 8:30
        // The rest follow the custom items, so entry i of rest is adapter position 3 + i.
        for (int i = 0; i < rest.size(); i++) {
            assertTrue(i + ": " + texts(row(main, 3 + i)), texts(row(main, 3 + i)).contains(rest.get(i)));
        }

        // The tap goes to the row's content, not its rail, and opens the map under the feature's
        // name.
        tapContent(row(main, custom.indexOf(TimeLineItem.EntryType.MAP)));
        content(main, MapFragment.class);
        // Venue is the name given to the map feature in startServerWithAMap.
        assertEquals("Venue", main.getActionBar().getTitle());
    }

    @Test
    public void aGuestIsAskedToLogInBeforePostingLikingOrVoting() throws Exception {
        mServer = StandInServer.startForApp();
        MainActivity main = startApp(true, true);
        // LOGIN is the text that TimeLineScreen.textOf gives an item without text of its own,
        // taken from its type name.
        List<Runnable> taps = Arrays.asList(
                () -> tapContent(rowWith(main, "LOGIN")),
                () -> click(main.findViewById(R.id.send_message)),
                () -> click(main.findViewById(R.id.send_photo)),
                () -> click(rowWith(main, "Anyone up for a walk").findViewById(R.id.likeButton)),
                () -> click(rowWith(main, "Which track").findViewById(R.id.vote)));
        for (Runnable tap : taps) {
            tap.run();
            // Each tap must open the first sign-up step, and back must return to the timeline
            // before the next tap runs.
            content(main, SignupStep1Fragment.class);
            back(main);
            content(main, TimeLineFragment.class);
        }
        // No log line contains content. or poll.vote, so none of the taps posted, liked or voted
        // on the server.
        assertFalse(mServer.log().toString(), mServer.log().toString().contains("content."));
        assertFalse(mServer.log().toString(), mServer.log().toString().contains("poll.vote"));
    }

    @Test
    public void pullToRefreshLoadsNewerEntriesAndScrollingToTheEndLoadsOlderOnes() throws Exception {
        mServer = StandInServer.startForApp();
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        logIn("grace@example.org", "cobol1959");
        SocialProvider grace = socialProvider();
        // 22 posts plus the server's own entries make the 26 of the comment below, so 4 entries
        // come from the server; with a page of 20, the first load holds Notes 22 down to 3.
        for (int i = 1; i <= 22; i++) {
            // await waits for each post, so the notes are created in numbered order.
            await(grace.timelineCreatePost("Note " + i + " of 22"));
        }
        MainActivity main = startApp();

        // one page of the 26 entries: the newest 20; a logged-in user gets no login prompt
        waitUntil("Note 3", () -> indexOf(main, "Note 3 of 22") >= 0);
        // Note 3 is the oldest note on the first page, and Note 2 is the next one past it.
        assertEquals(-1, indexOf(main, "Note 2 of 22"));
        assertEquals(-1, indexOf(main, "LOGIN"));

        await(grace.timelineCreatePost("Coffee is back in the foyer"));
        TimeLineScreen.pullToRefresh(main);
        // The new post must be at index 0, ahead of everything loaded before.
        waitUntil("the new post first", () -> indexOf(main, "Coffee is back in the foyer") == 0);

        // the refresh's loads come first, as each update takes the list at its top back there
        settle(mServer);
        // Scrolling to the last loaded item makes the list ask for the next, older page.
        TimeLineScreen.scrollTo(main, items(main).size() - 1);
        waitUntil("the older entries", () -> indexOf(main, "Which track") >= 0);
        List<TimeLineItem> items = items(main);
        // The poll ends up last, as the oldest of the loaded entries.
        assertEquals("Which track are you following today?", TimeLineScreen.textOf(items.get(items.size() - 1)));
        assertTrue(indexOf(main, "Note 1 of 22") > indexOf(main, "Note 2 of 22"));
        // The server's own post is older than every note, so it comes after Note 1.
        assertTrue(indexOf(main, "Anyone up for a walk") > indexOf(main, "Note 1 of 22"));
    }

    @Test
    public void draggingTheRecentAttendeesHoldsOffPullToRefresh() throws Exception {
        mServer = StandInServer.startForApp();
        MainActivity main = startApp(true, true);
        // The item's text is its type name; rowWith waits for it and lays its row out, so the
        // pager inside exists.
        ViewPager pager = (ViewPager) rowWith(main, "RECENT_ATTENDEES").findViewById(R.id.pager);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) content(main).getView().findViewById(R.id.swipe_layout);

        // A fake drag stands in for a finger on the pager; beginFakeDrag answers false if a drag
        // is already under way.
        assertTrue(pager.beginFakeDrag());
        assertFalse("pull-to-refresh during the drag", swipe.isEnabled());
        pager.endFakeDrag();
        // Ending the drag turns the refresh back on.
        assertTrue(swipe.isEnabled());
    }

    /** The stand-in with a map in the app's config, as an organiser adds one. */
    private static StandInServer startServerWithAMap() throws IOException {
        // The map feature is parsed from JSON, and its name, Venue, is the title the map opens
        // under.
        ObjectNode map = (ObjectNode) new ObjectMapper().readTree(
                "{\"id\": \"f-map\", \"type\": \"map\", \"name\": \"Venue\", \"icon\": \"map\", \"priority\": {\"manual\": 4.0},"
                        + " \"places\": [{\"id\": \"pl-venue\", \"type\": \"place\", \"name\": \"Lakeside Conference Centre\","
                        + " \"lat\": 52.378, \"lng\": 4.9, \"priority\": {\"manual\": 1.0}}]}");
        // The seed callback edits the server's data before it starts, appending the map to the
        // features array of the app config.
        return startServer(seed -> ((ArrayNode) seed.path("app").path("config").path("data").path("features")).add(map));
    }
}
