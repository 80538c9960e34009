/*
 * Tests login by e-mail, its refusals, login through a social network, and logout in the one-event
 * social app against one StandInServer shared by the class. The server starts once in
 * @BeforeClass, so its log grows across tests; tests that read it note its size first and look
 * only at later entries through logFrom. Each test drives the UI through the Screens helpers and
 * checks both the screen and the profile the app holds, read with serverProfile. Logout tests
 * follow the activity as it finishes and starts a new MainActivity.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.logFrom;
import static com.brivivel.android.app.Screens.logInByEmail;
import static com.brivivel.android.app.Screens.openLogin;
import static com.brivivel.android.app.Screens.serverProfile;
import static com.brivivel.android.app.Screens.settle;
import static com.brivivel.android.app.Screens.socialNetwork;
import static com.brivivel.android.app.Screens.startSocialApp;
import static com.brivivel.android.app.Screens.text;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.profile.Profile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Login by e-mail and by a social network, and logout, in the social one-event app against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LoginTest {

    /**
     * Static because it is shared by every test of the class; whatever a test leaves on it stays
     * there for the next ones.
     */
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandInServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void aGuestLogsInWithEmailAndPassword() throws Exception {
        // The true flag goes to startSocialApp as it stands; the visible sign-up panel shows that
        // the app starts as a guest.
        final MainActivity main = startSocialApp(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.create_account_panel).getVisibility());

        openLogin(main);
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "lovelace1815");
        click(main, R.id.signin_button);

        // back on the timeline, the left menu shows her badge instead of the sign-up panel
        content(main, TimeLineFragment.class);
        // The badge fills in after the login answer arrives; name and container visibility are
        // polled together so neither is read half-way.
        waitUntil("the badge in the left menu", () -> "Ada Lovelace".equals(text(main, R.id.badge_name_text_view))
                && main.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.create_account_panel).getVisibility());
        // The app now holds the known account's profile, with the id the server gave it.
        assertEquals("p-ada", serverProfile(main).id);
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "babbage");
        click(main, R.id.signin_button);

        // The refusal shows as an alert and the login screen stays.
        assertEquals("Wrong email or password", alertMessage());
        assertTrue(content(main) instanceof LoginFragment);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnythingIsSent() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        // Log size before any tap, so only requests made from here on are inspected.
        final int logStart = sServer.log().size();
        final EditText email = main.findViewById(R.id.email_edit_text);
        final EditText password = main.findViewById(R.id.password_edit_text);

        // the e-mail is checked first, then the password
        type(main, R.id.password_edit_text, "lovelace1815");
        // With the e-mail empty, its field gets the error and the focus, and the password is not
        // checked yet.
        click(main, R.id.signin_button);
        assertEquals("Please enter your email here", String.valueOf(email.getError()));
        assertTrue(email.hasFocus());

        type(main, R.id.email_edit_text, "ada@example.org");
        // Clears the password to reach the second check.
        type(main, R.id.password_edit_text, "");
        click(main, R.id.signin_button);
        assertEquals("Please enter your password here", String.valueOf(password.getError()));
        assertTrue(password.hasFocus());

        // settle waits for the server to go quiet, so any request the taps set off would already
        // be in the log.
        settle(sServer);
        // The entries are joined so one substring search finds the RPC name in any of them.
        assertFalse(String.join("\n", logFrom(sServer, logStart)).contains("device.loginIntoProfile"));
        assertTrue(content(main) instanceof LoginFragment);
    }

    @Test
    public void aSocialNetworkLoginMakesAProfileAndOpensItsBadgeSetup() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        click(main, R.id.twitter_image_button);

        // a network account the server does not know gets a new profile, whose badge is set up next
        waitUntil("the badge set-up", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.twitter_switch) != null
                && main.findViewById(R.id.twitter_switch).isActivated());
        final Profile profile = serverProfile(main);
        // Unlike the known account's "p-ada", the id has the "p-0" prefix, showing a profile was
        // made; the id is the failure message.
        assertTrue(profile.id, profile.id.startsWith("p-0"));
        assertTrue(socialNetwork(main, SocialNetwork.TWITTER_ID).isConnected());
        // Exactly one network is linked to the new profile, and its settings carry that network's
        // metadata.
        assertEquals(1, profile.social.size());
        assertNotNull(profile.social.get("twitter"));
        assertTrue(profile.settings.containsKey("twitter_metadata"));
    }

    @Test
    public void logoutFromTheSettingsLeavesAGuest() throws Exception {
        // logInByEmail starts the app and logs in, so the test begins from a logged-in state.
        final MainActivity main = logInByEmail("grace@example.org", "cobol1959");
        final int logStart = sServer.log().size();
        click(main, R.id.profile_settings_image_view);
        // The settings screen is ready once its logout view exists.
        waitUntil("the settings", () -> main.findViewById(R.id.logout) != null);
        // Lets requests set off by opening the settings finish before logout, so they do not mix
        // with it.
        settle(sServer);
        click(main, R.id.logout);

        // the app starts over on its main screen, as a guest
        waitUntil("the restart", main::isFinishing);
        final Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Screens.start launches the intent the old activity started, giving the restarted main
        // screen.
        final MainActivity again = (MainActivity) Screens.start(restart);
        content(again, TimeLineFragment.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.profile_container).getVisibility());
        // The log holds entries as "method path rpc status"; this one shows the logout RPC reached
        // the server and succeeded.
        assertTrue(logFrom(sServer, logStart).contains("POST /v4/rpc device.logout 200"));
        // The restarted app holds no profile.
        assertNull(serverProfile(again));
    }

    @Test
    public void logoutAlsoEndsTheSocialNetworkSession() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        click(main, R.id.facebook_image_button);
        // Facebook login, like Twitter's above, leads to the badge settings, which contain the
        // logout view.
        waitUntil("the badge set-up", () -> main.findViewById(R.id.logout) != null);
        assertTrue(socialNetwork(main, SocialNetwork.FACEBOOK_ID).isConnected());

        click(main, R.id.logout);
        waitUntil("the restart", main::isFinishing);
        // The network is read from the finishing activity; its session must be closed by the
        // logout.
        assertFalse(socialNetwork(main, SocialNetwork.FACEBOOK_ID).isConnected());
    }
}
