/*
 * Checks a quick poll row on the timeline under Robolectric, against a StandInServer started fresh
 * for each test. A poll the user has not voted in shows its options and a Vote button; voting
 * sends the choice and turns the row to thanks; a poll already voted in shows percentages with the
 * user's choice in bold. Server-side state is read back through a fresh timeline fetch, and rows
 * are found through TimeLineScreen helpers by the poll's question.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static com.brivivel.android.app.fragments.TimeLineScreen.indexOf;
import static com.brivivel.android.app.fragments.TimeLineScreen.items;
import static com.brivivel.android.app.fragments.TimeLineScreen.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Issue 9, job 4: the quick poll on the timeline (public, options Mobile, Web and Design; Ada voted
 * Mobile and Grace Design).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class QuickPollTest {

    private static final String POLL = "Which track are you following today?";

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so a vote cast in one test is not seen by the next.
        mServer = StandInServer.startForApp();
        TestApplication.appInfo = TestApplication.appInfo(true, true);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void aVoteIsSentAndThePollTurnsToThanksThenToItsResults() throws Exception {
        logIn("alan@example.org", "enigma1912");
        MainActivity main = startApp();
        // This account has not voted, so the row shows the question, three options and the Vote
        // button.
        View poll = rowWith(main, POLL);
        assertEquals(Arrays.asList(POLL, "Mobile", "Web", "Design", "Vote"), texts(poll).subList(0, 5));

        // item_2 is the second option, Web: the server records it as voted 2, and the results put
        // the star on Web.
        click(poll.findViewById(R.id.item_2));
        click(poll.findViewById(R.id.vote));
        waitUntil("the thanks", () -> texts(rowWith(main, POLL)).contains("Thanks for voting!"));
        QuickPollEntry held = pollOnServer();
        assertEquals(2, held.voted);
        // After this vote there is one vote per option, so each option is 1 of 3 votes, shown as
        // 33%.
        assertEquals(Arrays.asList(1, 1, 1), held.results);

        click(rowWith(main, POLL).findViewById(R.id.show_results));
        waitUntil("the results", () -> options(rowWith(main, POLL)).equals(Arrays.asList("Mobile 33%", "*Web 33%", "Design 33%")));
    }

    @Test
    public void aPollTheUserVotedInShowsItsResultsWithTheirChoice() throws Exception {
        logIn("ada@example.org", "lovelace1815");
        MainActivity main = startApp();

        // This account has already voted, so the results show at once. Mobile and Design each have
        // 1 of 2 votes (50%), Web has none (0%), and the star marks this user's own choice.
        assertEquals(Arrays.asList("*Mobile 50%", "Web 0%", "Design 50%"), options(rowWith(main, POLL)));
    }

    @Test
    public void theThanksGoToTheVotedPollThoughItsRowShowsAnotherPollBeforeTheAnswer() throws Exception {
        // Replaces this test's server with one seeded with a second poll: a deep copy of the first
        // with another question and creation time. stopServer then stops the replacement.
        mServer.stop();
        mServer = Screens.startServer(seed -> seed.withArray("polls").add(((ObjectNode) seed.path("polls").get(0)).deepCopy()
                .put("question", "Which talk was your favourite?").put("createdAt", "2025-09-23T08:20:00Z")));
        logIn("alan@example.org", "enigma1912");
        MainActivity main = startApp();
        waitUntil("the second poll", () -> indexOf(main, "Which talk was your favourite?") >= 0);
        View poll = rowWith(main, POLL);
        // Kept so an identity check can tell when the timeline has replaced the poll's item after
        // the vote.
        QuickPollEntry before = entry(main);

        click(poll.findViewById(R.id.item_1));
        click(poll.findViewById(R.id.vote));
        // the list scrolls on, and the row shows the other poll before the server answers
        ListView list = TimeLineScreen.list(main);
        // Rebinds the same row view to the other poll, as list recycling would, before the vote's
        // answer arrives.
        list.getAdapter().getView(indexOf(main, "Which talk") + list.getHeaderViewsCount(), poll, list);

        // The thanks must land on the voted poll's new entry, not on the poll the row view shows
        // now.
        waitUntil("the timeline with the vote", () -> entry(main) != before && entry(main).hasVoted());
        assertTrue(texts(rowWith(main, POLL)).contains("Thanks for voting!"));
    }

    private static QuickPollEntry entry(MainActivity main) {
        // Finds the poll's item by the index of its question among the timeline's items.
        return ((QuickPollTimeLineItem) items(main).get(indexOf(main, POLL))).entry;
    }

    /** The result rows as "option percent", the user's own choice (bold) marked with a star. */
    private static List<String> options(View poll) {
        List<String> options = new ArrayList<>();
        ViewGroup container = (ViewGroup) poll.findViewById(R.id.options_container);
        // A missing container gives an empty list.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            TextView option = (TextView) container.getChildAt(i).findViewById(R.id.text);
            // A typeface with the bold bit set marks the option as the user's choice.
            boolean bold = option.getTypeface() != null && (option.getTypeface().getStyle() & Typeface.BOLD) != 0;
            options.add((bold ? "*" : "") + option.getText() + " "
                    + ((TextView) container.getChildAt(i).findViewById(R.id.percent_text_view)).getText());
        }
        return options;
    }

    private static QuickPollEntry pollOnServer() {
        // Returns the first quick poll in a fresh fetch, and throws an AssertionError if there is
        // none.
        for (AbstractTimeLineContentItem item : await(socialProvider().timelineFetch(null)).items) {
            if (item instanceof QuickPollTimeLineItem) {
                return ((QuickPollTimeLineItem) item).entry;
            }
        }
        throw new AssertionError("no poll");
    }
}
