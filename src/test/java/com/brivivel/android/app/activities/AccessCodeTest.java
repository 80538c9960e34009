/*
 * Drives SplashActivity under Robolectric with metadata that asks for an access code: each test
 * first calls protectWith, which puts that metadata in TestApplication.appInfo, then starts the
 * splash and finds the dialog it shows as the latest AlertDialog. The tests fill the dialog's
 * fields and press its buttons through enter and click. They then read the outcome from the
 * activity's next started intent and from isFinishing: MainActivity after a right code, a toast
 * and a fresh dialog after a wrong one, a chooser after Help. A server is started before each test
 * and stopped after it.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.model.AppInfo;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * The access code the metadata's settings ask for on the splash screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AccessCodeTest {

    /**
     * Set up before each test and stopped after it.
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
    public void theRightCodeOpensTheAppAndIsRememberedForTheNextStart() {
        // Without an e-mail no username is set, so the dialog holds only the code field.
        protectWith(null);

        ActivityController<SplashActivity> splash = startSplash();
        AlertDialog dialog = accessCodeDialog();
        // The title is the app's login string, which marks this as the access code dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login), shadowOf(dialog).getTitle());
        enter(dialog, null, "lake2025");

        // A right code both starts MainActivity and finishes the splash.
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.get().isFinishing());

        // the next start goes on without asking
        ActivityController<SplashActivity> next = startSplash();
        // The latest dialog is still the first launch's, so the second splash showed none; the
        // accepted code is kept across launches.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextActivity(next));
    }

    @Test
    public void aWrongCodeShowsTheToastAndAsksAgain() {
        protectWith(null);

        ActivityController<SplashActivity> splash = startSplash();
        AlertDialog first = accessCodeDialog();
        // "lake2024" differs from the stored "lake2025" in one character and is refused.
        enter(first, null, "lake2024");

        waitForToast("Wrong password");
        AlertDialog again = accessCodeDialog();
        // A wrong code brings a new dialog instance rather than the first one shown again.
        assertNotSame(first, again);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(splash.get().isFinishing());

        // nor is the app id with "demo" after it a code
        enter(again, null, appId() + "demo");
        // Each further wrong entry replaces the dialog again.
        assertNotSame(again, accessCodeDialog());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void withAnEmailTheUsernameIsAskedAndAWrongOneRefused() {
        protectWith("help@lakeside.example.org");

        ActivityController<SplashActivity> splash = startSplash();
        AlertDialog first = accessCodeDialog();
        // Two children: the username field at index 0 and the code field last.
        assertEquals(2, fields(first).getChildCount());
        // The right code with the wrong username is refused as a whole, hence the toast naming
        // both.
        enter(first, "guest", "lake2025");

        waitForToast("Wrong username or password");
        AlertDialog again = accessCodeDialog();
        assertNotSame(first, again);
        // "visitor" is the username protectWith sets whenever an e-mail is given.
        enter(again, "visitor", "lake2025");
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
    }

    @Test
    public void helpPreparesTheEmailAndCancelCloses() {
        protectWith("help@lakeside.example.org");

        ActivityController<SplashActivity> splash = startSplash();
        AlertDialog dialog = accessCodeDialog();
        // The neutral button is Help.
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));

        Intent chooser = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"help@lakeside.example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the metadata's app name followed by " app login".
        assertEquals("Lakeside Mobile Summit 2025 app login", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Lakeside Mobile Summit 2025 app"));

        // back from the e-mail app the splash asks again; Cancel closes it
        splash.pause().resume();
        // Waits the same 3 seconds startSplash does before looking for the dialog shown on resume.
        idleFor(Duration.ofSeconds(3));
        AlertDialog again = accessCodeDialog();
        assertNotSame(dialog, again);
        click(again.getButton(DialogInterface.BUTTON_NEGATIVE));

        assertTrue(splash.get().isFinishing());
        // getNextStartedActivity removes the intent it returns, so once the chooser is taken, null
        // means Cancel started nothing.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    // helpers //

    /** The shipped app's metadata with an access code, and a username when an e-mail is given. */
    private static void protectWith(String email) {
        // Not social, single: the same kind of app every test here uses.
        AppInfo info = TestApplication.appInfo(false, true);
        info.settings = new AppInfo.Settings();
        info.settings.passwordProtection = true;
        info.settings.password = "lake2025";
        info.settings.username = email != null ? "visitor" : null;
        info.settings.email = email;
        // TestApplication's MetadataModule writes this object into AppMetadataHelper in place of
        // the shipped metadata.
        TestApplication.appInfo = info;
    }

    /** The launcher, its splash time run. */
    private static ActivityController<SplashActivity> startSplash() {
        // setup() runs the activity through create, start and resume; the idle that follows gives
        // the splash its 3 seconds.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(Duration.ofSeconds(3));
        return splash;
    }

    private static AlertDialog accessCodeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails with a message when no dialog was created or the latest one is dismissed.
        assertTrue("no access code dialog", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static ViewGroup fields(AlertDialog dialog) {
        // The dialog's custom view; its children are the input fields.
        return (ViewGroup) shadowOf(dialog).getView();
    }

    /** Types into the dialog's fields (the username first, when it has one) and presses OK. */
    private static void enter(AlertDialog dialog, String username, String code) {
        ViewGroup fields = fields(dialog);
        if (username != null) {
            ((EditText) fields.getChildAt(0)).setText(username);
        }
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText(code);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String nextActivity(ActivityController<SplashActivity> splash) {
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Null when nothing was started, else the class the explicit intent names; the intent is
        // consumed either way.
        return next == null ? null : next.getComponent().getClassName();
    }
}
