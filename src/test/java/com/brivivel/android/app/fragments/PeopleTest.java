package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.await;
import static com.brivivel.android.app.Screens.child;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.logInFromMenu;
import static com.brivivel.android.app.Screens.openMenu;
import static com.brivivel.android.app.Screens.shown;
import static com.brivivel.android.app.Screens.socialProvider;
import static com.brivivel.android.app.Screens.startApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.waitForRows;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.providers.SocialProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * People: the attendees of the event, an attendee's profile and activity, following them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PeopleTest {

    /**
     * Recreated for each test, since follows, connections and new posts change what the server
     * holds.
     */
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
    public void peopleListsTheAttendeesAndOneOpensTheirProfileAndActivity() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");

        ListView attendees = attendees(main);
        waitForRows(attendees, "Ada Lovelace | Keynote speaker | Analytical Engines",
                "Alan Turing | Researcher | Bletchley Park",
                "Grace Hopper | Compiler engineer | Navy Labs");

        ListView activity = openProfile(main, attendees, "Alan Turing");
        // the header (badge, message and follow buttons), then Alan's post and his like of Ada's post
        waitForRows(activity, "Alan Turing | Researcher | Bletchley Park | Send message | Follow",
                "Alan Turing | Researcher | Bletchley Park | Anyone up for a walk along the water at lunch? | More",
                "Liked @Ada Lovelace post");
        // The profile screen sets its own action-bar title.
        assertEquals("Profile", main.getActionBar().getTitle());
    }

    @Test
    public void followingOnTwitterAsksFirstAndUnfollowingUndoesIt() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        openProfile(main, attendees(main), "Alan Turing");
        // The button that shows "Follow" is the social-network follow button in the profile
        // header.
        TextView twitter = shown(main, "Follow");

        // "No" leaves Alan unfollowed
        chooseOnTwitter(twitter, "Follow", false);
        // Declining the question leaves the label as it was and changes nothing.
        assertEquals("Follow", twitter.getText().toString());

        chooseOnTwitter(twitter, "Follow", true);
        waitUntil(() -> "Following".equals(twitter.getText().toString()));
        // following signed Ada in to Twitter, which her profile now holds
        waitUntil(() -> mServer.log().contains("POST /v4/rpc profile.connect 200"));

        // Once following, the same menu offers "Unfollow" as its second item, checked by
        // chooseOnTwitter.
        chooseOnTwitter(twitter, "Unfollow", true);
        waitUntil(() -> "Follow".equals(twitter.getText().toString()));
    }

    @Test
    public void myOwnProfileHidesMessagingAndShowsEveryPageOfMyActivity() {
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        // more posts than the server puts on one page
        SocialProvider social = socialProvider(main);
        for (int i = 1; i <= 20; i++) {
            // Each post is awaited, so all 20 are on the server before the profile is opened.
            await(social.timelineCreatePost("Note " + i));
        }

        click(main, R.id.profile_container);
        View profile = content(main, AttendeeActivityFragment.class).getView();
        ListView activity = (ListView) profile.findViewById(R.id.list);
        // the header, 21 posts and the like of Grace's photo, from two pages
        waitUntil(() -> activity.getAdapter().getCount() == 23);
        // Exactly two fetches: the first page, then the one the list asks for to reach the rest.
        assertEquals(2, Collections.frequency(mServer.log(), "POST /v4/rpc activity.fetch 200"));
        // my own profile shows the gear, and no messaging
        waitUntil(() -> shadowOf(main).getOptionsMenu().findItem(1).isVisible());
        // On the user's own profile both the message button and the follow buttons are gone.
        assertEquals(View.GONE, profile.findViewById(R.id.send_message_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.social_buttons_container).getVisibility());
    }

    /** People's list of attendees, People opened from the left menu. */
    private static ListView attendees(MainActivity main) {
        openMenu(main, "People");
        // The attendees live in a child fragment of People, not in People's own view.
        return (ListView) child(content(main, PeopleFragment.class), AttendeeFragment.class).getView().findViewById(R.id.list);
    }

    /** The list of the attendee's profile: its header, then their activity. */
    private static ListView openProfile(MainActivity main, ListView attendees, String name) {
        tapRow(attendees, name);
        return (ListView) content(main, AttendeeActivityFragment.class).getView().findViewById(R.id.list);
    }

    /** Taps the Twitter button, picks the action from its menu and answers the question. */
    private static void chooseOnTwitter(TextView twitter, String action, boolean yes) {
        click(twitter);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first dialog is a list whose second item is the action the current follow state
        // allows.
        assertEquals(Arrays.asList("Show profile", action), Arrays.asList(
                menu.getListView().getAdapter().getItem(0).toString(),
                menu.getListView().getAdapter().getItem(1).toString()));
        shadowOf(menu).clickOnItem(1);
        // Choosing an item opens a second dialog, the question, which has to replace the menu
        // before it is read.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the answer posted, such as the follow request and its update of the label.
        idle();
    }
}
