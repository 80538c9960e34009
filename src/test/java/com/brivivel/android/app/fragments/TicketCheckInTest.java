package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.fragments.EventsTest.alertMessage;
import static com.brivivel.android.app.fragments.EventsTest.appId;
import static com.brivivel.android.app.fragments.EventsTest.clickRow;
import static com.brivivel.android.app.fragments.EventsTest.content;
import static com.brivivel.android.app.fragments.EventsTest.current;
import static com.brivivel.android.app.fragments.EventsTest.idle;
import static com.brivivel.android.app.fragments.EventsTest.logIn;
import static com.brivivel.android.app.fragments.EventsTest.rowTexts;
import static com.brivivel.android.app.fragments.EventsTest.startEventsServer;
import static com.brivivel.android.app.fragments.EventsTest.startFromLauncher;
import static com.brivivel.android.app.fragments.EventsTest.startMultiEventApp;
import static com.brivivel.android.app.fragments.EventsTest.stopEventsServer;
import static com.brivivel.android.app.fragments.EventsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brivivel.android.app.R;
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
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Check-in with an Eventbrite ticket: by order number and e-mail, by a scanned barcode or an
 * order typed on the scanner screen, from the card of a protected event of a multi-event app, and
 * at the start of an app whose config requires it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class TicketCheckInTest {

    private StandInServer mServer;

    @After
    public void stopServer() {
        stopEventsServer(mServer);
    }

    @Test
    public void aTicketOrderChecksInWithABadge() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        final EventbriteLoginFragment login = openTicketLogin(main);

        enter(login, R.id.email_edit_text, "grace@example.org");
        enter(login, R.id.order_id_edit_text, "3000001");
        login.getView().findViewById(R.id.login_button).performClick();

        // back on the card, she picks the badge to check in with
        checkInWithBadge(main, "Grace Hopper");
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
        waitUntil(() -> rowTexts(main.findViewById(R.id.menu_list_view)).contains("Lakeside Hack Day"));
    }

    @Test
    public void aScannedBarcodeChecksIn() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main).getView().findViewById(R.id.scan_button).performClick();
        final BarcodeScannerFragment scanner = content(main, BarcodeScannerFragment.class);

        // the camera reads a ticket that is not sold for this event
        scanner.handleResult(new Result("1000001001", null, null, BarcodeFormat.CODE_128));
        waitUntil(() -> "Ticket not found".equals(alertMessage()));
        assertTrue(current(main) instanceof BarcodeScannerFragment);

        scanner.handleResult(new Result("3000001001", null, null, BarcodeFormat.CODE_128));
        checkInWithBadge(main, "Grace Hopper");
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
    }

    @Test
    public void theOrderCanBeTypedOnTheScannerScreen() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        openTicketLogin(main).getView().findViewById(R.id.scan_button).performClick();
        content(main, BarcodeScannerFragment.class).getView().findViewById(R.id.enter_order_button).performClick();
        idle();
        final EventbriteOrderFragment order = content(main, EventbriteOrderFragment.class);

        enter(order, R.id.email_edit_text, "grace@example.org");
        enter(order, R.id.order_id_edit_text, "3000001");
        order.getView().findViewById(R.id.ok_button).performClick();
        checkInWithBadge(main, "Grace Hopper");
        assertTrue(mServer.log().contains("POST /v4/rpc eventbrite.checkin 200"));
    }

    @Test
    public void anUnknownOrderOrAnotherEmailIsRefused() throws Exception {
        mServer = startEventsServer(false, config -> { });
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        final EventbriteLoginFragment login = openTicketLogin(main);

        enter(login, R.id.email_edit_text, "grace@example.org");
        enter(login, R.id.order_id_edit_text, "3000002");
        login.getView().findViewById(R.id.login_button).performClick();
        waitUntil(() -> "Order not found".equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        // an order of another event is not found either
        enter(login, R.id.order_id_edit_text, "1000002");
        login.getView().findViewById(R.id.login_button).performClick();
        waitUntil(() -> "Order not found".equals(alertMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        enter(login, R.id.email_edit_text, "ada@example.org");
        enter(login, R.id.order_id_edit_text, "3000001");
        login.getView().findViewById(R.id.login_button).performClick();
        waitUntil(() -> "The email does not match this order".equals(alertMessage()));
        assertTrue(current(main) instanceof EventbriteLoginFragment);
    }

    @Test
    public void anAppWhoseConfigRequiresATicketStartsAtTheTicketLogin() throws Exception {
        mServer = startEventsServer(true, config -> config.with("ticketing").put("settingsRequireLogin", true));
        final BaseActivity modal = startFromLauncher();
        assertTrue(modal instanceof ModalEventActivity);
        final EventbriteLoginFragment login = content(modal, EventbriteLoginFragment.class);

        enter(login, R.id.email_edit_text, "ada@example.org");
        enter(login, R.id.order_id_edit_text, "1000001");
        login.getView().findViewById(R.id.login_button).performClick();

        // the verified ticket is kept for the check-in, and the app opens
        waitUntil(() -> shadowOf(modal).peekNextStartedActivity() != null);
        final Intent next = shadowOf(modal).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(appId(), next.getStringExtra(BaseAppActivity.APP_ID));
        assertTrue(modal.isFinishing());
        final EventbriteAttendee ticket = EventbriteAttendee.readFromPrefs(RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_" + appId(), Context.MODE_PRIVATE), new ObjectMapper());
        assertEquals("Ada Lovelace", ticket.name);
        assertEquals("1000001", ticket.orderId);
        assertEquals("1000001001", ticket.barcode);
    }

    // helpers //

    /** From the events list through the card and the access code of the hack day. */
    private static EventbriteLoginFragment openTicketLogin(MainActivity main) throws InterruptedException {
        clickRow(main.findViewById(R.id.list), "Lakeside Hack Day");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> card.mCheckInButton.hasOnClickListeners());
        card.mCheckInButton.performClick();
        idle();
        final EventPasswordFragment password = content(main, EventPasswordFragment.class);
        password.accessCode.setText("HACK25");
        password.getView().findViewById(R.id.check_in).performClick();
        idle();
        return content(main, EventbriteLoginFragment.class);
    }

    /** Picks the badge offered after the ticket is verified; the checked-in event opens. */
    private static void checkInWithBadge(MainActivity main, String badge) throws InterruptedException {
        final BadgesListFragment badges = content(main, BadgesListFragment.class);
        waitUntil(() -> rowTexts(badges.list).contains(badge));
        clickRow(badges.list, badge);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("ev-hackday", event.getStringExtra(BaseAppActivity.EVENT_ID));
    }

    private static void enter(android.support.v4.app.Fragment screen, int id, String text) {
        ((TextView) screen.getView().findViewById(id)).setText(text);
    }
}
