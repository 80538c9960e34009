/*
 * Tests the account settings and a badge's settings of a social multi-event app, with Alan logged
 * in. One StandInServer serves every test in the class. It is seeded once with the config's single
 * set to false. Each test goes through openAccountSettings, which starts the app twice, logs in
 * and opens Account settings. The badge test then edits a badge and reads it back through the
 * social provider to check what was saved.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.await;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.openLogin;
import static com.brivivel.android.app.Screens.socialProvider;
import static com.brivivel.android.app.Screens.startSocialApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.text;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The account settings of a social app of several events, and the settings of a badge there,
 * against the stand-in server seeded as such an app (its config not single).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AppSettingsTest {

    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Edits the seed before the server starts. The cast needs app.config.data to be an object
        // node: path yields a missing node otherwise, and the cast would fail.
        sServer = Screens.startServer(seed -> ((ObjectNode) seed.path("app").path("config").path("data")).put("single", false));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void accountSettingsShowTheAccountsAndBadgesOfTheProfile() throws Exception {
        final MainActivity main = openAccountSettings();

        // every network has a row, Alan's Twitter account connected; no on/off switches here
        for (int row : new int[]{R.id.email_switch, R.id.twitter_switch, R.id.facebook_switch, R.id.google_switch, R.id.linkedin_switch}) {
            assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
            assertEquals(row == R.id.twitter_switch, main.findViewById(row).isActivated());
            assertEquals(View.GONE, main.findViewById(row).findViewById(R.id.social_switch_toggle).getVisibility());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.badges_button).getVisibility());
        // The badge count arrives after the screen shows, so the test waits for it.
        waitUntil("the badge count", () -> "1".equals(text(main, R.id.badges_count_textview)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.logout).getVisibility());
        // no badge panel in the account settings
        assertNull(main.findViewById(R.id.name_edit_text));
    }

    @Test
    public void badgeSettingsOfAnEventAreSavedFromItsMenu() throws Exception {
        final MainActivity main = openAccountSettings();
        click(main, R.id.badges_button);
        tapRow(content(main, BadgesListFragment.class).list, "Alan Turing");

        // the badge's own settings: the networks it shows, each with its switch (no e-mail row)
        waitUntil("the badge settings", () -> content(main) instanceof EventBadgeSettings
                && main.findViewById(R.id.twitter_switch) != null
                && main.findViewById(R.id.twitter_switch).isActivated()
                && "Alan Turing".equals(text(main, R.id.name_edit_text)));
        // A badge's settings have no e-mail row, unlike the account settings.
        assertEquals(View.GONE, main.findViewById(R.id.email_switch).getVisibility());
        final CompoundButton twitter = main.findViewById(R.id.twitter_switch).findViewById(R.id.social_switch_toggle);
        assertEquals(View.VISIBLE, twitter.getVisibility());
        assertTrue(twitter.isChecked());

        // Unchecking Twitter is what the saved badge later records as disable_twitter set to true.
        twitter.performClick();
        type(main, R.id.position_edit_text, "Codebreaker");
        click(main, R.id.submit);

        // After the submit, the app returns to the badges list.
        content(main, BadgesListFragment.class);
        // Reads the badge back from the provider and not from the screen, so this checks what was
        // saved; the list's first item is b-alan.
        final Badge saved = await(socialProvider(main).badgesList()).items.get(0);
        assertEquals("b-alan", saved.id);
        assertEquals("Codebreaker", saved.attrs.position);
        assertEquals(Boolean.TRUE, saved.settings.get("disable_twitter"));
        // The list shows the new position once it has reloaded.
        waitUntil("the saved badge listed", () -> "Codebreaker".equals(text(main, R.id.position_text_view)));
    }

    /** Logs Alan in, then the left menu's "Account settings". */
    private static MainActivity openAccountSettings() throws Exception {
        // the app has run before: it starts from the server's config, saved by the first start
        startSocialApp(false).finish();
        final MainActivity main = startSocialApp(false);
        // With single false, the app starts on the events list.
        assertTrue(content(main) instanceof EventsListFragment);
        openLogin(main);
        type(main, R.id.email_edit_text, "alan@example.org");
        type(main, R.id.password_edit_text, "enigma1912");
        click(main, R.id.signin_button);
        // The account settings entry is waited for after the sign-in, before it is clicked.
        waitUntil("the account settings entry", () -> main.findViewById(R.id.account_settings_container).getVisibility() == View.VISIBLE);
        click(main, R.id.account_settings_container);
        // Twitter's activated row shows that Alan's connected account has loaded.
        waitUntil("the account settings", () -> content(main) instanceof AppSettingsFragment
                && main.findViewById(R.id.twitter_switch) != null
                && main.findViewById(R.id.twitter_switch).isActivated());
        return main;
    }
}
