package com.brivivel.android.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * "Powered by Brivivel" from the left menu, and the demo request it leads to, sent to the hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class RequestADemoTest {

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
    public void poweredByLeadsToADemoRequestTheHubKeeps() throws Exception {
        MainActivity main = openRequestADemo();

        type(main, "Ada Lovelace", "ada@example.org", "+31 20 555 0100");
        submit(main);
        StartKindsTest.waitUntil(() -> main.findViewById(R.id.success_container).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, main.findViewById(R.id.form_container).getVisibility());
        assertTrue(mServer.log().contains(DEMO_REQUEST_SENT));
    }

    @Test
    public void nameAndEmailAreAskedForBeforeAnythingIsSent() throws Exception {
        MainActivity main = openRequestADemo();
        int logStart = mServer.log().size();

        submit(main);
        assertEquals("Please enter your name.", alertMessage());
        type(main, "Ada Lovelace", "", "");
        submit(main);
        assertEquals("Please enter email.", alertMessage());

        assertEquals(View.VISIBLE, main.findViewById(R.id.form_container).getVisibility());
        assertEquals(Collections.emptyList(), sent(logStart));
    }

    @Test
    public void aRefusedRequestShowsErrorAndGivesTheFormBack() throws Exception {
        MainActivity main = openRequestADemo();
        int logStart = mServer.log().size();

        type(main, "Ada Lovelace", "ada at example.org", "");
        submit(main);
        StartKindsTest.waitUntil(() -> main.findViewById(R.id.form_container).getVisibility() == View.VISIBLE);

        assertEquals(List.of("POST /v4/hub hub.requestDemo 400"), sent(logStart));
        assertEquals("Error", alertMessage());
        assertEquals(View.GONE, main.findViewById(R.id.success_container).getVisibility());
        assertEquals("ada at example.org", ((TextView) main.findViewById(R.id.email_edit_text)).getText().toString());

        // "I'm an attendee, go back"
        main.findViewById(R.id.attendee_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof PoweredByBrivivelFragment);
    }

    // helpers //

    /** Launcher, left menu, "Powered by Brivivel", its "Request a demo" button. */
    private static MainActivity openRequestADemo() {
        MainActivity main = SplashActivityTest.startApp();
        LeftMenuTest.openLeftMenu(main);
        main.findViewById(R.id.powered_by_brivivel_container).performClick();
        LeftMenuTest.settleDrawer(main);
        assertTrue(content(main) instanceof PoweredByBrivivelFragment);
        assertEquals("Powered by Brivivel", main.getActionBar().getTitle());

        main.findViewById(R.id.request_a_demo_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof RequestADemoFragment);
        return main;
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks are let through again once the main looper runs. */
    private static void submit(MainActivity main) {
        main.findViewById(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(MainActivity main, String name, String email, String phone) {
        ((TextView) main.findViewById(R.id.name_edit_text)).setText(name);
        ((TextView) main.findViewById(R.id.email_edit_text)).setText(email);
        ((TextView) main.findViewById(R.id.phone_edit_text)).setText(phone);
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert", alert != null && alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        alert.dismiss();
        return message;
    }

    /** The demo requests that reached the hub since the log's given line. */
    private List<String> sent(int logStart) {
        List<String> log = new ArrayList<>(mServer.log().subList(logStart, mServer.log().size()));
        log.removeIf(line -> !line.contains("hub.requestDemo"));
        return log;
    }
}
