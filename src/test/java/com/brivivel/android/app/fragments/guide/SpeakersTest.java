/*
 * Drives the speakers feature from the guide dashboard: opening a speaker, the grouped list and
 * its search, following and unfollowing, and keeping a left screen's list when the config is
 * refreshed. Each test starts a fresh MainActivity on the shipped config and uses the Screens
 * helpers to tap, wait for rows and read the FollowBriefcase saved. The last test holds the
 * SessionsInSpeakerFragment it left and compares its list adapter by identity across a refresh
 * from the app's houston provider.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 3: the speakers of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SpeakersTest {

    @Test
    public void aSpeakerOpensWithTheirDescriptionContactsAndSessions() {
        final MainActivity main = startApp();
        tap(shown(main, "Speakers"));
        tap(shown(main, "Chioma Okafor"));

        content(main, SpeakerDetailsFragment.class);
        assertEquals("Chioma Okafor", main.getActionBar().getTitle());
        shown(main, "Design director");
        // The description must reach the web view as exact HTML, and tapping the phone number must
        // start an intent with tel: data.
        assertEquals("<p>Chioma leads design for apps used by millions.</p>", webData(main, R.id.description_web_view));
        tap(shown(main, "+31 20 555 0103"));
        assertEquals("tel:+31 20 555 0103", shadowOf(main).getNextStartedActivity().getDataString());

        // The speaker's sessions tab lists their sessions, and each one opens a session screen.
        tap(shown(main, "Sessions"));
        shown(main, "Accessible by default");
        tap(shown(main, "Type that reads well on small screens"));
        content(main, SessionFragment.class);
    }

    @Test
    public void speakersAreListedInTheirGroupsByPriorityAndTheSearchNarrowsThem() {
        final MainActivity main = startApp();
        tap(shown(main, "Speakers"));
        // Group headers come first, followed by that group's speakers, each row with name, role
        // and company.
        waitForRows(main, "Keynote", "Ada Lindqvist | CTO | Harbour Labs", "Speakers",
                "Bram de Wit | Lead engineer | Polder Software", "Chioma Okafor | Design director | Studio Reed");

        final SearchView search =
                (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The lower-case query matches a capitalised company name. The group that no longer has a
        // match loses its header, while the header of the remaining speaker stays.
        search.setQuery("polder", false);
        waitForRows(main, "Speakers", "Bram de Wit | Lead engineer | Polder Software");

        // An empty query brings back the whole list in its first order.
        search.setQuery("", false);
        waitForRows(main, "Keynote", "Ada Lindqvist | CTO | Harbour Labs", "Speakers",
                "Bram de Wit | Lead engineer | Polder Software", "Chioma Okafor | Design director | Studio Reed");
    }

    @Test
    public void followingASpeakerMarksThemAndFollowingAgainUnfollows() {
        final MainActivity main = startApp();
        tap(shown(main, "Speakers"));

        // A long press on the list row follows the speaker. The saved entry must carry the
        // speaker's id and type, not be hidden, and give the row the mark.
        longPress(shown(main, "Ada Lindqvist"));
        final FollowBriefcase follow = saved(main, FollowBriefcase.class, any -> true);
        assertEquals("sp-ada", follow.attrs.targetId);
        assertEquals(FollowBriefcase.FollowType.speaker, follow.attrs.targetType);
        assertFalse(follow.isBriefcaseHidden());
        shown(main, "Ada Lindqvist", SpeakersTest::marked);

        // The name keeps its mark on the screen opened by the tap, and a second long press there
        // unfollows.
        tap(shown(main, "Ada Lindqvist"));
        shown(main, "Ada Lindqvist", SpeakersTest::marked);
        longPress(shown(main, "Ada Lindqvist"));

        // Unfollowing hides the saved entry rather than deleting it, and the name's mark goes.
        saved(main, FollowBriefcase.class, FollowBriefcase::isBriefcaseHidden);
        shown(main, "Ada Lindqvist", name -> !marked(name));
    }

    @Test
    public void aSpeakersSessionsLeftForASessionAreNotRebuiltByALaterConfig() {
        final MainActivity main = startApp();
        tap(shown(main, "Speakers"));
        tap(shown(main, "Chioma Okafor"));
        tap(shown(main, "Sessions"));
        final SessionsInSpeakerFragment sessions =
                child(content(main, SpeakerDetailsFragment.class), SessionsInSpeakerFragment.class);
        tap(shown(main, "Type that reads well on small screens"));
        content(main, SessionFragment.class);
        // The adapter of the left fragment's list, kept to compare by identity after the refresh.
        final ListAdapter left = sessions.mListView.getAdapter();

        // the config comes again while the session shows
        awaitAll(main.getHoustonProvider().refresh());
        assertSame(left, sessions.mListView.getAdapter());
    }

    /** Whether the name shows the mark of a followed speaker. */
    private static boolean marked(TextView name) {
        // The mark is a left compound drawable on the name.
        return name.getCompoundDrawables()[0] != null;
    }
}
