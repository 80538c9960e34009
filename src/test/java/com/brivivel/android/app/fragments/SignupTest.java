/*
 * Signs up by e-mail in the social app against one StandInServer shared by the class. The
 * create-account link opens step 1, the e-mail button opens step 2, and a valid form creates a
 * profile that moves on to its badge set-up. Field checks run one at a time by pressing sign up
 * and reading the error and focus of the field. The server's log from before each test shows
 * whether anything was sent. The terms and privacy pages open from links in step 1's text.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.clickLink;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.logFrom;
import static com.brivivel.android.app.Screens.serverProfile;
import static com.brivivel.android.app.Screens.settle;
import static com.brivivel.android.app.Screens.startSocialApp;
import static com.brivivel.android.app.Screens.text;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Signing up by e-mail in the social one-event app against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SignupTest {

    /**
     * Static and started once for the class, so a profile one test creates stays on the server for
     * the tests after it.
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
    public void aGuestSignsUpWithEmailAndSetsUpABadge() throws Exception {
        final MainActivity main = openSignupByEmail();
        type(main, R.id.email_edit_text, "mary@example.org");
        type(main, R.id.password_edit_text, "somerville1780");
        type(main, R.id.password_repeat_edit_text, "somerville1780");
        click(main, R.id.sign_up_btn);

        // the new profile sets up its badge next, with the e-mail account connected
        waitUntil("the badge set-up", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.email_switch) != null
                && main.findViewById(R.id.email_switch).isActivated());
        assertEquals("mary@example.org", text(main, R.id.social_switch_account));
        // The server stores the e-mail as the profile's brivivel account.
        assertEquals("mary@example.org", serverProfile(main).social.get("brivivel"));

        type(main, R.id.name_edit_text, "Mary Somerville");
        type(main, R.id.company_edit_text, "Royal Society");
        click(main, R.id.submit);
        // checked in to the event, back on its timeline, with the badge in the left menu
        waitUntil("the timeline", () -> content(main) instanceof TimeLineFragment
                && "Mary Somerville".equals(text(main, R.id.badge_name_text_view)));
        assertEquals("Royal Society", text(main, R.id.badge_company_text_view));
    }

    @Test
    public void theFormIsCheckedFieldByFieldBeforeAnythingIsSent() throws Exception {
        final MainActivity main = openSignupByEmail();
        // The log is shared by the class; only entries from here on are looked at.
        final int logStart = sServer.log().size();

        // With every field empty the email error comes first. Each step below fixes the field
        // before, so errors come one field at a time in form order.
        assertFieldError(main, R.id.email_edit_text, "Please enter your email here");
        type(main, R.id.email_edit_text, "mary.example.org");
        assertFieldError(main, R.id.email_edit_text, "Email address is not valid");
        type(main, R.id.email_edit_text, "mary@example.org");
        assertFieldError(main, R.id.password_edit_text, "Password can not be empty");
        // Four characters are refused as too short.
        type(main, R.id.password_edit_text, "mary");
        assertFieldError(main, R.id.password_edit_text, "Password is too short");
        type(main, R.id.password_edit_text, "somerville1780");
        // A repeat that differs from the password is refused.
        type(main, R.id.password_repeat_edit_text, "somerville1870");
        assertFieldError(main, R.id.password_repeat_edit_text, "Passwords don't match");

        settle(sServer);
        // None of the refused forms sent a profile creation to the server.
        assertFalse(String.join("\n", logFrom(sServer, logStart)).contains("device.createProfile"));
    }

    @Test
    public void anEmailThatHasAProfileIsRefusedByTheServer() throws Exception {
        final MainActivity main = openSignupByEmail();
        // The email of a profile already on the server is refused there with an alert, and the
        // form stays open.
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "lovelace1815");
        type(main, R.id.password_repeat_edit_text, "lovelace1815");
        click(main, R.id.sign_up_btn);

        assertEquals("An account with this email already exists", alertMessage());
        assertTrue(content(main) instanceof SignupStep2Fragment);
    }

    @Test
    public void termsAndPrivacyOpenFromTheSignUpText() throws Exception {
        final MainActivity main = startSocialApp(true);
        click(main, R.id.create_account_layout);
        content(main, SignupStep1Fragment.class);

        // Taps the span labelled TOS inside the sign-up text.
        clickLink(main.findViewById(R.id.sign_up_info_text_view), "TOS");
        content(main, WebViewFragment.class);
        assertEquals("TOS", main.getActionBar().getTitle());
        // These pages are loaded by URL from the app's assets.
        assertPage(main, "file:///android_asset/terms.html");

        // Back returns to step 1, whose text is clicked again for the second link.
        main.onBackPressed();
        content(main, SignupStep1Fragment.class);
        clickLink(main.findViewById(R.id.sign_up_info_text_view), "Privacy Policy");
        content(main, WebViewFragment.class);
        assertEquals("Privacy Policy", main.getActionBar().getTitle());
        assertPage(main, "file:///android_asset/privacy_policy.html");
    }

    private static MainActivity openSignupByEmail() throws Exception {
        final MainActivity main = startSocialApp(true);
        click(main, R.id.create_account_layout);
        content(main, SignupStep1Fragment.class);
        click(main, R.id.use_email_btn);
        content(main, SignupStep2Fragment.class);
        return main;
    }

    private static void assertFieldError(MainActivity main, int id, String error) {
        // Each check presses sign up anew, so the error reflects the form as it stands.
        click(main, R.id.sign_up_btn);
        final EditText field = main.findViewById(id);
        // String.valueOf turns a missing error into "null", so the comparison fails with a
        // readable message.
        assertEquals(error, String.valueOf(field.getError()));
        // The field with the error takes the focus.
        assertTrue(field.hasFocus());
    }

    /** The web view loads the page, which the app ships. */
    private static void assertPage(MainActivity main, String url) throws Exception {
        final WebView webView = main.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset by the path after the prefix throws if the app does not ship it; the
        // stream is closed at once.
        main.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }
}
