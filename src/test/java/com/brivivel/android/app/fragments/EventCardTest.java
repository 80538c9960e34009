/*
 * Robolectric tests of the event card in a multi-event app, run against a server started by
 * startEventsServer before each test and stopped after it. A test may log in before
 * startMultiEventApp. It then taps an event row to open EventCardFragment and waits for
 * mCheckInButton's text or listener before clicking it. What follows is checked through the next
 * fragment, started intents, dialogs and the server log. The last test drives the card's
 * HeaderView directly with EventCard values parsed from JSON.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.appId;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.logIn;
import static com.brivivel.android.app.Screens.rows;
import static com.brivivel.android.app.Screens.startEventsServer;
import static com.brivivel.android.app.Screens.startMultiEventApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.widget.HeaderView;
import com.fasterxml.jackson.databind.ObjectMapper;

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
        // The empty lambda leaves the seeded config unchanged.
        mServer = startEventsServer(false, config -> { });
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void checkOutFromTheMenuAndBackInWithABadge() throws Exception {
        // Logging in before the app starts lets it open already logged in as Ada.
        logIn("ada@example.org", "lovelace1815");
        final MainActivity main = startMultiEventApp();

        // the menu lists the events she is checked in to, each with a check-out button
        final ListView menu = main.findViewById(R.id.menu_list_view);
        // Each menu row of a checked-in event has its own check-out button, reached by building
        // that row's view.
        tapInRow(menu, "Lakeside Mobile Summit 2025", R.id.checkout_button);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to check-out of Lakeside Mobile Summit 2025?",
                shadowOf(confirm).getMessage().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The event leaves the menu once the check-out is done; the log line then confirms it
        // reached the server.
        waitUntil("the check-out", () -> !rows(menu).contains("Lakeside Mobile Summit 2025"));
        assertTrue(mServer.log().contains("POST /v4/rpc event.checkout 200"));

        // checked out, the card offers to check in again, with one of her badges
        tapRow(main.findViewById(R.id.list), "Lakeside Mobile Summit 2025");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil("the check-in button", () -> "Check In".contentEquals(card.mCheckInButton.getText()));
        click(card.mCheckInButton);
        // Choosing a badge from the list that the check-in button opened performs the check-in.
        tapRow(content(main, BadgesListFragment.class).list, "Ada Lovelace");

        // checked in, the event opens and the menu lists it again
        waitUntil("the event opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("s_brivivel-demo", event.getStringExtra(BaseAppActivity.EVENT_ID));
        assertTrue(mServer.log().contains("POST /v4/rpc event.checkin 200"));
        waitUntil("the event in the menu", () -> rows(menu).contains("Lakeside Mobile Summit 2025"));
    }

    @Test
    public void aProtectedEventAsksForItsAccessCode() throws Exception {
        logIn("grace@example.org", "cobol1959");
        final MainActivity main = startMultiEventApp();
        tapRow(main.findViewById(R.id.list), "Lakeside Hack Day");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil("the check-in button", () -> card.mCheckInButton.hasOnClickListeners());
        click(card.mCheckInButton);
        final EventPasswordFragment password = content(main, EventPasswordFragment.class);

        // A wrong code first: the alert appears and the password screen stays; the right code is
        // tried next on the same screen.
        password.accessCode.setText("HACK24");
        click(main, R.id.check_in);
        assertEquals("Not correct", alertMessage());
        assertTrue(content(main) instanceof EventPasswordFragment);

        // the right code leads on to the ticket check-in, and back returns to the card
        password.accessCode.setText("HACK25");
        click(main, R.id.check_in);
        content(main, EventbriteLoginFragment.class);
        // Back from the ticket check-in screen returns to the card, not to the password screen.
        main.onBackPressed();
        idle();
        assertTrue(content(main) instanceof EventCardFragment);
    }

    @Test
    public void withoutLoginTheCardAsksForItAndAClosedCheckInIsShown() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);

        tapRow(list, "Lakeside Design Workshop");
        final EventCardFragment workshop = content(main, EventCardFragment.class);
        waitUntil("the closed check-in", () -> "Check in is now closed".contentEquals(workshop.mCheckInButton.getText()));
        click(workshop.mCheckInButton);
        // The closed event's button still takes a click, which shows this alert rather than
        // starting a check-in.
        assertEquals("This event is now closed and\nno longer accepting check ins.", alertMessage());

        main.onBackPressed();
        idle();
        tapRow(list, "Lakeside Mobile Summit 2025");
        final EventCardFragment summit = content(main, EventCardFragment.class);
        // summit != workshop makes sure this is the newly opened card and not the closed
        // workshop's card still showing.
        waitUntil("the check-in button", () -> summit != workshop && summit.mCheckInButton.hasOnClickListeners());
        assertEquals("Check In", summit.mCheckInButton.getText().toString());
        click(summit.mCheckInButton);
        // Without a login, checking in leads to the first sign-up step.
        content(main, SignupStep1Fragment.class);
    }

    @Test
    public void anAttendeeOpensTheEvent() throws Exception {
        logIn("alan@example.org", "enigma1912");
        final MainActivity main = startMultiEventApp();
        tapRow(main.findViewById(R.id.list), "Lakeside Mobile Summit 2025");
        final EventCardFragment card = content(main, EventCardFragment.class);
        // An attendee of the event sees "Open event", and the click starts MainActivity with the
        // app and event ids as extras.
        waitUntil("the open button", () -> "Open event".contentEquals(card.mCheckInButton.getText()));

        click(card.mCheckInButton);
        final Intent event = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(appId(), event.getStringExtra(BaseAppActivity.APP_ID));
        assertEquals("s_brivivel-demo", event.getStringExtra(BaseAppActivity.EVENT_ID));
    }

    @Test
    public void anIconLoadedAfterTheCardTurnedToTextLeavesTheHeader() throws Exception {
        final MainActivity main = startMultiEventApp();
        tapRow(main.findViewById(R.id.list), "Lakeside Design Workshop");
        final EventCardFragment screen = content(main, EventCardFragment.class);
        waitUntil("the card", () -> "Check in is now closed".contentEquals(screen.mCheckInButton.getText()));
        final HeaderView header = screen.mHeaderView;
        // Each pair is a header kind and a drawable resource id as text; the id builds an
        // android.resource Uri, so the icon loads from the app itself.
        final String[][] kindsAndIcons = {{"icon-icon", "" + R.drawable.ic_launcher}, {"icon-color", "" + R.drawable.placeholder_event}};
        for (String[] kindAndIcon : kindsAndIcons) {
            // the card with an icon, then again as text before the icon has come
            final EventCard card = new ObjectMapper().readValue("{\"name\": \"Lakeside Design Workshop\", "
                    + "\"startDate\": 1758960000000, \"endDate\": 1758970800000, \"header\": \"" + kindAndIcon[0] + "\", "
                    + "\"icon\": {\"origin\": {\"cropUrl\": \"android.resource://" + main.getPackageName() + "/"
                    + kindAndIcon[1] + "\"}}}", EventCard.class);
            header.setEventCard(card, Color.BLUE);
            final ImageView icon = header.findViewById(R.id.banner_image_view);
            // the load starts once the icon is laid out
            waitUntil("the icon laid out", () -> icon.getWidth() > 0);
            card.header = "text";
            header.setEventCard(card, Color.BLUE);
            // Waits until Picasso has set its drawable, i.e. the load finished after the switch;
            // the header must still be in TEXT_ONLY mode.
            waitUntil("the icon", () -> icon.getDrawable() != null
                    && "PicassoDrawable".equals(icon.getDrawable().getClass().getSimpleName()));
            idle();
            assertEquals(HeaderView.Mode.TEXT_ONLY, header.getMode());
        }
    }

    /** Taps the view with the id in the row of the list that shows just the text, once there is one. */
    private static void tapInRow(ListView list, String text, int id) {
        // Waits for the row, then builds the view at that row's index and clicks the child with
        // the id; this relies on rows() listing rows in adapter order.
        waitUntil("the row " + text, () -> rows(list).contains(text));
        click(list.getAdapter().getView(rows(list).indexOf(text), null, list).findViewById(id));
    }
}
