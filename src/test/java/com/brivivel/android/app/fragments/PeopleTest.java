package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.fragments.PeopleChatScreens.await;
import static com.brivivel.android.app.fragments.PeopleChatScreens.child;
import static com.brivivel.android.app.fragments.PeopleChatScreens.content;
import static com.brivivel.android.app.fragments.PeopleChatScreens.logIn;
import static com.brivivel.android.app.fragments.PeopleChatScreens.openMenu;
import static com.brivivel.android.app.fragments.PeopleChatScreens.rows;
import static com.brivivel.android.app.fragments.PeopleChatScreens.social;
import static com.brivivel.android.app.fragments.PeopleChatScreens.startSocialApp;
import static com.brivivel.android.app.fragments.PeopleChatScreens.tapRow;
import static com.brivivel.android.app.fragments.PeopleChatScreens.texts;
import static com.brivivel.android.app.fragments.PeopleChatScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");

        openMenu(main, "People");
        ListView attendees = (ListView) child(content(main), AttendeeFragment.class).getView().findViewById(R.id.list);
        waitUntil(() -> attendees.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Ada Lovelace | Keynote speaker | Analytical Engines",
                "Alan Turing | Researcher | Bletchley Park",
                "Grace Hopper | Compiler engineer | Navy Labs"), rows(attendees));

        ListView activity = openProfile(main, attendees, "Alan Turing");
        assertEquals("Profile", main.getActionBar().getTitle());
        // the header (badge, message and follow buttons), then Alan's post and his like of Ada's post
        assertEquals(Arrays.asList("Alan Turing | Researcher | Bletchley Park | Send message | Follow",
                "Alan Turing | Researcher | Bletchley Park | Anyone up for a walk along the water at lunch? | More",
                "Liked @Ada Lovelace  post"), rows(activity));
    }

    @Test
    public void followingOnTwitterAsksFirstAndUnfollowingUndoesIt() {
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");
        openMenu(main, "People");
        ListView attendees = (ListView) child(content(main), AttendeeFragment.class).getView().findViewById(R.id.list);
        openProfile(main, attendees, "Alan Turing");
        TextView twitter = (TextView) content(main).getView().findViewById(R.id.twitter_button);

        // "No" leaves Alan unfollowed
        chooseOnTwitter(twitter, "Follow", false);
        assertEquals("Follow", twitter.getText().toString());

        chooseOnTwitter(twitter, "Follow", true);
        waitUntil(() -> "Following".equals(twitter.getText().toString()));
        // following signed Ada in to Twitter, which her profile now holds
        waitUntil(() -> mServer.log().contains("POST /v4/rpc profile.connect 200"));

        chooseOnTwitter(twitter, "Unfollow", true);
        waitUntil(() -> "Follow".equals(twitter.getText().toString()));
    }

    @Test
    public void myOwnProfileHidesMessagingAndShowsEveryPageOfMyActivity() {
        MainActivity main = startSocialApp(true);
        logIn(main, "ada@example.org", "lovelace1815");
        // more posts than the server puts on one page
        SocialProvider social = social(main);
        for (int i = 1; i <= 20; i++) {
            await(social.timelineCreatePost("Note " + i));
        }

        main.findViewById(R.id.profile_container).performClick();
        waitUntil(() -> content(main) instanceof AttendeeActivityFragment);
        View profile = content(main).getView();
        ListView activity = (ListView) profile.findViewById(R.id.list);
        // the header, 21 posts and the like of Grace's photo, from two pages
        waitUntil(() -> activity.getAdapter().getCount() == 23);
        assertEquals(2, Collections.frequency(mServer.log(), "POST /v4/rpc activity.fetch 200"));
        assertEquals(View.GONE, profile.findViewById(R.id.send_message_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.social_buttons_container).getVisibility());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(1).isVisible());
    }

    private static ListView openProfile(MainActivity main, ListView attendees, String name) {
        tapRow(attendees, name);
        waitUntil(() -> content(main) instanceof AttendeeActivityFragment);
        ListView activity = (ListView) content(main).getView().findViewById(R.id.list);
        waitUntil(() -> activity.getAdapter().getCount() > 1
                && texts(content(main).getView()).contains(name));
        return activity;
    }

    /** Taps the Twitter button, picks the action from its menu and answers the question. */
    private static void chooseOnTwitter(TextView twitter, String action, boolean yes) {
        twitter.performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Show profile", action), Arrays.asList(
                menu.getListView().getAdapter().getItem(0).toString(),
                menu.getListView().getAdapter().getItem(1).toString()));
        shadowOf(menu).clickOnItem(1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        PeopleChatScreens.idle();
    }
}
