/*
 * Goes from the left menu's Powered by Brivivel entry to the demo request form, fills it in,
 * submits it, and checks the result on screen and in the server's request log. That log is a list
 * of lines such as "POST /v4/hub hub.requestDemo 200". Tests note its size before submitting, so
 * sent only sees the requests made after that point. Three cases are covered: a request that is
 * accepted, a form stopped before sending, and a request the server refuses.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * "Powered by Brivivel" from the left menu, and the demo request it leads to, sent to the hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RequestADemoTest {

    /**
     * The log line of a demo request the hub accepted with 200.
     */
    private static final String DEMO_REQUEST_SENT = "POST /v4/hub hub.requestDemo 200";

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
    public void poweredByLeadsToADemoRequestTheHubKeeps() {
        MainActivity main = openRequestADemo();

        fill(main, "Ada Lovelace", "ada@example.org", "+31 20 555 0100");
        click(main, R.id.submit_button);
        // On success the form is replaced by the thanks panel.
        waitUntil("the thanks", () -> main.findViewById(R.id.success_container).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, main.findViewById(R.id.form_container).getVisibility());
        assertTrue(mServer.log().contains(DEMO_REQUEST_SENT));
    }

    @Test
    public void nameAndEmailAreAskedForBeforeAnythingIsSent() {
        MainActivity main = openRequestADemo();
        // The log size before any submit; lines added after this point are the ones this test
        // caused.
        int logStart = mServer.log().size();

        click(main, R.id.submit_button);
        // The name is checked first: with every field empty, only the name message is shown.
        assertEquals("Please enter your name.", alertMessage());
        fill(main, "Ada Lovelace", "", "");
        click(main, R.id.submit_button);
        // With a name but no e-mail, the e-mail check fails next; an empty phone does not stop a
        // request, as the refused case below shows.
        assertEquals("Please enter email.", alertMessage());

        assertEquals(View.VISIBLE, main.findViewById(R.id.form_container).getVisibility());
        // Neither failed check sent anything to the hub.
        assertEquals(Collections.emptyList(), sent(logStart));
    }

    @Test
    public void aRefusedRequestShowsErrorAndGivesTheFormBack() {
        MainActivity main = openRequestADemo();
        int logStart = mServer.log().size();

        // The e-mail is malformed but not empty, so the app sends it and the hub answers 400.
        fill(main, "Ada Lovelace", "ada at example.org", "");
        click(main, R.id.submit_button);
        assertEquals("Error", alertMessage());

        assertEquals(List.of("POST /v4/hub hub.requestDemo 400"), sent(logStart));
        assertEquals(View.VISIBLE, main.findViewById(R.id.form_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.success_container).getVisibility());
        // The form keeps what was typed, so the user can correct the e-mail.
        assertEquals("ada at example.org", ((TextView) main.findViewById(R.id.email_edit_text)).getText().toString());

        // "I'm an attendee, go back"
        click(main, R.id.attendee_button);
        content(main, PoweredByBrivivelFragment.class);
    }

    // helpers //

    /** Launcher, left menu, "Powered by Brivivel", its "Request a demo" button. */
    private static MainActivity openRequestADemo() {
        MainActivity main = startApp();
        openLeftMenu(main);
        click(main, R.id.powered_by_brivivel_container);
        settleDrawer(main);
        content(main, PoweredByBrivivelFragment.class);
        assertEquals("Powered by Brivivel", main.getActionBar().getTitle());

        click(main, R.id.request_a_demo_button);
        content(main, RequestADemoFragment.class);
        return main;
    }

    /**
     * Types the three fields in order; a test passes an empty string for a field it leaves blank.
     */
    private static void fill(MainActivity main, String name, String email, String phone) {
        type(main, R.id.name_edit_text, name);
        type(main, R.id.email_edit_text, email);
        type(main, R.id.phone_edit_text, phone);
    }

    /** The demo requests that reached the hub since the log's given line. */
    private List<String> sent(int logStart) {
        // subList is a view of the log, so it is copied and removeIf never changes the list log()
        // returned; lines before logStart are dropped.
        List<String> log = new ArrayList<>(mServer.log().subList(logStart, mServer.log().size()));
        log.removeIf(line -> !line.contains("hub.requestDemo"));
        return log;
    }
}
