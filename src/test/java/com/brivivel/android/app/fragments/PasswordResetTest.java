package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.clickLink;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.openLogin;
import static com.brivivel.android.app.Screens.serverProfile;
import static com.brivivel.android.app.Screens.startSocialApp;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitForToast;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Resetting a forgotten password with the PIN the stand-in server mails, in the social one-event
 * app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PasswordResetTest {

    /**
     * Started once for the class, so PINs and changed passwords from one test stay in place for
     * the later ones.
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
    public void aForgottenPasswordIsResetWithTheMailedPin() throws Exception {
        final MainActivity main = openResetStep2("grace@example.org");
        // The PIN the server holds for this address after the request in step 1.
        type(main, R.id.reset_code, sServer.resetPin("grace@example.org"));
        type(main, R.id.new_password, "flowmatic1955");
        type(main, R.id.repeat, "flowmatic1955");
        click(main, R.id.reset_password_btn);

        // back on the sign-up screen to log in again
        waitForToast("Success");
        // A successful reset leads back to the sign-up screen, not to the login screen.
        content(main, SignupStep1Fragment.class);

        click(main, R.id.signin_btn);
        content(main, LoginFragment.class);
        type(main, R.id.email_edit_text, "grace@example.org");
        type(main, R.id.password_edit_text, "cobol1959");
        click(main, R.id.signin_button);
        // Another password is refused after the reset with the generic login error.
        assertEquals("Wrong email or password", alertMessage());

        type(main, R.id.password_edit_text, "flowmatic1955");
        click(main, R.id.signin_button);
        // The profile header becomes visible only once the login has finished.
        waitUntil("the login", () -> main.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE);
        // The profile the server returns for the session belongs to the account that was reset.
        assertEquals("p-grace", serverProfile(main).id);
    }

    @Test
    public void anEmailWithoutProfileGetsNoPin() throws Exception {
        final MainActivity main = openResetStep1();
        type(main, R.id.email_edit_text, "charles@example.org");
        click(main, R.id.request_reset_code_btn);

        // An address with no profile stays on step 1, and the server's refusal shows as this
        // alert.
        assertEquals("Error, please check your email.", alertMessage());
        assertTrue(content(main) instanceof ResetPasswordStep1Fragment);
        assertTrue(sServer.log().contains("POST /v4/rpc account.forgotPassword error -32003"));
    }

    @Test
    public void theNewPasswordNeedsTheCodeTwoEqualEntriesAndTheRightPin() throws Exception {
        final MainActivity main = openResetStep2("alan@example.org");
        final String pin = sServer.resetPin("alan@example.org");
        assertNotNull(pin);

        // Checks go in order: code first, then the new password, then whether the two entries
        // match.
        click(main, R.id.reset_password_btn);
        assertEquals("Please enter reset code", alertMessage());
        type(main, R.id.reset_code, pin);
        type(main, R.id.new_password, "bombe1940");
        click(main, R.id.reset_password_btn);
        // With the new password typed but the repeat still empty, the message still asks for the
        // new password.
        assertEquals("Please enter new password", alertMessage());
        type(main, R.id.repeat, "bombe1941");
        click(main, R.id.reset_password_btn);
        assertEquals("Passwords don't match", alertMessage());

        // a PIN the server did not mail is refused, and the mailed one still holds
        type(main, R.id.reset_code, pin.equals("000000") ? "111111" : "000000");
        type(main, R.id.repeat, "bombe1940");
        click(main, R.id.reset_password_btn);
        assertEquals("Error, please check your email for event code.", alertMessage());
        assertTrue(content(main) instanceof ResetPasswordStep2Fragment);
        // The refused attempt leaves the server's PIN for this address as it was.
        assertEquals(pin, sServer.resetPin("alan@example.org"));
    }

    /** Login's "Forgot Password?" link. */
    private static MainActivity openResetStep1() throws Exception {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        // Clicks the link span with this text inside the view, rather than the view as a whole.
        clickLink(main.findViewById(R.id.forgot_password_text_view), "Forgot Password?");
        content(main, ResetPasswordStep1Fragment.class);
        return main;
    }

    /** Asks for a PIN for the e-mail address. */
    private static MainActivity openResetStep2(String email) throws Exception {
        final MainActivity main = openResetStep1();
        type(main, R.id.email_edit_text, email);
        click(main, R.id.request_reset_code_btn);
        content(main, ResetPasswordStep2Fragment.class);
        return main;
    }
}
