package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.fragments.TimeLineScreen.click;
import static com.brivivel.android.app.fragments.TimeLineScreen.content;
import static com.brivivel.android.app.fragments.TimeLineScreen.rowWith;
import static com.brivivel.android.app.fragments.TimeLineScreen.texts;
import static com.brivivel.android.app.fragments.TimeLineScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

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
    private final List<String> mLog = new CopyOnWriteArrayList<>();
    /** What the app logs, e.g. the networks a post was shared to. */
    private final Timber.Tree mTree = new Timber.HollowTree() {
        @Override
        public void d(String message, Object... args) {
            mLog.add(String.format(message, args));
        }
    };

    @Before
    public void startAsAda() throws Exception {
        mServer = StandInServer.startForApp();
        Timber.plant(mTree);
        TimeLineScreen.logIn("ada@example.org", "lovelace1815");
        mMain = TimeLineScreen.startApp();
    }

    @After
    public void stopServer() {
        Timber.uproot(mTree);
        mServer.stop();
    }

    @Test
    public void aTextPostIsSharedToTheChosenNetworkAndShownOnTheTimeline() throws Exception {
        click(mMain.findViewById(R.id.send_message));
        waitUntil(() -> content(mMain) instanceof SendMessageFragment);
        View screen = content(mMain).getView();
        ((EditText) screen.findViewById(R.id.message_edit_text)).setText("Boat tour at six, who joins?");
        assertTrue(texts(screen).contains("112"));
        CheckBox twitter = (CheckBox) screen.findViewById(R.id.twitter_checkbox);
        twitter.performClick();
        waitUntil(twitter::isChecked);

        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        waitUntil(() -> content(mMain) instanceof TimeLineFragment);

        waitUntil(() -> TimeLineScreen.indexOf(mMain, "Boat tour at six") == 0);
        assertTrue(texts(rowWith(mMain, "Boat tour at six")).contains("Ada Lovelace"));
        TimeLinePost held = (TimeLinePost) newestOnServer();
        assertEquals("Boat tour at six, who joins?", held.entry.attrs.text);
        assertEquals("a-ada", held.entry.owner.id);
        waitUntil(() -> mLog.contains("Message send to SN Twitter"));
        assertFalse(mLog.toString(), mLog.toString().contains("Message send to SN Facebook"));
    }

    @Test
    public void aPhotoFromTheGalleryIsCroppedUploadedAndPosted() throws Exception {
        click(mMain.findViewById(R.id.send_photo));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // the gallery hands back a picked photo
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri picked = Uri.fromFile(photo("picked.png", 1600, 1200));
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();

        // the crop activity crops it into the file it was given
        Uri cropped = crop(picked);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(content(mMain) instanceof SendMessageFragment);
        View screen = content(mMain).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.photo_image_view).getVisibility());
        ((EditText) screen.findViewById(R.id.message_edit_text)).setText("Sunset over the lake");

        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        waitUntil(() -> content(mMain) instanceof TimeLineFragment);

        waitUntil(() -> TimeLineScreen.indexOf(mMain, "Sunset over the lake") == 0);
        TimeLinePhotoContentEntry held = ((TimeLineDisplayGroup) newestOnServer()).entry.get(0).entry;
        assertEquals("Sunset over the lake", held.attrs.title);
        assertTrue(held.attrs.url, held.attrs.url.startsWith(mServer.baseUrl() + "store/photos/"));
        try (InputStream stored = new URL(held.attrs.url).openStream()) {
            assertTrue(stored.read() >= 0);
        }
        assertTrue(cropped.getPath().endsWith("/cropped"));
    }

    @Test
    public void anEmptyPostIsRefusedAndACancelledCropOpensNothing() throws Exception {
        click(mMain.findViewById(R.id.send_message));
        waitUntil(() -> content(mMain) instanceof SendMessageFragment);
        ((EditText) content(mMain).getView().findViewById(R.id.message_edit_text)).setText("   ");
        shadowOf(mMain).clickMenuItem(R.id.send_send_send);
        waitUntil(() -> "Message is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(content(mMain) instanceof SendMessageFragment);
        TimeLineScreen.back(mMain);

        // a photo from the camera, its crop cancelled
        click(mMain.findViewById(R.id.send_photo));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(shot.getPath()), 1200, 1600);
        shadowOf(mMain).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult crop = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(shot, crop.intent.getData());
        shadowOf(mMain).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(content(mMain) instanceof TimeLineFragment);

        String log = mServer.log().toString();
        assertFalse(log, log.contains("content.post.create") || log.contains("content.photo.create"));
    }

    /** Answers the crop activity started for the photo as it does: the square crop written to its output. */
    private Uri crop(Uri photo) throws IOException {
        ShadowActivity.IntentForResult crop = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(photo, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(output.getPath()), 1024, 1024);
        shadowOf(mMain).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        return output;
    }

    private File photo(String name, int width, int height) throws IOException {
        File file = new File(mMain.getCacheDir(), name);
        writePhoto(file, width, height);
        return file;
    }

    private static void writePhoto(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(36, 156, 221));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static AbstractTimeLineContentItem newestOnServer() {
        return TimeLineScreen.await(TimeLineScreen.socialProvider().timelineFetch(null)).items.get(0);
    }
}
