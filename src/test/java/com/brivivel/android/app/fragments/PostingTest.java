/*
 * Drives the posting flow of the timeline through MainActivity under Robolectric, with a
 * StandInServer started fresh for each test and the user logged in before the app starts. Text
 * posts go through the send-message screen and its send menu item. Photo posts go through a source
 * dialog, a picked or captured image and the crop activity, whose results the tests feed back by
 * hand through the activity's shadow. A Timber tree copies the app's debug and error messages into
 * a list, so tests can wait for or rule out lines such as a network share. The server's own log
 * shows which RPC calls were made.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static com.brivivel.android.app.fragments.TimeLineScreen.indexOf;
import static com.brivivel.android.app.fragments.TimeLineScreen.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;
import timber.log.Timber;

/**
 * Issue 9, job 2: Ada posts a text or a photo from the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PostingTest {

    private StandInServer mServer;
    private MainActivity mMain;
    /**
     * A thread-safe list, so waitUntil can read it while the tree appends to it, from whichever
     * thread the app logs on.
     */
    private final List<String> mLog = new CopyOnWriteArrayList<>();
    /** What the app logs, e.g. the networks a post was shared to, and its errors. */
    private final Timber.Tree mTree = new Timber.HollowTree() {
        @Override
        public void d(String message, Object... args) {
            // Formats with the call's arguments so the stored line reads as the app's final text;
            // a message with no arguments is stored as given.
            mLog.add(String.format(message, args));
        }

        @Override
        public void e(Throwable t, String message, Object... args) {
            // Only the message is kept and the throwable is dropped, so error lines are matched by
            // their text alone.
            mLog.add(String.format(message, args));
        }
    };

    @Before
    public void startAsAda() throws Exception {
        mServer = StandInServer.startForApp();
        // Planted before the app starts, so messages logged during start-up already reach mLog.
        Timber.plant(mTree);
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        logIn("ada@example.org", "lovelace1815");
        mMain = startApp();
    }

    @After
    public void stopServer() {
        // Timber's trees are global, so without uprooting, this test's tree would stay planted and
        // keep collecting the next tests' messages.
        Timber.uproot(mTree);
        mServer.stop();
    }

    @Test
    public void aTextPostIsSharedToTheChosenNetworkAndShownOnTheTimeline() throws Exception {
        click(mMain, R.id.send_message);
        View screen = content(mMain, SendMessageFragment.class).getView();
        type(mMain, R.id.message_edit_text, "Boat tour at six, who joins?");
        shown(screen, "112");
        CheckBox twitter = (CheckBox) screen.findViewById(R.id.twitter_checkbox);
        twitter.performClick();
        // Checking the box connects the network on the server (see the profile.connect check
        // below), so the test waits until it reads as checked before sending.
        waitUntil(twitter::isChecked);

        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        // Sending brings back the timeline, which this waits for.
        content(mMain, TimeLineFragment.class);
        // Index 0 means the new post is the first row of the timeline.
        waitUntil("the post first", () -> indexOf(mMain, "Boat tour at six") == 0);
        assertTrue(texts(rowWith(mMain, "Boat tour at six")).contains("Ada Lovelace"));
        // Reads the first item of a fresh timeline fetch, so the post is checked as the server
        // stored it and not only as the list shows it.
        TimeLinePost held = (TimeLinePost) newestOnServer();
        assertEquals("Boat tour at six, who joins?", held.entry.attrs.text);
        assertEquals("a-ada", held.entry.owner.id);
        // Only the checked network is shared to: the Twitter line must appear and the Facebook one
        // must not. The whole log is the failure message.
        waitUntil("the share to Twitter", () -> mLog.contains("Message send to SN Twitter"));
        assertFalse(mLog.toString(), mLog.toString().contains("Message send to SN Facebook"));
    }

    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndPosted() throws Exception {
        // Row 1 of the source dialog is the gallery.
        chooseSource(1);

        // the gallery hands back a picked photo
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        // The gallery is opened through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picked = Uri.fromFile(photo("picked.png", 1600, 1200));
        // Hands back the picked file's URI as the user's choice, then idles so the app can go on
        // to start the crop.
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        // the crop activity crops it into the file it was given
        Uri cropped = crop(picked);
        View screen = content(mMain, SendMessageFragment.class).getView();
        // The chosen photo shows on the send screen before anything is sent.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.photo_image_view).getVisibility());
        type(mMain, R.id.message_edit_text, "Sunset over the lake");

        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        content(mMain, TimeLineFragment.class);
        waitUntil("the photo first", () -> indexOf(mMain, "Sunset over the lake") == 0);
        // A photo post comes back from the server as a display group whose first entry holds the
        // photo, titled with the typed text.
        TimeLinePhotoContentEntry held = ((TimeLineDisplayGroup) newestOnServer()).entry.get(0).entry;
        assertEquals("Sunset over the lake", held.attrs.title);
        // The stored URL lies under the server's photo store, so the upload reached the server.
        assertTrue(held.attrs.url, held.attrs.url.startsWith(mServer.baseUrl() + "store/photos/"));
        // Reading one byte proves a non-empty file is served there; read returns -1 on an empty
        // stream.
        try (InputStream stored = new URL(held.attrs.url).openStream()) {
            assertTrue(stored.read() >= 0);
        }
        // The crop's output file, chosen by the app, is named cropped.
        assertTrue(cropped.getPath().endsWith("/cropped"));
    }

    @Test
    public void aCheckedNetworkIsLoggedInAndCheckedOnce() throws Exception {
        // Opening the send screen and checking the box is enough to connect; nothing is sent.
        click(mMain, R.id.send_message);
        CheckBox twitter = (CheckBox) content(mMain, SendMessageFragment.class).getView().findViewById(R.id.twitter_checkbox);
        twitter.performClick();
        waitUntil("the network connected", () -> mLog.contains("new SN connected"));
        // Lets pending server calls finish, so a second, late connect would already be in the log.
        settle(mServer);
        assertTrue(twitter.isChecked());
        // Exactly one connect call, so the check must not connect the network twice.
        assertEquals(1, Collections.frequency(mServer.log(), "POST /v4/rpc profile.connect 200"));
        assertFalse(mLog.toString(), mLog.contains("Error while SN check routine"));
    }

    @Test
    public void aPhotoIsSentAgainAfterItsUploadFailed() throws Exception {
        chooseSource(1);
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        Uri picked = Uri.fromFile(photo("picked.png", 1600, 1200));
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        crop(picked);
        content(mMain, SendMessageFragment.class);
        type(mMain, R.id.message_edit_text, "Boats at the quay");

        // While the photos URL is unreachable, sending fails with an alert. The later send then
        // posts without a new pick or crop, so the chosen photo is kept after a failed upload.
        whileUnreachable(StandInServer.PHOTOS_URL_PROPERTY, () -> {
            shadowOf(mMain).clickMenuItem(R.id.send_send_send);
            assertEquals("Can not post photo", alertMessage());
        });
        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        content(mMain, TimeLineFragment.class);
        waitUntil("the photo first", () -> indexOf(mMain, "Boats at the quay") == 0);
    }

    @Test
    public void anEmptyPostIsRefusedAndACancelledCropOpensNothing() throws Exception {
        click(mMain, R.id.send_message);
        content(mMain, SendMessageFragment.class);
        // A text of only spaces counts as empty.
        type(mMain, R.id.message_edit_text, "   ");
        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        waitForToast("Message is empty");
        // The refused post leaves the send screen open.
        assertTrue(content(mMain) instanceof SendMessageFragment);
        back(mMain);

        // a photo from the camera, its crop cancelled
        chooseSource(0);
        ShadowActivity.IntentForResult camera = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the file named in EXTRA_OUTPUT, so the test writes the shot there
        // and returns no data intent.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(shot.getPath()), 1200, 1600);
        shadowOf(mMain).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        ShadowActivity.IntentForResult crop = shadowOf(mMain).getNextStartedActivityForResult();
        // The crop is started on the camera's file.
        assertEquals(shot, crop.intent.getData());
        // the photo screen would open 100 ms after a crop
        shadowOf(mMain).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // Waiting 200 ms, past that 100 ms delay, means a screen opened late would already show.
        idleFor(Duration.ofMillis(200));
        assertTrue(content(mMain) instanceof TimeLineFragment);

        // Neither a post nor a photo was created on the server.
        String log = mServer.log().toString();
        assertFalse(log, log.contains("content.post.create") || log.contains("content.photo.create"));
    }

    /** Taps the photo button and picks the source of the dialog that it opens (0 the camera, 1 the gallery). */
    private void chooseSource(int item) {
        click(mMain, R.id.send_photo);
        // Waits for the source dialog, clicks the given row, then idles so the activity the row
        // starts is recorded.
        waitUntil("the dialog of sources", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Answers the crop activity started for the photo as it does: the square crop written to its output. */
    private Uri crop(Uri photo) throws IOException {
        // The next activity started for a result must be the crop, for this photo and with Crop's
        // request code, so the result below reaches the app's crop handling.
        ShadowActivity.IntentForResult crop = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(photo, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes what the crop would produce into the output the app chose, and returns that URI
        // both in the result and to the caller.
        writePhoto(new File(output.getPath()), 1024, 1024);
        shadowOf(mMain).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        return output;
    }

    private File photo(String name, int width, int height) throws IOException {
        // Placed in the activity's cache directory.
        File file = new File(mMain.getCacheDir(), name);
        writePhoto(file, width, height);
        return file;
    }

    private static void writePhoto(File file, int width, int height) throws IOException {
        // A bitmap of the given size filled with one colour. PNG is lossless, so the quality of
        // 100 does not change the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(36, 156, 221));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static AbstractTimeLineContentItem newestOnServer() {
        // Fetches the timeline through the app's provider and takes its first item as the newest.
        // It throws an index error if the timeline is empty.
        return await(socialProvider().timelineFetch(null)).items.get(0);
    }
}
