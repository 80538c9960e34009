/*
 * Drives the settings screen that a logged-in attendee opens from the badge in the left menu,
 * against one StandInServer shared by the whole class. Each test logs in through openSettings or
 * startSocialApp, acts on a control, then checks both the screen and the profile held on the
 * server, read through serverProfile. The server's log and state outlive each test. So tests note
 * the log size before acting and look only at later entries through logFrom, and settings or
 * accounts changed in one test stay changed for tests that run after it.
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
import static com.brivivel.android.app.Screens.waitForToast;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.profile.Profile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The settings of a logged-in attendee of the social one-event app (the badge of the event, the
 * connected accounts and the general settings on one screen) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SettingsTest {

    /**
     * Static and started once for the class, so profile changes that one test saves are still on
     * the server for later tests.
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
    public void privateMessagesAreSwitchedOnTheServer() throws Exception {
        // Alan has turned private messages off
        final MainActivity main = openSettings("alan@example.org", "enigma1912");
        final CompoundButton messages = privateMessagesSwitch(main);
        assertFalse(messages.isChecked());
        // The log is shared by every test in the class; only entries from here on count.
        final int logStart = sServer.log().size();

        messages.performClick();
        // Waits for the settings call to succeed before the profile is read.
        waitUntil("the setting saved", () -> logFrom(sServer, logStart).contains("POST /v4/rpc profile.settings 200"));
        // Checking the switch turns private messages on, which the server stores as
        // disable_messaging false.
        assertEquals("false", serverProfile(main).settings.get("disable_messaging"));
        // Once pending calls are done, the switch is still checked, so no late answer turned it
        // back.
        settle(sServer);
        assertTrue(messages.isChecked());
    }

    @Test
    public void termsAndPrivacyComeFromTheAppsAssets() throws Exception {
        final MainActivity main = openSettings("ada@example.org", "lovelace1815");

        click(main, R.id.terms_of_services);
        content(main, WebViewFragment.class);
        assertEquals("Terms of Service", main.getActionBar().getTitle());
        // The terms are handed to the WebView as HTML data, which must equal the asset's text.
        assertEquals(asset(main, "terms.html"), shownHtml(main));

        main.onBackPressed();
        // Back returns to the settings, which must show the privacy link again before it is
        // clicked.
        waitUntil("the settings", () -> content(main) instanceof EventBadgeSettings && main.findViewById(R.id.private_policy) != null);
        click(main, R.id.private_policy);
        content(main, WebViewFragment.class);
        assertEquals("Privacy Policy", main.getActionBar().getTitle());
        assertEquals(asset(main, "privacy_policy.html"), shownHtml(main));
    }

    @Test
    public void networksAreConnectedAndDisconnectedFromTheirRows() throws Exception {
        // Alan's profile has his Twitter account
        final MainActivity main = openSettings("alan@example.org", "enigma1912");
        // Connected accounts show as activated switches: Twitter is on once the profile has
        // loaded, Google+ is not.
        waitUntil("the connected accounts", () -> main.findViewById(R.id.twitter_switch).isActivated());
        assertFalse(main.findViewById(R.id.google_switch).isActivated());

        // Clicking an activated switch disconnects the account, after which the server's profile
        // has no Twitter entry.
        click(main, R.id.twitter_switch);
        waitUntil("Twitter disconnected", () -> !main.findViewById(R.id.twitter_switch).isActivated());
        waitForToast("Profile updated");
        assertNull(serverProfile(main).social.get("twitter"));

        // Google+ signs in first (the sign-in stand-in), then the account is connected
        click(main, R.id.google_switch);
        waitUntil("Google+ connected", () -> main.findViewById(R.id.google_switch).isActivated());
        final Profile profile = serverProfile(main);
        assertNotNull(profile.social.get("google"));
        // Connecting Google+ also stores its metadata among the settings and leaves the app's
        // Google+ network connected.
        assertTrue(profile.settings.containsKey("google_metadata"));
        assertTrue(socialNetwork(main, SocialNetwork.GOOGLE_PLUS_ID).isConnected());
    }

    @Test
    public void anEmailAccountIsConnectedToAProfileOfASocialNetwork() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        click(main, R.id.linkedin_image_button);
        // A LinkedIn login leads to the badge set-up with LinkedIn connected.
        waitUntil("the badge set-up", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.linkedin_switch) != null
                && main.findViewById(R.id.linkedin_switch).isActivated());
        // Kept to show that connecting the e-mail account keeps the same profile.
        final String profileId = serverProfile(main).id;
        final int logStart = sServer.log().size();

        // The e-mail switch opens the second sign-up step, used here to connect an e-mail account.
        click(main, R.id.email_switch);
        content(main, SignupStep2Fragment.class);
        type(main, R.id.email_edit_text, "emmy@example.org");
        type(main, R.id.password_edit_text, "noether1882");
        type(main, R.id.password_repeat_edit_text, "noether1882");
        click(main, R.id.sign_up_btn);

        waitUntil("the e-mail account connected", () -> logFrom(sServer, logStart).contains("POST /v4/rpc profile.connect 200"));
        final Profile profile = serverProfile(main);
        assertEquals(profileId, profile.id);
        assertEquals("emmy@example.org", profile.social.get("brivivel"));
        // No new profile is created, so the e-mail account is connected to the existing one.
        assertFalse(String.join("\n", logFrom(sServer, logStart)).contains("device.createProfile"));
    }

    @Test
    public void aBadgeIsNotSavedWithoutAName() throws Exception {
        final MainActivity main = openSettings("ada@example.org", "lovelace1815");
        // Waits for the badge to load the stored name before clearing it, so the empty name is
        // what gets submitted.
        waitUntil("her badge", () -> "Ada Lovelace".equals(text(main, R.id.name_edit_text)));
        final int logStart = sServer.log().size();

        type(main, R.id.name_edit_text, "");
        click(main, R.id.submit);
        // The empty name is refused with an alert, and no badge.save call reaches the server.
        assertEquals("Please enter your name", alertMessage());
        settle(sServer);
        assertFalse(String.join("\n", logFrom(sServer, logStart)).contains("badge.save"));
        assertTrue(content(main) instanceof EventBadgeSettings);
    }

    @Test
    public void aBadgeNameTypedAfterReadingTheTermsIsSaved() throws Exception {
        final MainActivity main = openSettings("grace@example.org", "cobol1959");
        // A visit to the terms and back must not lose the badge form; the name typed afterwards is
        // still saved.
        click(main, R.id.terms_of_services);
        content(main, WebViewFragment.class);
        main.onBackPressed();
        waitUntil("her badge", () -> content(main) instanceof EventBadgeSettings
                && "Grace Hopper".equals(text(main, R.id.name_edit_text)));
        settle(sServer);

        type(main, R.id.name_edit_text, "Grace B. Hopper");
        click(main, R.id.submit);
        // Saving the badge updates the name shown in the left menu.
        waitUntil("the new name in the menu", () -> "Grace B. Hopper".equals(text(main, R.id.badge_name_text_view)));
    }

    /** Logs in, then the settings icon by the badge in the left menu. */
    private static MainActivity openSettings(String email, String password) throws Exception {
        final MainActivity main = logInByEmail(email, password);
        click(main, R.id.profile_settings_image_view);
        // Waits until the settings show the private-messages row and the Twitter switch, which the
        // tests use next.
        waitUntil("the settings", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.private_messages_container) != null
                && main.findViewById(R.id.twitter_switch) != null);
        return main;
    }

    private static CompoundButton privateMessagesSwitch(MainActivity main) {
        final ViewGroup row = main.findViewById(R.id.private_messages_container);
        // The switch is the last child of the private-messages row.
        return (CompoundButton) row.getChildAt(row.getChildCount() - 1);
    }

    private static String shownHtml(MainActivity main) {
        final WebView webView = main.findViewById(R.id.web_view);
        // The page is given to the WebView as data with a base URL, and the shadow keeps the last
        // such call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String asset(MainActivity main, String name) throws Exception {
        // Reads the whole asset as UTF-8; try-with-resources closes the stream.
        try (InputStream in = main.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
