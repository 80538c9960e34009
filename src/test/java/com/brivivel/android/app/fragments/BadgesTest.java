/*
 * Robolectric tests drive MainActivity through the My badges screens against a local server that
 * startServer seeds and the @After method stops. startServer can set the app's config to single or
 * not, and it adds a user with no badge. Each test logs in from the menu and reaches
 * EventBadgeSettings through openMyBadges, newBadge or the menu's profile button. It fills the
 * fields with type and saves with submit, which clicks the options-menu item. The result is
 * checked three ways: in the list rows, in the server's copy of the badge fetched by badge(), and
 * in the server's request log.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.alertMessage;
import static com.brivivel.android.app.Screens.await;
import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.controller;
import static com.brivivel.android.app.Screens.idle;
import static com.brivivel.android.app.Screens.logInFromMenu;
import static com.brivivel.android.app.Screens.rowsButTimes;
import static com.brivivel.android.app.Screens.settle;
import static com.brivivel.android.app.Screens.shownView;
import static com.brivivel.android.app.Screens.socialProvider;
import static com.brivivel.android.app.Screens.startApp;
import static com.brivivel.android.app.Screens.tapRow;
import static com.brivivel.android.app.Screens.type;
import static com.brivivel.android.app.Screens.waitForRows;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/**
 * My badges: the list, a new badge with its photo, editing one, and checking in with a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BadgesTest {

    /**
     * Assigned only by startServer, which every test calls first; stopServer dereferences it after
     * each test, so a new test that skipped startServer would fail there on a null field.
     */
    private StandInServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void myBadgesListsThemAndANewOneIsSavedWithItsUploadedPhoto() throws IOException {
        startServer(false);
        MainActivity main = startApp(true, false);
        logInFromMenu(main, "ada@example.org", "lovelace1815");

        // The one seeded badge of the logged-in user; its row joins name, position, company and
        // the count of events, separated by " | ".
        waitForRows(openMyBadges(main), "Ada Lovelace | Keynote speaker | Analytical Engines | 1 event");

        newBadge(main);
        type(main, R.id.name_edit_text, "Ada at the lake");
        type(main, R.id.company_edit_text, "Lake Engines");
        type(main, R.id.position_edit_text, "Host");
        type(main, R.id.objective_edit_text, "Meeting engine builders");
        // The photo is uploaded while the form is still open, so the test waits for the server to
        // log the PUT under /store/photos/ before submitting, and the saved badge can then carry
        // the stored photo's address.
        pickPhoto(main);
        waitUntil(() -> mServer.log().toString().contains("PUT /store/photos/"));
        submit(main);

        ListView after = (ListView) content(main, BadgesListFragment.class).getView().findViewById(R.id.list);
        waitUntil(() -> rowsButTimes(after).contains("Ada at the lake | Host | Lake Engines"));
        // The seeded badge plus the new one make two rows.
        assertEquals(2, after.getAdapter().getCount());
        Badge created = badge(main, "Ada at the lake");
        assertEquals("Lake Engines", created.attrs.company);
        assertEquals("Meeting engine builders", created.attrs.objective);
        // the photo went to the store once, and the badge shows it from there
        List<String> puts = puts();
        assertEquals(1, puts.size());
        // A log line such as "PUT /store/photos/x 200" splits on spaces into its path
        // "/store/photos/x"; without the leading slash and appended to baseUrl, this must equal
        // the badge's icon, e.g. base + "store/photos/x".
        assertEquals(mServer.baseUrl() + puts.get(0).split(" ")[1].substring(1), created.attrs.icon);
    }

    @Test
    public void editingABadgeSavesItsNewFields() throws IOException {
        startServer(false);
        MainActivity main = startApp(true, false);
        logInFromMenu(main, "ada@example.org", "lovelace1815");

        tapRow(openMyBadges(main), "Ada Lovelace");
        badgeSettings(main);
        TextView position = (TextView) main.findViewById(R.id.position_edit_text);
        // The form's fields fill in after the badge loads, so the test waits for the seeded
        // position before reading the objective or editing anything.
        waitUntil(() -> "Keynote speaker".equals(position.getText().toString()));
        assertEquals("Talking about program notes",
                ((TextView) main.findViewById(R.id.objective_edit_text)).getText().toString());
        position.setText("Keynote speaker and host");
        submit(main);

        ListView after = (ListView) content(main, BadgesListFragment.class).getView().findViewById(R.id.list);
        waitForRows(after, "Ada Lovelace | Keynote speaker and host | Analytical Engines | 1 event");
        // The row shows the edit locally; this reads the server's copy to show the new position
        // was saved there too.
        assertEquals("Keynote speaker and host", badge(main, "Ada Lovelace").attrs.position);
    }

    @Test
    public void aBadgeEditedAfterTurningTheDeviceIsSaved() throws IOException {
        startServer(false);
        MainActivity main = startApp(true, false);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        tapRow(openMyBadges(main), "Ada Lovelace");
        badgeSettings(main);

        // the device is turned: the activity is made again from its saved state
        ActivityController<?> device = controller(main);
        // recreate destroys the activity and builds a new one from its saved state; the old main
        // reference is stale afterwards, so every later step uses turned.
        device.recreate();
        MainActivity turned = (MainActivity) device.get();
        // The badge settings must come back on the recreated activity before any field is typed
        // into.
        badgeSettings(turned);
        settle(mServer);
        type(turned, R.id.position_edit_text, "Keynote speaker and host");
        submit(turned);

        ListView after = (ListView) content(turned, BadgesListFragment.class).getView().findViewById(R.id.list);
        waitForRows(after, "Ada Lovelace | Keynote speaker and host | Analytical Engines | 1 event");
    }

    @Test
    public void aBadgeNeedsANameAndAFailedPhotoUploadLeavesTheBadgeWithoutPhoto() throws IOException {
        startServer(false);
        // a store that refuses the photo
        System.setProperty(StandInServer.PHOTOS_URL_PROPERTY, mServer.baseUrl() + "nowhere/");
        MainActivity main = startApp(true, false);
        logInFromMenu(main, "ada@example.org", "lovelace1815");
        openMyBadges(main);
        newBadge(main);

        // Submitting with the name still empty shows the alert and leaves the settings screen in
        // place, as the next assertion checks.
        submit(main);
        assertEquals("Please enter your name", alertMessage());
        assertTrue(content(main) instanceof EventBadgeSettings);

        pickPhoto(main);
        assertEquals("Sorry, error happened durin image loading", alertMessage());
        type(main, R.id.name_edit_text, "Ada at the lake");
        // After the failed upload the badge can still be saved once it has a name; it is stored
        // with a null icon and no PUT under /store/ is logged.
        submit(main);
        content(main, BadgesListFragment.class);
        assertNull(badge(main, "Ada at the lake").attrs.icon);
        assertFalse(mServer.log().toString().contains("PUT /store/"));
    }

    @Test
    public void aNewUserOfASingleEventAppChecksInWithTheBadgeTheyMake() throws IOException {
        // true sets the seeded app config's single flag, the case in which saving a first badge
        // also checks the user in.
        startServer(true);
        MainActivity main = startApp(true, true);
        logInFromMenu(main, "katherine@example.org", "langley1918");

        // the profile button of the menu leads a user without a badge to make one, once the menu
        // shows the profile that the button's flow then reads
        View profileButton = main.findViewById(R.id.profile_settings_image_view);
        waitUntil("the profile in the menu", () -> profileButton.hasOnClickListeners()
                && main.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE);
        click(profileButton);
        badgeSettings(main);
        type(main, R.id.name_edit_text, "Katherine Johnson");
        type(main, R.id.company_edit_text, "Langley");
        submit(main);
        waitUntil(() -> !(content(main) instanceof EventBadgeSettings));
        TextView menuName = (TextView) main.findViewById(R.id.badge_name_text_view);
        waitUntil(() -> "Katherine Johnson".equals(menuName.getText().toString()));
        // The exact log line of a successful event.checkin call shows that saving the badge
        // checked the user in.
        assertTrue(mServer.log().contains("POST /v4/rpc event.checkin 200"));
        // await blocks on the provider's observable and returns its result, so checkedIn and the
        // badge name come from the server.
        Attendee me = await(socialProvider(main).attendeeMe());
        assertTrue(me.checkedIn);
        assertEquals("Katherine Johnson", me.badge.attrs.name);
    }

    /**
     * The stand-in seeded from its data file, with the app's config single or not and a user who
     * has no badge yet, and the app pointed at it.
     */
    private void startServer(boolean singleConfig) throws IOException {
        // The callback edits the parsed seed before the server starts: it sets
        // app.config.data.single and appends profile p-katherine, which has an email and password
        // but no badge.
        mServer = Screens.startServer(seed -> {
            ((ObjectNode) seed.path("app").path("config").path("data")).put("single", singleConfig);
            seed.withArray("profiles").addObject().put("id", "p-katherine")
                    .put("email", "katherine@example.org").put("password", "langley1918");
        });
    }

    /** The left menu's account settings, then My badges: the list of badges. */
    private static ListView openMyBadges(MainActivity main) {
        View settings = main.findViewById(R.id.account_settings_container);
        // The account settings container is waited on until visible before it is clicked, since
        // the test clicks straight after login.
        waitUntil(() -> settings.getVisibility() == View.VISIBLE);
        click(settings);
        click(shownView(main, R.id.badges_button));
        return (ListView) content(main, BadgesListFragment.class).getView().findViewById(R.id.list);
    }

    /** The new badge button of My badges, then the badge's settings. */
    private static void newBadge(MainActivity main) {
        // The new badge button belongs to the list fragment's view, so My badges must already be
        // shown.
        click(content(main, BadgesListFragment.class).getView().findViewById(R.id.new_badge_button));
        badgeSettings(main);
    }

    /** Waits for the badge's settings with their fields. */
    private static void badgeSettings(MainActivity main) {
        content(main, EventBadgeSettings.class);
        shownView(main, R.id.name_edit_text);
    }

    private static void submit(MainActivity main) {
        // Asserting visibility first makes a hidden submit item fail the test here instead of
        // being clicked without effect; idle then runs what the click posted.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.submit).isVisible());
        shadowOf(main).clickMenuItem(R.id.submit);
        idle();
    }

    /**
     * Taps the photo, picks the gallery and hands back a picture from it and then the crop tool's
     * square, as the system hands back what those activities return.
     */
    private static void pickPhoto(MainActivity main) throws IOException {
        click(main, R.id.avatar_image_view);
        AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the source dialog is a Pair labelled "Gallery"; the label is checked before
        // clicking index 1, so a reordered list fails here.
        assertEquals("Gallery", ((Pair<?, ?>) sources.getListView().getAdapter().getItem(1)).first);
        shadowOf(sources).clickOnItem(1);
        idle();
        // The gallery request is the next activity started for result, a chooser intent; the test
        // answers it with a file it writes itself.
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        File picture = new File(main.getCacheDir(), "lake.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 64×64 ARGB bitmap saved as PNG; the quality argument 100 has no effect on
            // PNG, which is lossless.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the reply to the activity as if the started chooser had returned
        // RESULT_OK with the picture's file Uri.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop request must carry the picked picture as its data and name its output file in
        // the "output" extra.
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        Uri square = crop.intent.getParcelableExtra("output");
        // The test plays the crop tool by copying the picture to the output path; Files.copy
        // throws FileAlreadyExistsException if that file already exists.
        Files.copy(picture.toPath(), new File(square.getPath()).toPath());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("output", square));
        idle();
    }

    /** The badge of the user's with the name, as the server holds it. */
    private static Badge badge(MainActivity main, String name) {
        // Scans the server's badge list in order and returns the first badge with exactly this
        // name; if none matches it throws AssertionError naming it, so the test fails there.
        for (Badge badge : await(socialProvider(main).badgesList()).items) {
            if (name.equals(badge.attrs.name)) {
                return badge;
            }
        }
        throw new AssertionError("no badge " + name);
    }

    /**
     * Collects the server log's PUT lines in the order logged, so a test can count the uploads and
     * read their paths.
     */
    private List<String> puts() {
        List<String> puts = new ArrayList<>();
        for (String line : mServer.log()) {
            if (line.startsWith("PUT ")) {
                puts.add(line);
            }
        }
        return puts;
    }
}
