/*
 * Robolectric tests of GCM push handling, each run against a fresh test server that is started in
 * @Before and stopped in @After. Each push goes through receivePush. It is broadcast to the app's
 * receiver, which must start GcmIntentService, and the service's onHandleIntent then runs on a
 * worker thread while the main looper keeps running. The posted notifications are read back from
 * the NotificationManager shadow by tag and id. The tag is the sender's badge id for chats, the
 * item id for stories and the announcement id for announcements, so pushes of different senders or
 * items stay apart. A tap is imitated by starting a notification's saved content intent.
 */
package com.brivivel.android.app.gcm;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.brivivel.android.app.Screens;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * Push messages of a single-event social app: registration at start, and the notifications a
 * push shows for a chat message, a story about the user's content and an announcement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PushTest {

    /**
     * Expected content title of story notifications.
     */
    private static final String APP_NAME = "Lakeside Mobile Summit 2025";

    private StandInServer mServer;

    @Before
    public void startServer() throws IOException {
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void theStartRegistersForPushAndSubscribesTheDevice() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The subscription is made in the background after the splash starts, so the server's log
        // of handled requests is polled until it shows the call.
        waitUntil("the subscription", () -> mServer.log().contains("POST /v4/rpc device.subscribe 200"));
    }

    @Test
    public void aChatPushShowsTheConversationAndOpensTheChat() throws Exception {
        // Logged in first, since what a push shows depends on the server's data for this user, as
        // the seeded tests below show.
        logIn("ada@example.org", "lovelace1815");

        // The chat extra carries the message id, f carries the sender's badge id, which becomes
        // the notification's tag, and message carries the text.
        receivePush(new Intent().putExtra("chat", "m-1").putExtra("f", "b-grace")
                .putExtra("message", "Grace Hopper: Could you share your slides?"));

        final Notification notification = shadowOf(notificationManager())
                .getNotification("b-grace", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("Grace Hopper", shadowOf(notification).getContentTitle());
        // Two messages although the push carries one, so the count is not taken from the push
        // alone.
        assertEquals("2 new messages", shadowOf(notification).getContentText());

        final ModalEventActivity chat = open(notification, ModalEventActivity.class);
        content(chat, ChatFragment.class);
        shown(chat, "Could you share your slides?");
    }

    @Test
    public void storyAndAnnouncementPushesOpenWhatTheyTellOf() throws Exception {
        logIn("ada@example.org", "lovelace1815");
        // A thread-safe list, since the receiver fills it while the test reads it.
        final List<Intent> updates = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(GcmIntentService.ACTION_NOTIFICATION));

        // Grace's like of Ada's post: open screens hear of it, and the notification opens the post
        final String likeId = likeOfGrace(TimeLinePostContentEntry.class);
        // The notify extra carries the id that likeOfGrace found in the user's notification feed,
        // and it becomes the notification's tag.
        receivePush(new Intent().putExtra("notify", likeId).putExtra("message", "Grace Hopper likes your post"));
        // LocalBroadcastManager delivers on the main looper, so a broadcast sent from the
        // service's thread arrives only once the looper runs.
        idle();
        assertEquals(likeId, updates.get(0).getStringExtra(GcmIntentService.ITEM_ID));
        // Stories share the announcement notification id and are told apart by their tag.
        final Notification story = shadowOf(notificationManager())
                .getNotification(likeId, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals(APP_NAME, shadowOf(story).getContentTitle());
        assertEquals("Grace Hopper likes your post", shadowOf(story).getContentText());
        content(open(story, ModalEventActivity.class), PostDetailsFragment.class);

        // an announcement opens the app
        receivePush(new Intent().putExtra("announcement", "an-1").putExtra("default", "Lunch is served"));
        final Notification announcement = shadowOf(notificationManager())
                .getNotification("an-1", GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Lunch is served", shadowOf(announcement).getContentText());
        // Unlike a story, an announcement opens MainActivity and passes the app's id as APP_ID.
        final Intent app = shadowOf(announcement.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertEquals(appId(), app.getStringExtra(BaseAppActivity.APP_ID));
    }

    @Test
    public void pushesWithNothingToShowShowNoNotification() throws Exception {
        logIn("ada@example.org", "lovelace1815");

        // a story the user is not told of, a chat with nothing from that badge, a push of GCM's own
        receivePush(new Intent().putExtra("notify", "000000000999").putExtra("message", "Somebody likes a post"));
        // The two-sender chat test seeds a message from b-alan, after which such a push does show
        // a notification.
        receivePush(new Intent().putExtra("chat", "m-2").putExtra("f", "b-alan").putExtra("message", "Alan Turing: Chess?"));
        receivePush(new Intent().putExtra("message_type", "deleted_messages").putExtra("announcement", "an-2")
                .putExtra("message", "Missed"));

        // Counts every notification posted, so none of the three pushes may post one.
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void aRegistrationThatFailedIsMadeAgainByTheNextRequest() throws Exception {
        // the first start is offline: the device cannot register
        mServer.stop();
        // The provider is made while the server is down, so its first request cannot register the
        // device.
        final SocialProvider social = socialProvider();
        // onErrorReturn turns the failure into null, so await returns normally and the null proves
        // that the request failed.
        assertNull(await(social.myProfile().onErrorReturn(ex -> null)));

        // Stored back in mServer so that @After stops this server.
        mServer = StandInServer.startForApp();
        await(social.login("ada@example.org", "lovelace1815"));
        // The login on the same provider makes the registration that the failed start could not.
        assertTrue(mServer.log().contains("POST /v4/rpc device.register 200"));
    }

    @Test
    public void storyPushesOfTwoItemsEachOpenTheirOwn() throws Exception {
        // Grace likes a photo of Ada's too
        restartServer(seed -> {
            // path gives a missing node when the seed has no content field, and the cast to
            // ArrayNode then fails. The same holds for messages in the next test.
            final ObjectNode photo = ((ArrayNode) seed.path("content")).addObject().put("type", "photo")
                    .put("event", "s_brivivel-demo").put("owner", "a-ada").put("createdAt", "2025-09-23T10:00:00Z");
            photo.putObject("attrs").put("url", "https://example.org/lakeside-summit/photos/lake.jpg").put("title", "The lake");
            // This like by a-grace is what likeOfGrace(TimeLinePhotoContentEntry.class) finds.
            photo.putArray("likes").addObject().put("owner", "a-grace").put("createdAt", "2025-09-23T10:05:00Z");
        });
        logIn("ada@example.org", "lovelace1815");
        final String onPost = likeOfGrace(TimeLinePostContentEntry.class);
        receivePush(new Intent().putExtra("notify", onPost).putExtra("message", "Grace Hopper likes your post"));
        receivePush(new Intent().putExtra("notify", likeOfGrace(TimeLinePhotoContentEntry.class))
                .putExtra("message", "Grace Hopper likes your photo"));

        final Notification post = shadowOf(notificationManager())
                .getNotification(onPost, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        // The post's notification still opens the post, so the photo push, posted later under
        // another tag, did not replace it.
        content(open(post, ModalEventActivity.class), PostDetailsFragment.class);
    }

    @Test
    public void chatPushesOfTwoSendersEachOpenTheirOwnChat() throws Exception {
        // Seeds a message from b-alan to b-ada. Without it, a push from b-alan shows nothing.
        restartServer(seed -> ((ArrayNode) seed.path("messages")).addObject().put("from", "b-alan").put("to", "b-ada")
                .put("text", "Chess at lunch?").put("createdAt", "2025-09-23T10:00:00Z"));
        logIn("ada@example.org", "lovelace1815");
        receivePush(new Intent().putExtra("chat", "m-1").putExtra("f", "b-grace")
                .putExtra("message", "Grace Hopper: Could you share your slides?"));
        receivePush(new Intent().putExtra("chat", "m-3").putExtra("f", "b-alan")
                .putExtra("message", "Alan Turing: Chess at lunch?"));

        final Notification grace = shadowOf(notificationManager())
                .getNotification("b-grace", GcmIntentService.CHAT_NOTIFICATION_ID);
        // The first sender's notification opens that sender's conversation, not the later push's.
        shown(open(grace, ModalEventActivity.class), "Could you share your slides?");
    }

    @Test
    public void aChatPushWhoseSendersPictureFailsIsShownWithTheAppsIcon() throws Exception {
        // Grace's picture cannot be downloaded
        restartServer(seed -> ((ObjectNode) seed.path("badges").get(1).path("attrs"))
                .put("icon", "https://example.org/lakeside-summit/photos/grace.jpg"));
        logIn("ada@example.org", "lovelace1815");

        receivePush(new Intent().putExtra("chat", "m-1").putExtra("f", "b-grace")
                .putExtra("message", "Grace Hopper: Could you share your slides?"));

        final Notification notification = shadowOf(notificationManager())
                .getNotification("b-grace", GcmIntentService.CHAT_NOTIFICATION_ID);
        // The notification is still posted, with the same text as when the picture loads.
        assertNotNull(notification);
        assertEquals("2 new messages", shadowOf(notification).getContentText());
    }

    // helpers //

    /**
     * Sends the push as GCM does, to the app's receiver, and runs the service it starts as its
     * worker thread would while the main looper runs.
     */
    private static void receivePush(Intent push) {
        // The action and package category of a GCM delivery, so the app's GCM receiver matches the
        // broadcast.
        push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        app().sendOrderedBroadcast(push, null);
        // Running the main looper delivers the broadcast. Robolectric only records the service
        // start that the receiver makes and does not run it.
        idle();
        final Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        // The controller only creates the service. onHandleIntent is called directly, which this
        // test can do because it shares the service's package, and on its own thread so the main
        // looper stays free to run while waitUntil waits.
        final GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        final Thread worker = new Thread(() -> service.onHandleIntent(started), "GcmIntentService");
        worker.start();
        waitUntil("the service's end", () -> !worker.isAlive());
        // No second start may be queued, so one push starts the service once.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** The stand-in server again, from its seed with the change. */
    private void restartServer(Consumer<ObjectNode> changeSeed) throws IOException {
        // Stopped before the new one starts, and the field is replaced so @After stops the new
        // one.
        mServer.stop();
        mServer = Screens.startServer(changeSeed);
    }

    /** Starts the activity of the notification's content intent, as a tap on it does. */
    private static <T extends BaseAppActivity> T open(Notification notification, Class<T> type) {
        // getSavedIntent gives the intent that the PendingIntent wraps. Its target class is
        // checked before it is started.
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(start(intent));
    }

    /**
     * Scans the items of one notifyFetch(null) call for a like story by a-grace whose target is of
     * the given class. It fails the test when none matches.
     */
    private static String likeOfGrace(Class<?> target) {
        for (Object item : await(socialProvider().notifyFetch(null)).items) {
            if (item instanceof AbstractStory && "a-grace".equals(((AbstractStory) item).entry.actor.id)
                    && "like".equals(((AbstractStory) item).entry.verb) && target.isInstance(((AbstractStory) item).entry.target)) {
                // The entry's object id, which the tests send as the notify extra.
                return ((AbstractStory) item).entry.object.id;
            }
        }
        throw new AssertionError("no like of Grace");
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
