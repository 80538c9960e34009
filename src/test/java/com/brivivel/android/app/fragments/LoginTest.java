package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import butterknife.internal.DebouncingOnClickListener;
import dagger.Module;
import rx.Observable;
import server.StandInServer;

/**
 * Login by e-mail and by a social network, and logout, in the social one-event app against the
 * stand-in server. Its static helpers are shared by the other account tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class LoginTest {

    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandInServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void shippedApp() {
        TestApplication.appInfo = null;
    }

    @Test
    public void aGuestLogsInWithEmailAndPassword() throws Exception {
        final MainActivity main = startSocialApp(sServer, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.create_account_panel).getVisibility());

        openLogin(main);
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "lovelace1815");
        click(main, R.id.signin_button);

        // back on the timeline, the left menu shows her badge instead of the sign-up panel
        waitFor("the badge in the left menu", () -> "Ada Lovelace".equals(text(main, R.id.badge_name_text_view)));
        assertTrue(content(main) instanceof TimeLineFragment);
        assertEquals(View.GONE, main.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_container).getVisibility());
        assertEquals("p-ada", serverProfile(main).id);
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        final MainActivity main = startSocialApp(sServer, true);
        openLogin(main);
        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "babbage");
        click(main, R.id.signin_button);

        assertEquals("Wrong email or password", alertMessage());
        assertTrue(content(main) instanceof LoginFragment);
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnythingIsSent() throws Exception {
        final MainActivity main = startSocialApp(sServer, true);
        openLogin(main);
        final int logStart = sServer.log().size();
        final EditText email = main.findViewById(R.id.email_edit_text);
        final EditText password = main.findViewById(R.id.password_edit_text);

        // the e-mail is checked first, then the password
        type(main, R.id.password_edit_text, "lovelace1815");
        click(main, R.id.signin_button);
        assertEquals("Please enter your email here", String.valueOf(email.getError()));
        assertTrue(email.hasFocus());

        type(main, R.id.email_edit_text, "ada@example.org");
        type(main, R.id.password_edit_text, "");
        click(main, R.id.signin_button);
        assertEquals("Please enter your password here", String.valueOf(password.getError()));
        assertTrue(password.hasFocus());

        idle(Duration.ofMillis(500));
        assertFalse(String.join("\n", log(sServer, logStart)).contains("device.loginIntoProfile"));
        assertTrue(content(main) instanceof LoginFragment);
    }

    @Test
    public void aSocialNetworkLoginMakesAProfileAndOpensItsBadgeSetup() throws Exception {
        final MainActivity main = startSocialApp(sServer, true);
        openLogin(main);
        click(main, R.id.twitter_image_button);

        // a network account the server does not know gets a new profile, whose badge is set up next
        waitFor("the badge set-up", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.twitter_switch) != null
                && main.findViewById(R.id.twitter_switch).isActivated());
        final Profile profile = serverProfile(main);
        assertTrue(profile.id, profile.id.startsWith("p-0"));
        assertTrue(socialNetwork(main, SocialNetwork.TWITTER_ID).isConnected());
        assertEquals(1, profile.social.size());
        assertNotNull(profile.social.get("twitter"));
        assertTrue(profile.settings.containsKey("twitter_metadata"));
    }

    @Test
    public void logoutFromTheSettingsLeavesAGuest() throws Exception {
        final MainActivity main = loginByEmail(sServer, "grace@example.org", "cobol1959");
        final int logStart = sServer.log().size();
        click(main, R.id.profile_settings_image_view);
        waitFor("the settings", () -> main.findViewById(R.id.logout) != null);
        settle(sServer);
        click(main, R.id.logout);

        // the app starts over on its main screen, as a guest
        waitFor("the restart", main::isFinishing);
        final Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor("the guest's timeline", () -> content(again) instanceof TimeLineFragment);
        assertEquals(View.VISIBLE, again.findViewById(R.id.create_account_panel).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.profile_container).getVisibility());
        assertTrue(log(sServer, logStart).contains("POST /v4/rpc device.logout 200"));
        assertNull(serverProfile(again));
    }

    @Test
    public void logoutAlsoEndsTheSocialNetworkSession() throws Exception {
        final MainActivity main = startSocialApp(sServer, true);
        openLogin(main);
        click(main, R.id.facebook_image_button);
        waitFor("the badge set-up", () -> main.findViewById(R.id.logout) != null);
        assertTrue(socialNetwork(main, SocialNetwork.FACEBOOK_ID).isConnected());

        click(main, R.id.logout);
        waitFor("the restart", main::isFinishing);
        assertFalse(socialNetwork(main, SocialNetwork.FACEBOOK_ID).isConnected());
    }

    // helpers of the account tests //

    /**
     * Starts the social app (single: of one event) from the launcher and waits for the server's
     * config, which the main screen then shows and saves for the next start.
     */
    static MainActivity startSocialApp(StandInServer server, boolean single) throws Exception {
        // the app starts as a new process would, with ButterKnife's click debouncer enabled: the
        // sandbox keeps the class between tests, and the runnable that enables it again may have
        // been dropped with the last test's looper
        final Field debouncer = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debouncer.setAccessible(true);
        debouncer.setBoolean(null, true);
        TestApplication.appInfo = TestApplication.appInfo(true, single);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // version 1 is the bundled config
        waitFor("the server's config", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("storate_brivivel-demo_null", Context.MODE_PRIVATE).getInt("app_config_version", 0) > 1);
        return main;
    }

    /** Left menu "Create your profile", then "Already have a profile? Sign in". */
    static void openLogin(MainActivity main) throws InterruptedException {
        click(main, R.id.create_account_layout);
        waitFor("the sign-up screen", () -> content(main) instanceof SignupStep1Fragment);
        click(main, R.id.signin_btn);
        waitFor("the login screen", () -> content(main) instanceof LoginFragment);
    }

    static MainActivity loginByEmail(StandInServer server, String email, String password) throws Exception {
        final MainActivity main = startSocialApp(server, true);
        openLogin(main);
        type(main, R.id.email_edit_text, email);
        type(main, R.id.password_edit_text, password);
        click(main, R.id.signin_button);
        waitFor("the login", () -> main.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE
                && content(main) instanceof TimeLineFragment);
        return main;
    }

    /**
     * Clicks the view and lets the main looper run, as between two taps of a user: ButterKnife's
     * click handlers take no second click before then.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Clicks the link that Utils.clickify made of the words in the text view. */
    static void clickLink(TextView view, String words) {
        final Spanned text = (Spanned) view.getText();
        final int start = text.toString().indexOf(words);
        for (ClickableSpan link : text.getSpans(start, start + words.length(), ClickableSpan.class)) {
            if (text.getSpanStart(link) == start) {
                link.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link on " + words);
    }

    /** The message of the alert the app shows next; the alert is then closed. */
    static String alertMessage() throws InterruptedException {
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        final String message = String.valueOf(shadowOf(alert).getMessage());
        alert.dismiss();
        return message;
    }

    static SocialNetwork socialNetwork(MainActivity main, int id) {
        return ((SocialNetworkManager) main.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG)).getSocialNetwork(id);
    }

    static List<String> log(StandInServer server, int from) {
        final List<String> log = server.log();
        return log.subList(from, log.size());
    }

    /** What the server holds for the device's profile, asked through the app's own provider; null for a guest. */
    static Profile serverProfile(MainActivity main) throws InterruptedException {
        return await(socialProvider(main).myProfile().onErrorReturn(ex -> null));
    }

    /** The app's own client of the server, as the activity's screens get it. */
    static SocialProvider socialProvider(MainActivity main) {
        final Providers providers = new Providers();
        main.getObjectGraph().plus(new ProvidersModule()).inject(providers);
        return providers.social;
    }

    static class Providers {
        @Inject SocialProvider social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Providers.class, library = true)
    static class ProvidersModule {
    }

    /** The first value of the observable; calls answer on network threads while the main looper runs. */
    static <T> T await(Observable<T> observable) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        final Object none = new Object();
        result.set(none);
        observable.first().subscribe(result::set, ex -> result.set(new AssertionError(ex)));
        waitFor("an answer", () -> result.get() != none);
        if (result.get() instanceof AssertionError) {
            throw (AssertionError) result.get();
        }
        @SuppressWarnings("unchecked") final T value = (T) result.get();
        return value;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("no " + what + " within 20 s", condition.getAsBoolean());
    }

    /** Waits until the app has made no call for half a second, as a user looks at a screen before a tap. */
    static void settle(StandInServer server) throws InterruptedException {
        for (int i = 0, calls = -1; i < 40 && calls != server.log().size(); i++) {
            calls = server.log().size();
            idle(Duration.ofMillis(500));
        }
    }

    /** Lets calls that may still be on their way answer. */
    static void idle(Duration duration) throws InterruptedException {
        final long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
    }
}
