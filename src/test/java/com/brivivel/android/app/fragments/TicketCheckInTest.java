package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.appId;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.logIn;
import static com.brivivel.android.app.Screens.rows;
import static com.brivivel.android.app.Screens.startEventsServer;
import static com.brivivel.android.app.Screens.startFromLauncher;
import static com.brivivel.android.app.Screens.startMultiEventApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Check-in with an Eventbrite ticket: by order number and e-mail, by a scanned barcode or an
 * order typed on the scanner screen, from the card of a protected event of a multi-event app, and
 * at the start of an app whose config requires it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TicketCheckInTest {

    /**
     * Each test assigns this first, because JUnit makes a new instance for every test and
     * stopServer reads it after each one.
     */
    private StandInServer mServer;

    @After
    public void stopServer() {
        // Runs after each test, whether it passed or failed.
        mServer.stop();
    }

    @Test
    public void aTicketOrderChecksInWithABadge() throws Exception {
        // The lambda edits the server's config before the server starts; this one leaves it
        // unchanged.
        mServer = startEventsServer(false, config -> { });
        // The user logs in before the app starts; only the last test starts without a prior
        // log-in.
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main);

        type(main, R.id.email_edit_text, "grace@example.org");
        type(main, R.id.order_id_edit_text, "3000001");
        // Here the order and the e-mail match, so the badge list follows; the refused combinations
        // are tested separately below.
        click(main, R.id.login_button);

        // back on the card, she picks the badge to check in with
        checkInWithBadge(main, "Grace Hopper");
        // A log line with status 200 for the check-in call shows that the request reached the
        // server and succeeded.
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
        // After check-in, the hack day is listed in the menu of the same main activity.
        waitUntil("the event in the menu", () -> rows(main.findViewById(R.id.menu_list_view)).contains("Lakeside Hack Day"));
    }

    @Test
    public void aScannedBarcodeChecksIn() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main);
        click(main, R.id.scan_button);
        // handleResult is called on this fragment directly with a decoded result, as the camera
        // would deliver it, so no camera runs in the test.
        final BarcodeScannerFragment scanner = content(main, BarcodeScannerFragment.class);

        // the camera reads a ticket that is not sold for this event
        scanner.handleResult(new Result("1000001001", null, null, BarcodeFormat.CODE_128));
        assertEquals("Ticket not found", alertMessage());
        // A refused barcode leaves the scanner open for another try.
        assertTrue(content(main) instanceof BarcodeScannerFragment);

        // This barcode begins with the order number that the other tests type by hand, and it
        // leads to the same badge choice.
        scanner.handleResult(new Result("3000001001", null, null, BarcodeFormat.CODE_128));
        checkInWithBadge(main, "Grace Hopper");
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
    }

    @Test
    public void theOrderCanBeTypedOnTheScannerScreen() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main);
        click(main, R.id.scan_button);
        // The call only checks that the scanner came up before its enter-order button is pressed.
        content(main, BarcodeScannerFragment.class);
        click(main, R.id.enter_order_button);
        // The typed-order screen is its own fragment and confirms with ok_button, not the login's
        // login_button.
        content(main, EventbriteOrderFragment.class);

        type(main, R.id.email_edit_text, "grace@example.org");
        type(main, R.id.order_id_edit_text, "3000001");
        click(main, R.id.ok_button);
        checkInWithBadge(main, "Grace Hopper");
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
    }

    @Test
    public void anUnknownOrderOrAnotherEmailIsRefused() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main);

        type(main, R.id.email_edit_text, "grace@example.org");
        // Order 3000002 sits one past the hack day's order 3000001, and the server knows no such
        // order.
        type(main, R.id.order_id_edit_text, "3000002");
        click(main, R.id.login_button);
        assertEquals("Order not found", alertMessage());

        // an order of another event is not found either
        type(main, R.id.order_id_edit_text, "1000002");
        click(main, R.id.login_button);
        assertEquals("Order not found", alertMessage());

        // A known order with a different e-mail gets its own message, distinct from an unknown
        // order's.
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.order_id_edit_text, "3000001");
        click(main, R.id.login_button);
        assertEquals("The email does not match this order", alertMessage());
        // None of the three refusals leaves the login screen.
        assertTrue(content(main) instanceof EventbriteLoginFragment);
    }

    @Test
    public void anAppWhoseConfigRequiresATicketStartsAtTheTicketLogin() throws Exception {
        // Unlike the other tests, the server gets true, and the config's ticketing section gains
        // settingsRequireLogin, so the launcher opens a modal activity on the ticket login.
        mServer = startEventsServer(true, config -> config.with("ticketing").put("settingsRequireLogin", true));
        // No logIn call comes before this start.
        final BaseActivity modal = startFromLauncher();
        assertTrue(modal instanceof ModalEventActivity);
        content(modal, EventbriteLoginFragment.class);

        type(modal, R.id.email_edit_text, "ada@example.org");
        // The scanner test refused this order's barcode 1000001001 for the hack day; in this app
        // the same order is accepted, as the assertions below show.
        type(modal, R.id.order_id_edit_text, "1000001");
        click(modal, R.id.login_button);

        // the verified ticket is kept for the check-in, and the app opens
        waitUntil("the app opened", () -> shadowOf(modal).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        final Intent next = shadowOf(modal).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The APP_ID extra tells the main activity which app to open.
        assertEquals(appId(), next.getStringExtra(BaseAppActivity.APP_ID));
        // The modal finishes itself once the app opens.
        assertTrue(modal.isFinishing());
        // The ticket is read back from the app's own preferences file, named app_ plus the app id,
        // and parsed with a new ObjectMapper.
        final EventbriteAttendee ticket = EventbriteAttendee.readFromPrefs(RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_" + appId(), Context.MODE_PRIVATE), new ObjectMapper());
        assertEquals("Ada Lovelace", ticket.name);
        assertEquals("1000001", ticket.orderId);
        // The barcode is stored with the ticket even though only the order and the e-mail were
        // typed.
        assertEquals("1000001001", ticket.barcode);
    }

    // helpers //

    /** From the events list through the card and the access code of the hack day to the ticket login. */
    private static void openTicketLogin(MainActivity main) {
        // Starts from the events list of the multi-event app.
        tapRow(main.findViewById(R.id.list), "Lakeside Hack Day");
        final EventCardFragment card = content(main, EventCardFragment.class);
        // The check-in button only gets its listener once the card is ready, and a click before
        // that would do nothing.
        waitUntil("the check-in button", () -> card.mCheckInButton.hasOnClickListeners());
        click(card.mCheckInButton);
        // The access code is set on the field directly instead of through the type helper.
        content(main, EventPasswordFragment.class).accessCode.setText("HACK25");
        click(main, R.id.check_in);
        // Every caller continues from the ticket login shown here.
        content(main, EventbriteLoginFragment.class);
    }

    /** Picks the badge offered after the ticket is verified; the checked-in event opens. */
    private static void checkInWithBadge(MainActivity main, String badge) {
        // The badge row is found by its text in the badge list's own list view.
        tapRow(content(main, BadgesListFragment.class).list, badge);
        // The event opens as a newly started activity, so the wait is on the shadow's record of
        // started activities, not on the current content.
        waitUntil("the event opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        // Every test in this class checks in to this same event id.
        assertEquals("ev-hackday", event.getStringExtra(BaseAppActivity.EVENT_ID));
    }
}
