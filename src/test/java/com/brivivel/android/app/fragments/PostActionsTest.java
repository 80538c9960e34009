package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static com.brivivel.android.app.fragments.TimeLineScreen.rowWith;
import static com.brivivel.android.app.fragments.TimeLineScreen.shownRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.TimelineDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import server.StandInServer;
import timber.log.Timber;

/**
 * Issue 9, job 3: what a logged-in attendee (Ada) does with the posts and photos on the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PostActionsTest {

    /**
     * Post and photo texts that find each row on the timeline and each post in the server's feed.
     */
    private static final String ADAS_POST = "Slides of the opening keynote are up. See you by the lake!";
    private static final String ALANS_POST = "Anyone up for a walk along the water at lunch?";
    private static final String GRACES_PHOTO = "Harbour at dawn";

    private StandInServer mServer;
    private MainActivity mMain;

    @Before
    public void startAsAda() throws Exception {
        mServer = StandInServer.startForApp();
        // Set before the login and the start, so both use this app configuration.
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        logIn("ada@example.org", "lovelace1815");
        mMain = startApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void likeAndUnlikeChangeTheCount() throws Exception {
        // An empty count means the count view is hidden, which is what shownText returns for a
        // post with no likes.
        assertEquals("", likes(rowWith(mMain, ALANS_POST)));

        click(rowWith(mMain, ALANS_POST).findViewById(R.id.likeButton));
        waitUntil(() -> likes(rowWith(mMain, ALANS_POST)).equals("1"));
        // The server's own count, so the change is known to have reached it and not only the
        // screen.
        assertEquals(1, heldPost(ALANS_POST).entry.likes);

        click(rowWith(mMain, ALANS_POST).findViewById(R.id.likeButton));
        waitUntil(() -> likes(rowWith(mMain, ALANS_POST)).equals(""));
        assertEquals(0, heldPost(ALANS_POST).entry.likes);
    }

    @Test
    public void tappingAPostOpensItsRepliesWhereAReplyIsAdded() throws Exception {
        tap(rowWith(mMain, ADAS_POST));
        View details = content(mMain, PostDetailsFragment.class).getView();
        shown(details, "Great talk, Ada!");
        // The fifth and sixth texts of the details view are the post's text and its likes label.
        assertEquals(Arrays.asList(ADAS_POST, "2 likes"), texts(details).subList(4, 6));

        type(mMain, R.id.comment_edit_text, "Thank you, Grace!");
        click(details.findViewById(R.id.sendButton));
        shown(details, "Thank you, Grace!");
        List<String> replies = new ArrayList<>();
        // Reads the thread back from the server, so both replies are shown to be stored, in order.
        for (TimelineDetails.Reply reply : await(socialProvider().fetchTimelinePostThread(heldPost(ADAS_POST).id)).replies) {
            replies.add(reply.owner.badge.attrs.name + ": " + reply.text);
        }
        assertEquals(Arrays.asList("Grace Hopper: Great talk, Ada!", "Ada Lovelace: Thank you, Grace!"), replies);

        // the rows on screen are brought up to date once the list comes to rest after a scroll; the
        // loads of the return come first, as each update takes the list at its top back there
        back(mMain);
        settle(mServer);
        TimeLineScreen.scrollTo(mMain, TimeLineScreen.indexOf(mMain, ADAS_POST));
        waitUntil("2 replies on the row", () -> shownRow(mMain, ADAS_POST) != null
                && comments(shownRow(mMain, ADAS_POST)).equals("2"));
    }

    @Test
    public void aPhotoOpensItsDetailsWhereItIsUnlikedAndItsRepliesOpened() throws Exception {
        click(rowWith(mMain, GRACES_PHOTO).findViewById(R.id.image_view));
        View details = content(mMain, PhotoDetailsFragment.class).getView();
        shown(details, "Grace Hopper");
        // The like button shows the count, "1", since the user liked this photo before.
        assertEquals(Arrays.asList("Grace Hopper", "Compiler engineer", "Navy Labs", "1", "0"), texts(details));

        // Ada liked it before
        click(details.findViewById(R.id.likeButton));
        waitUntil(() -> ((TextView) details.findViewById(R.id.likeButton)).getText().toString().equals("0"));

        click(details.findViewById(R.id.replyButton));
        content(mMain, PostDetailsFragment.class);
        assertEquals("Comments", mMain.getActionBar().getTitle());
    }

    @Test
    public void aPhotoThatCanNotBeLoadedOrLikedIsReported() throws Exception {
        View image = rowWith(mMain, GRACES_PHOTO).findViewById(R.id.image_view);
        // The URL property is unreachable only inside the block, so the photo fails to load there
        // and loads once reopened after it.
        whileUnreachable(StandInServer.API_URL_PROPERTY, () -> {
            click(image);
            content(mMain, PhotoDetailsFragment.class);
            assertEquals("Photo loading error", alertMessage());
        });
        back(mMain);

        click(rowWith(mMain, GRACES_PHOTO).findViewById(R.id.image_view));
        View details = content(mMain, PhotoDetailsFragment.class).getView();
        shown(details, "Grace Hopper");
        whileUnreachable(StandInServer.API_URL_PROPERTY, () -> {
            click(details.findViewById(R.id.likeButton));
            assertEquals("Network error", alertMessage());
        });
        // The failed like keeps the count the server last gave.
        assertEquals("1", ((TextView) details.findViewById(R.id.likeButton)).getText().toString());
    }

    @Test
    public void aLikeThatFailsLeavesTheLikeButtonWorking() throws Exception {
        tap(rowWith(mMain, ALANS_POST));
        View details = content(mMain, PostDetailsFragment.class).getView();
        shown(details, "no likes");
        // The error may be logged off the test thread while the polling reads the list, so a
        // thread-safe list is used.
        List<String> errors = new CopyOnWriteArrayList<>();
        Timber.Tree tree = new Timber.HollowTree() {
            @Override
            public void e(Throwable t, String message, Object... args) {
                errors.add(message);
            }
        };
        Timber.plant(tree);
        try {
            whileUnreachable(StandInServer.API_URL_PROPERTY, () -> {
                click(details.findViewById(R.id.likeButton));
                waitUntil("the failed like", () -> errors.contains("Not liked/unliked"));
            });
        } finally {
            // Timber's planted trees are global, so the tree is removed even when the wait fails,
            // and later tests don't feed it.
            Timber.uproot(tree);
        }

        // After the failure the button still works: one tap likes the post once the network is
        // back.
        click(details.findViewById(R.id.likeButton));
        shown(details, "1 like");
    }

    @Test
    public void theMenuHidesAndShowsOwnPostsAgainAndReportsOthers() throws Exception {
        List<String> hide = menu(rowWith(mMain, ADAS_POST));
        // An own post offers only "Hide", while another's post offers only "Mark as
        // Inappropriate".
        assertEquals(Arrays.asList("Hide"), hide);
        chooseFromMenu(0);
        waitUntil(() -> texts(rowWith(mMain, ADAS_POST)).contains("This post is hidden"));
        assertEquals("Content was hidden", alertMessage());
        // The server keeps the hidden state, so it isn't only the row's placeholder.
        assertTrue(heldPost(ADAS_POST).entry.hidden.status);

        // A hidden own post still has a one-item menu, whose item makes it shown again.
        assertEquals(1, menu(rowWith(mMain, ADAS_POST)).size());
        chooseFromMenu(0);
        waitUntil(() -> !texts(rowWith(mMain, ADAS_POST)).contains("This post is hidden"));
        assertFalse(heldPost(ADAS_POST).entry.hidden.status);

        assertEquals(Arrays.asList("Mark as Inappropriate"), menu(rowWith(mMain, ALANS_POST)));
        chooseFromMenu(0);
        // After the report the server no longer gives the post to this user at all.
        waitUntil(() -> heldPost(ALANS_POST) == null);
    }

    // helpers //

    private static String likes(View row) {
        return shownText(row.findViewById(R.id.likes_count_text_view));
    }

    private static String comments(View row) {
        return shownText(row.findViewById(R.id.comments_count_text_view));
    }

    private static String shownText(View view) {
        // A hidden view reads as "", so a count that isn't shown and a count of zero text can't be
        // told apart here.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Opens the row's menu and answers its items. */
    private List<String> menu(View row) {
        // Cleared first, so the wait sees the popup this click opens and not one left from before.
        ShadowPopupMenu.setLatestPopupMenu(null);
        click(row.findViewById(R.id.moreButton));
        waitUntil("the menu", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        List<String> items = new ArrayList<>();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            items.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return items;
    }

    private static void chooseFromMenu(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Triggers the item's action through the menu, as a tap would, then dismisses the popup
        // and runs the posted work.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(index).getItemId(), 0);
        popup.dismiss();
        idle();
    }

    /** The post as the server gives it to Ada now, or null if she no longer gets it. */
    private static TimeLinePost heldPost(String text) {
        // Looks only through the items of this one fetch and returns the first post whose text
        // matches.
        for (AbstractTimeLineContentItem item : await(socialProvider().timelineFetch(null)).items) {
            if (item instanceof TimeLinePost && text.equals(((TimeLinePost) item).entry.attrs.text)) {
                return (TimeLinePost) item;
            }
        }
        return null;
    }
}
