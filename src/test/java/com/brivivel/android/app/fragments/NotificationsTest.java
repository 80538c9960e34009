package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.logInFromMenu;
import static com.brivivel.android.app.Screens.openMenu;
import static com.brivivel.android.app.Screens.startApp;
import static com.brivivel.android.app.Screens.texts;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.briefcase.NotificationReadBriefcase;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.StandInServer;

/**
 * The notification center in the right drawer and the action bar's bell that opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class NotificationsTest {

    /**
     * Text of the group header above each notification row; rows() puts it before every
     * notification text.
     */
    private static final String SUMMIT = "Lakeside Mobile Summit 2025";

    /**
     * Replaced in each test, so reads, clears and seeds from one test don't carry into the next.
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
    public void theBellMarksNewNotificationsAndItsDrawerListsThemAndReadsThem() {
        MainActivity main = startLoggedInAsAda();
        StickyListHeadersListView list = notificationList(main);
        // announcements and the likes and replies to Ada's post, newest first, under the event
        List<String> notifications = Arrays.asList(
                SUMMIT + ": Afternoon sessions start at 13:30 in the main hall.",
                SUMMIT + ": Alan Turing liked your post",
                SUMMIT + ": Grace Hopper commented your post",
                SUMMIT + ": Grace Hopper liked your post",
                SUMMIT + ": Welcome! Coffee is served in the foyer from 8:00.");
        // Polls until the whole list matches, so both the content and the newest-first order are
        // checked.
        waitUntil(() -> rows(list).equals(notifications));
        // While any notification is unread the bell carries the "new" drawable; tapping it below
        // turns it plain.
        assertEquals(R.drawable.ic_action_notifications_new, bellIcon(main));

        tapBell(main);

        assertTrue(drawer(main).isDrawerOpen(GravityCompat.END));
        // seeing them marks them read, and the bell is plain again
        NotificationReadBriefcase read = main.getBriefcaseHelper()
                .getBriefcasesByType(NotificationReadBriefcase.class).get(0);
        // The read marker is kept per event and names the event whose notifications were shown.
        assertEquals("s_brivivel-demo", read.getEventId());
        assertEquals(R.drawable.ic_action_notifications, bellIcon(main));

        // and the next start remembers it, once it has the notifications
        MainActivity again = startApp(true, true);
        waitUntil(() -> notificationList(again).getAdapter().getCount() == 5);
        assertEquals(R.drawable.ic_action_notifications, bellIcon(again));
    }

    @Test
    public void clearingAnEventHidesItsNotifications() {
        MainActivity main = startLoggedInAsAda();
        StickyListHeadersListView list = notificationList(main);
        waitUntil(() -> list.getAdapter().getCount() == 5);
        tapBell(main);

        // Position 0's header is the one event group, so its clear button clears all five rows.
        View header = ((StickyListHeadersAdapter) list.getAdapter()).getHeaderView(0, null, list);
        click(header.findViewById(R.id.clear));

        waitUntil(() -> list.getAdapter().getCount() == 0);
        // Once the list is empty, the drawer shows its empty view in its place.
        assertTrue(main.findViewById(R.id.right_drawer).findViewById(R.id.empty).isShown());
        assertEquals("s_brivivel-demo", main.getBriefcaseHelper()
                .getBriefcasesByType(NotificationClearBriefcase.class).get(0).attrs.event);
    }

    @Test
    public void aStoryOpensItsPostAndAnAnnouncementShowsInFull() {
        MainActivity main = startLoggedInAsAda();
        StickyListHeadersListView list = notificationList(main);
        waitUntil(() -> list.getAdapter().getCount() == 5);
        tapBell(main);

        // Position 2 is a reply to the user's post, which opens the post's details in the modal
        // activity.
        tapNotification(list, 2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ModalEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PostDetailsFragment.class.getName(), opened.getStringExtra("ModalEventActivity.FRAGMENT_CLASS"));

        // Position 0 is an announcement, which opens a dialog with the whole text instead of a
        // screen.
        tapNotification(list, 0);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("Afternoon sessions start at 13:30 in the main hall."));
    }

    @Test
    public void theBellShowsOnlyWhereTheScreenAsksForItAndAGuestHasNothingNew() {
        MainActivity main = startApp(true, true);
        // A guest's notification fetch is refused with that error, so the bell shows up with the
        // plain drawable.
        waitUntil(() -> mServer.log().contains("POST /v4/rpc notify.fetch error -32002"));
        assertTrue(bell(main).isVisible());
        assertEquals(R.drawable.ic_action_notifications, bellIcon(main));

        openMenu(main, "About");
        content(main, AboutListFragment.class);
        assertFalse(bell(main).isVisible());
        // Where the bell is hidden, the right drawer is also locked shut, so it can't be swiped
        // open either.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(main).getDrawerLockMode(GravityCompat.END));

        openMenu(main, "Timeline");
        content(main, TimeLineFragment.class);
        assertTrue(bell(main).isVisible());
    }

    @Test
    public void aRowThatTurnsFromAStoryToAnAnnouncementKeepsTheAlertIcon() throws IOException {
        String avatar = "android.resource://com.brivivel.android.app/drawable/ic_launcher";
        mServer.stop();
        // Gives the second badge of the seed an icon that Picasso loads from the app's own
        // resources, so one row waits on an image load.
        mServer = Screens.startServer(seed -> ((ObjectNode) seed.path("badges").get(1).path("attrs")).put("icon", avatar));
        MainActivity main = startLoggedInAsAda();
        ListView wrapped = notificationList(main).getWrappedList();
        // the drawer's first rows: the announcement, Alan's like and Grace's reply with her avatar
        waitUntil("Grace's avatar", () -> wrapped.getChildCount() >= 3 && icon(wrapped.getChildAt(2)) != R.drawable.no_avatar);

        // with her avatar gone from memory, the list binds the announcement's row and her reply's
        // row to her reply, and the first row to the announcement again before the avatar is in
        Picasso.with(main).invalidate(avatar);
        ListAdapter rows = wrapped.getAdapter();
        rows.getView(2, wrapped.getChildAt(0), wrapped);
        rows.getView(2, wrapped.getChildAt(2), wrapped);
        rows.getView(0, wrapped.getChildAt(0), wrapped);
        waitUntil("Grace's avatar again", () -> icon(wrapped.getChildAt(2)) != R.drawable.no_avatar);
        // Once the avatar has come in, the view now bound to the announcement must still show the
        // alert icon and not her avatar.
        assertEquals(R.drawable.ic_alert, icon(wrapped.getChildAt(0)));
    }

    /**
     * Reads the resource id that the row's icon drawable was created from, which Robolectric's
     * shadow records.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.main_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Ada logs in, then starts the app again, as a user who is logged in starts it. */
    private static MainActivity startLoggedInAsAda() {
        // Logging in on one activity stores the session, so the second start shows the app as a
        // logged-in user sees it.
        logInFromMenu(startApp(true, true), "ada@example.org", "lovelace1815");
        return startApp(true, true);
    }

    private static StickyListHeadersListView notificationList(MainActivity main) {
        return (StickyListHeadersListView) main.findViewById(R.id.right_drawer).findViewById(R.id.list);
    }

    /** The bell of the action bar, as the menu that the main looper last prepared has it. */
    private static MenuItem bell(MainActivity main) {
        // Runs the pending main-looper work first, so a menu invalidated by the app is prepared
        // again before it is read.
        idle();
        return shadowOf(main).getOptionsMenu().findItem(R.id.action_notifications);
    }

    private static int bellIcon(MainActivity main) {
        return shadowOf(bell(main).getIcon()).getCreatedFromResId();
    }

    private static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.drawer_layout);
    }

    /** Taps the bell and lets the drawer slide in, frame by frame as the display would draw it. */
    private static void tapBell(MainActivity main) {
        click(main, R.id.action_notifications);
        // The drawer's slide moves on only as computeScroll is called, so each poll advances it
        // one step until it is open.
        waitUntil(() -> {
            drawer(main).computeScroll();
            return drawer(main).isDrawerOpen(GravityCompat.END);
        });
    }

    /** Each notification with the header of its group. */
    private static List<String> rows(StickyListHeadersListView list) {
        StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Uses convertView null, so each call builds new views; e.g. position 1 gives SUMMIT +
            // ": Alan Turing liked your post".
            rows.add(texts(adapter.getHeaderView(i, null, list)).get(0) + ": "
                    + texts(adapter.getView(i, null, list)).get(0));
        }
        return rows;
    }

    private static void tapNotification(StickyListHeadersListView list, int position) {
        ListView wrapped = list.getWrappedList();
        // The item id passed is the position, and the view is freshly built for that position.
        wrapped.performItemClick(wrapped.getAdapter().getView(position, null, wrapped), position, position);
        // Lets the click's work run on the main looper, so the started activity or dialog can be
        // checked at once.
        idle();
    }
}
