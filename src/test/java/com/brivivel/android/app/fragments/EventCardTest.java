package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.fragments.EventsTest.appId;
import static com.brivivel.android.app.fragments.EventsTest.alertMessage;
import static com.brivivel.android.app.fragments.EventsTest.clickInRow;
import static com.brivivel.android.app.fragments.EventsTest.clickRow;
import static com.brivivel.android.app.fragments.EventsTest.content;
import static com.brivivel.android.app.fragments.EventsTest.current;
import static com.brivivel.android.app.fragments.EventsTest.idle;
import static com.brivivel.android.app.fragments.EventsTest.logIn;
import static com.brivivel.android.app.fragments.EventsTest.rowTexts;
import static com.brivivel.android.app.fragments.EventsTest.startEventsServer;
import static com.brivivel.android.app.fragments.EventsTest.startMultiEventApp;
import static com.brivivel.android.app.fragments.EventsTest.stopEventsServer;
import static com.brivivel.android.app.fragments.EventsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * The event card of a multi-event social app: its check-in button, check-in with a badge and
 * check-out from the menu, and the access code of a protected event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class EventCardTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws IOException {
        mServer = startEventsServer(false, config -> { });
    }

    @After
    public void stopServer() {
        stopEventsServer(mServer);
    }

    @Test
    public void checkOutFromTheMenuAndBackInWithABadge() throws Exception {
        logIn("ada@example.org", "lovelace1815");
        final MainActivity main = startMultiEventApp();

        // the menu lists the events she is checked in to, each with a check-out button
        final ListView menu = main.findViewById(R.id.menu_list_view);
        waitUntil(() -> rowTexts(menu).contains("Lakeside Mobile Summit 2025"));
        clickInRow(menu, "Lakeside Mobile Summit 2025", R.id.checkout_button);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to check-out of Lakeside Mobile Summit 2025?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !rowTexts(menu).contains("Lakeside Mobile Summit 2025"));
        assertTrue(mServer.log().contains("POST /v4/rpc event.checkout 200"));

        // checked out, the card offers to check in again, with one of her badges
        clickRow(main.findViewById(R.id.list), "Lakeside Mobile Summit 2025");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> "Check In".contentEquals(card.mCheckInButton.getText()));
        card.mCheckInButton.performClick();
        idle();
        final BadgesListFragment badges = content(main, BadgesListFragment.class);
        waitUntil(() -> rowTexts(badges.list).contains("Ada Lovelace"));
        clickRow(badges.list, "Ada Lovelace");

        // checked in, the event opens and the menu lists it again
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("s_brivivel-demo", event.getStringExtra(BaseAppActivity.EVENT_ID));
        assertTrue(mServer.log().contains("POST /v4/rpc event.checkin 200"));
        waitUntil(() -> rowTexts(menu).contains("Lakeside Mobile Summit 2025"));
    }

    @Test
    public void aProtectedEventAsksForItsAccessCode() throws Exception {
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        clickRow(main.findViewById(R.id.list), "Lakeside Hack Day");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> card.mCheckInButton.hasOnClickListeners());
        card.mCheckInButton.performClick();
        idle();
        final EventPasswordFragment password = content(main, EventPasswordFragment.class);

        password.accessCode.setText("HACK24");
        password.getView().findViewById(R.id.check_in).performClick();
        idle();
        assertEquals("Not correct", alertMessage());
        assertTrue(current(main) instanceof EventPasswordFragment);

        // the right code leads on to the ticket check-in, and back returns to the card
        password.accessCode.setText("HACK25");
        password.getView().findViewById(R.id.check_in).performClick();
        idle();
        content(main, EventbriteLoginFragment.class);
        main.onBackPressed();
        idle();
        assertTrue(current(main) instanceof EventCardFragment);
    }

    @Test
    public void withoutLoginTheCardAsksForItAndAClosedCheckInIsShown() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);

        clickRow(list, "Lakeside Design Workshop");
        final EventCardFragment workshop = content(main, EventCardFragment.class);
        waitUntil(() -> "Check in is now closed".contentEquals(workshop.mCheckInButton.getText()));
        workshop.mCheckInButton.performClick();
        idle();
        assertEquals("This event is now closed and\nno longer accepting check ins.", alertMessage());

        main.onBackPressed();
        idle();
        clickRow(list, "Lakeside Mobile Summit 2025");
        final EventCardFragment summit = content(main, EventCardFragment.class);
        waitUntil(() -> summit != workshop && summit.mCheckInButton.hasOnClickListeners());
        assertEquals("Check In", summit.mCheckInButton.getText().toString());
        summit.mCheckInButton.performClick();
        idle();
        content(main, SignupStep1Fragment.class);
    }

    @Test
    public void anAttendeeOpensTheEvent() throws Exception {
        logIn("alan@example.org", "enigma1912");
        final MainActivity main = startMultiEventApp();
        clickRow(main.findViewById(R.id.list), "Lakeside Mobile Summit 2025");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> "Open event".contentEquals(card.mCheckInButton.getText()));

        card.mCheckInButton.performClick();
        idle();
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(appId(), event.getStringExtra(BaseAppActivity.APP_ID));
        assertEquals("s_brivivel-demo", event.getStringExtra(BaseAppActivity.EVENT_ID));
    }
}
