/*
 * Drives the events list, its search and the event code screen of the multi-event app under
 * Robolectric, against a StandInServer started anew for each test. Each test starts MainActivity
 * through the Screens helpers, acts on views by id or by row text, and polls with waitUntil until
 * asynchronous loads reach the UI before it asserts. Setup swaps the JVM's default time zone and
 * teardown puts it back, so the dates in the rows come out the same on any machine. Search checks
 * go through assertFound, which sets a query and waits for an exact list of rows.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.rows;
import static com.brivivel.android.app.Screens.startEventsServer;
import static com.brivivel.android.app.Screens.startMultiEventApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * The events list of a multi-event social app, its search, and the event code screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class EventsTest {

    /**
     * A new server per test, so a change one test makes, such as a check-out, does not reach the
     * next.
     */
    private StandInServer mServer;
    /**
     * The default zone found at setup; TimeZone.setDefault is process-wide, so without restoring
     * it the fixed zone would leak into later test classes.
     */
    private TimeZone mTimeZone;

    @Before
    public void startServer() throws IOException {
        // the dates shown are those of the events' place
        mTimeZone = TimeZone.getDefault();
        // Rows carry dates such as "Sep 23 – 24, 2025"; a fixed zone keeps a time near midnight
        // from moving a date by a day.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        // The false flag and the empty lambda go to startEventsServer as they stand; the lambda
        // changes nothing in the config it is given.
        mServer = startEventsServer(false, config -> { });
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods even when the test failed, so the server is stopped and the
        // zone restored in every case.
        mServer.stop();
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void theEventsListShowsTheCardsAndOpensOne() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);

        // the hidden crew briefing is left out; the others are grouped by their month
        assertEquals(Arrays.asList("September 2025", "Lakeside Mobile Summit 2025 | Sep 23 – 24, 2025 | Lakeside Conference Centre",
                "Lakeside Design Workshop | Sep 25, 2025 | Boathouse", "Lakeside Hack Day | Sep 26, 2025 | Dock 5",
                "Lakeside Alumni Meetup | Sep 27, 2025"), rows(list));

        // The card is filled only after its event data arrives, so the venue is polled first; the
        // address, about and title checks below rely on the card being complete by then.
        tapRow(list, "Lakeside Design Workshop");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> "Boathouse".contentEquals(card.venue.getText()));
        assertEquals("Oeverweg 3, Amsterdam", card.location.getText().toString());
        assertEquals("A hands-on afternoon on design systems.", card.description.getText().toString());
        // The action bar shows a fixed title for the card screen, not the event's name.
        assertEquals("About Event", main.getActionBar().getTitle());
    }

    @Test
    public void searchMatchesNameVenueAddressAndAbout() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);
        // The SearchView is the action view of a menu item, reached through Robolectric's shadow
        // of the activity's options menu.
        final SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();

        // An upper-case query still finds "Boathouse", so matching ignores case; the month header
        // stays above the rows that match.
        assertFound(search, list, "BOATHOUSE", "September 2025", "Lakeside Design Workshop | Sep 25, 2025 | Boathouse");
        // This row shows no address, so it can only be found through the address text it holds.
        assertFound(search, list, "oeverweg 9", "September 2025", "Lakeside Hack Day | Sep 26, 2025 | Dock 5");
        assertFound(search, list, "design systems", "September 2025", "Lakeside Design Workshop | Sep 25, 2025 | Boathouse");
        // the meetup's card has no venue, address or about: it is found by its name only
        assertFound(search, list, "alumni", "September 2025", "Lakeside Alumni Meetup | Sep 27, 2025");

        // hidden events are not found by search either
        assertFound(search, list, "crew");
        // With no rows left, the no-events container is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_events_container).getVisibility());

        // an empty query shows every event again, and the note is gone
        search.setQuery("", false);
        // Five rows are one month header plus the four events that are not hidden.
        waitUntil("every event", () -> rows(list).size() == 5);
        assertEquals(View.GONE, main.findViewById(R.id.no_events_container).getVisibility());
    }

    @Test
    public void theEventCodeFindsAHiddenEvent() throws Exception {
        final MainActivity main = startMultiEventApp();

        // the menu offers the code while a hidden event is not attended
        tapRow(main.findViewById(R.id.menu_list_view), "Event Code");
        // content waits until the main content is a fragment of the given class.
        content(main, EventCodeFragment.class);

        type(main, R.id.enter_code, "CREW25");
        click(main, R.id.find_event_button);
        final EventCardFragment card = content(main, EventCardFragment.class);
        // The venue of the hidden event, which the list never showed, proves that the code opened
        // it.
        waitUntil(() -> "Harbour Office".contentEquals(card.venue.getText()));

        // back goes to the events list
        main.onBackPressed();
        // idle runs the pending main-looper tasks so the back navigation's fragment change is done
        // before the content is checked.
        idle();
        assertTrue(content(main) instanceof EventsListFragment);
    }

    @Test
    public void aWrongOrMissingEventCodeIsRefused() throws Exception {
        final MainActivity main = startMultiEventApp();
        // switchContent opens the code screen directly, without going through the menu.
        main.switchContent(EventCodeFragment.newInstance());
        content(main, EventCodeFragment.class);

        // The field is still empty here.
        click(main, R.id.find_event_button);
        // alertMessage reads the message of the latest alert dialog.
        assertEquals("Please enter code", alertMessage());

        // codes are matched exactly
        type(main, R.id.enter_code, "crew25");
        click(main, R.id.find_event_button);
        // A lower-case form of a valid code gets the same refusal as an unknown one, and the code
        // screen stays in place.
        assertEquals("Nothing found", alertMessage());
        assertTrue(content(main) instanceof EventCodeFragment);
    }

    @Test
    public void aWrongEventCodeIsRefusedOnceThoughTheEventsChangeLater() throws Exception {
        // Logged in before the app starts, so the menu lists attended events, each with a
        // check-out button.
        Screens.logIn("ada@example.org", "lovelace1815");
        final MainActivity main = startMultiEventApp();
        final ListView menu = main.findViewById(R.id.menu_list_view);
        tapRow(menu, "Event Code");
        content(main, EventCodeFragment.class);
        type(main, R.id.enter_code, "crew25");
        click(main, R.id.find_event_button);
        assertEquals("Nothing found", alertMessage());

        // a check-out from the menu brings the events anew, with no second answer to the code
        final String summit = "Lakeside Mobile Summit 2025";
        // The menu fills asynchronously; the summit row must exist before its index is looked up.
        waitUntil("the summit in the menu", () -> rows(menu).contains(summit));
        // rows gives only texts, so the row view is built from the adapter at the summit's index
        // to reach its check-out button.
        click(menu.getAdapter().getView(rows(menu).indexOf(summit), null, menu).findViewById(R.id.checkout_button));
        // The latest dialog at this point is the check-out confirmation.
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil("the check-out", () -> !rows(menu).contains(summit));
        // The same dialog is still the latest, so reloading the events did not raise the code's
        // refusal again.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(content(main) instanceof EventCodeFragment);
    }

    /** Searches the events list for the query and waits until it shows exactly the rows. */
    private static void assertFound(SearchView search, ListView list, String query, String... expected) {
        // false only sets the text without submitting; the list filters as the query text changes.
        search.setQuery(query, false);
        // List equality checks order and count, so any extra or missing row makes the wait time
        // out.
        waitUntil("the rows " + Arrays.asList(expected), () -> rows(list).equals(Arrays.asList(expected)));
    }
}
