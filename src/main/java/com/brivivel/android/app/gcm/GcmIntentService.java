/*
 * Turns incoming GCM pushes into system notifications and data refreshes on the service's worker
 * thread. onHandleIntent passes only non-empty data messages to processMessage, which takes the
 * push text and runs three independent checks: item notifications ("notify"), chat ("chat") and
 * announcements ("announcement"). Each check acts only when its key is present, and injects the
 * Dagger-provided facade and helpers into this service before using them. Each check then blocks
 * on Rx observables to refresh or read data and posts a notification keyed by a string tag plus a
 * fixed id. The wakeful intent is released at the end of onHandleIntent.
 */
package com.brivivel.android.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.CropSquareTransformation;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

import timber.log.Timber;

@SuppressWarnings("UnusedDeclaration")
public class GcmIntentService extends IntentService {

    /**
     * Local broadcast action sent with ITEM_ID whenever a "notify" push arrives, so in-process
     * listeners hear of the item before any lookup is done.
     */
    public static final String ACTION_NOTIFICATION = "COM.BRIVIVEL.LIKE_REPLY_UPDATE";
    public static final String ITEM_ID = "itemId";
    /**
     * Notification ids are always paired with a string tag, so each tag/id pair is its own entry.
     * Chat uses the sender badge as the tag, and item and announcement notifications both use
     * ANNOUNCEMENT_NOTIFICATION_ID with their item or announcement id.
     */
    public static final int CHAT_NOTIFICATION_ID = 99;
    public static final int ANNOUNCEMENT_NOTIFICATION_ID = 98;

    /**
     * Push text key tried first; MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2 is the fallback when it is
     * missing or empty.
     */
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1 = "default";
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2 = "message";

    /**
     * Set in onCreate, which runs before onHandleIntent.
     */
    NotificationManager mNotificationManager;
    LocalBroadcastManager mLocalBroadcastManager;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject AppMetadataHelper mAppMetadataHelper;
    @Inject BriefcaseHelper mBriefcaseHelper;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /* lifecycle */

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /* intent handling */

    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        final String messageType = gcm.getMessageType(intent);

        Timber.d("push intent: %s", intent.getExtras().toString());
        Timber.d("message type = %s", messageType);

        if (!extras.isEmpty()) {
            // Only GCM data messages are processed; other message types skip straight to releasing
            // the wakeful intent.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                processMessage(intent);
            }
        }
        // Releases the wake lock that GcmBroadcastReceiver took for this intent; skipped pushes
        // reach this line too.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processMessage(Intent intent) {
        final Bundle extra = intent.getExtras();

        // Example: extras {"message": "Hi"} has no "default", so the empty result falls back to
        // "Hi"; with neither key, message is null.
        String message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1);
        if (TextUtils.isEmpty(message)) {
            message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2);
        }

        Timber.d("message = %s", message);

        // Return values are ignored, and a push carrying several keys triggers every matching
        // check in this order.
        checkNotifications(extra, message);
        checkChat(extra, message);
        checkAnnouncement(extra, message);
    }

    private void checkAnnouncement(Bundle extra, String message) {
        final String announcementId = extra.getString("announcement");
        if (announcementId != null) {
            // Builds an object graph with an activity module for a null activity and injects this
            // service; mAppMetadataHelper and mReactiveDataFacade are unusable before this.
            final ObjectGraph objectGraph = BaseBrivivelApplication.getApp(this)
                    .getObjectGraph(null)
                    .plus(new BrivivelActivityModule(null));
            objectGraph.inject(this);

            final String appTitle = mAppMetadataHelper.getApplicationName();
            final Intent appIntent = new Intent(this, MainActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            BaseAppActivity.putArgs(appIntent, getString(R.string.builder_app_id), null);
            showSimpleNotification(appTitle, message, appIntent, announcementId);

            // Refreshes notifications synchronously after the notification is posted; a failure is
            // only logged and leaves the shown notification in place.
            try {
                mReactiveDataFacade.updateNotifications()
                        .toBlocking()
                        .firstOrDefault(null);
            } catch (Exception ex) {
                Timber.e(ex, "fail to update notifications");
            }
        }
    }

    private void showSimpleNotification(String title, String message, Intent intent, String tag) {
        // One request code a tag (announcement or item), so each notification keeps its own
        // extras; FLAG_UPDATE_CURRENT refreshes those of a later push for the same tag.
        final PendingIntent contentIntent =
                PendingIntent.getActivity(this, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final Notification notify =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setSound(ringtone)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .build();

        final NotificationManager notificationMngr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A later push with the same tag replaces this notification, while different tags show
        // side by side.
        notificationMngr.notify(tag, ANNOUNCEMENT_NOTIFICATION_ID, notify);
    }

    /**
     * Returns true whenever the "notify" key is present, even if the story lookup fails; every
     * exception in the block is caught and logged.
     */
    private boolean checkNotifications(Bundle extra, final String message) {
        boolean result = false;
        try {

            final String itemId = extra.getString("notify");
            if (itemId != null) {
                result = true;
                final ObjectGraph objectGraph = BaseBrivivelApplication.getApp(this)
                        .getObjectGraph(null)
                        .plus(new BrivivelActivityModule(null));
                objectGraph.inject(this);

                final Intent localIntent = new Intent(ACTION_NOTIFICATION);
                localIntent.putExtra(ITEM_ID, itemId);
                mLocalBroadcastManager.sendBroadcast(localIntent);


                // Refreshes notifications, keeps AbstractStory entries whose object id equals
                // itemId, and takes the first match. With no match, first() signals
                // NoSuchElementException, which lands in the catch below, so no notification is
                // posted.
                final AbstractStory story = (AbstractStory) mReactiveDataFacade.updateNotifications()
                        .flatMap(notifications -> GcmIntentService.storyObservableFrom(itemId, notifications))
                        .first()
                        .toBlocking()
                        .firstOrDefault(null);
                if (story != null) {
                    // The intent returned for this story becomes the notification's tap target.
                    final Intent intent = NotificationCenterFragment
                            .handleAbstractStoryClick(this, story, getString(R.string.builder_app_id));
                    final String appTitle = mAppMetadataHelper.getApplicationName();
                    showSimpleNotification(appTitle, message, intent, itemId);
                }

            }
        } catch (Exception ex) {
            Timber.e(ex, "error while processing push (notifications)");
        }

        return result;
    }

    /**
     * ofType drops list elements that are not AbstractStory, so the raw list may hold other kinds.
     */
    private static Observable storyObservableFrom(String itemId, List list) {
        return Observable.from(list)
                .ofType(AbstractStory.class)
                .filter(story -> isStoryForItem(itemId, (AbstractStory) story));
    }

    private static Boolean isStoryForItem(String itemId, AbstractStory story) {
        // itemId is non-null here because checkNotifications only calls this after its null check.
        return itemId.equals(story.entry.object.id);
    }

    /**
     * Returns whether the "chat" key is non-empty, whatever the loading and posting steps do.
     */
    private boolean checkChat(Bundle bundle, String message) {

        final String messageId = bundle.getString("chat");
        if (!TextUtils.isEmpty(messageId)) {

            final String fromBadge = bundle.getString("f");

            // Example: "Sam: see you at 5" gives contactName "Sam" and msg "see you at 5"; "Sam:
            // a: b" gives msg "a"; text without ": " becomes the whole contactName with msg "".
            final String[] names = message.split(": ");
            final String contactName = names[0];
            final String msg = names.length > 1 ? names[1] : "";

            final ObjectGraph objectGraph = BaseBrivivelApplication.getApp(this)
                    .getObjectGraph(null)
                    .plus(new BrivivelActivityModule(null));
            objectGraph.inject(this);


            Timber.d("message Id = %s", messageId);
            try {
                // Refreshes the latest 20 chat items, then for each emission takes the sender's
                // first conversation update and keeps messages after the last read one. toList
                // emits one list, so single() yields it.
                final List<Message> messages = (List) mReactiveDataFacade.updateChat(null, null, 20)
                        .flatMap(recentMessages -> conversationUpdatesFor(fromBadge, recentMessages))
                        .flatMap(conversation -> lastReadMessagesFor(fromBadge, conversation))
                .take(6) // only the first messages after the last read are shown
                        .toList()
                        .toBlocking()
                        .single();
                Timber.d("Chat notificaiton loaded, count = %d", messages.size());
                // Reverses the collected order; the element then at index 0 supplies the large
                // icon URL and the recipient badge for the chat screen.
                Collections.reverse(messages);

                if (messages.size() == 0) {
                    // Nothing unread: the push still counts as handled, but no notification is
                    // shown.
                    return true;
                }

                final Message first = messages.get(0);
                final boolean singleMessage = messages.size() == 1;
                final String iconUrl = first.entry.fromBadge.attrs.icon;

                // Blocking Picasso fetch, allowed here because this runs off the main thread; the
                // width dimen is used for both sides, giving a square icon. A failed download
                // leaves the launcher icon below.
                Bitmap bitmap = null;
                try {
                    bitmap = Picasso.with(this)
                        .load(iconUrl)
                        .transform(new CropSquareTransformation())
                        .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_width)
                        .get();
                } catch (IOException e) {
                    Timber.e(e, "can not load the sender's icon");
                }

                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }


                Timber.d("icon loaded");
                // Example: three collected messages give "3 new messages", used as the inbox
                // summary and as the content text when there is more than one.
                final String nNewMessages = String.format("%d new messages", messages.size());


                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // Each collected message's text becomes one inbox line.
                for (Message m : messages) {
                    inboxStyle.addLine(m.entry.text);
                }
                inboxStyle.setSummaryText(nNewMessages);

                final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The chat screen is opened for this sender, the recipient badge of the first
                // message and the name taken from the push text.
                final ChatFragment chatFragment = ChatFragment.newInstance(fromBadge, first.entry.toBadge.id, contactName);
                final Intent activityIntent = ModalEventActivity.intent(this, getString(R.string.builder_app_id), null, chatFragment);

                // One request code a sender, so each sender's notification opens its own chat.
                final PendingIntent contentIntent =
                        PendingIntent.getActivity(this, fromBadge.hashCode(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Timber.d("cooking notification");
                final Notification notify =
                        new NotificationCompat.Builder(this)
                                .setContentTitle(contactName)
                                .setLargeIcon(bitmap)
                                .setSmallIcon(R.drawable.ic_stat_notify_messages)
                                .setContentText(singleMessage ? msg : nNewMessages)
                                .setStyle(inboxStyle)
                                .setSound(ringtone)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(contentIntent)
                                .build();

                // Tagged by sender badge, so a new push from the same sender replaces that
                // sender's earlier notification.
                mNotificationManager.notify(fromBadge, CHAT_NOTIFICATION_ID, notify);

                Timber.d("Chat notificaiton for %s", messages.toString());

            } catch (Exception e) {
                Timber.e(e, "message push processing failed");
            }
        }

        return !TextUtils.isEmpty(messageId);
    }

    private Observable<List<Message>> conversationUpdatesFor(String fromBadge, List list) {
        // The incoming list is ignored; only the first emission of the sender's conversation
        // updates is used.
        return mReactiveDataFacade.getConversationUpdates(fromBadge).first();
    }

    private Observable lastReadMessagesFor(String fromBadge, List list) {
        // Reads the first briefcase snapshot, flattens it, and keeps ChatReadBriefcase entries for
        // this badge, mapped to their last-read id. It falls back to "0" when none match.
        Observable<String> lastReadObs = mBriefcaseHelper.getBriefcaseObservable()
                .first()
                .lift(new FlattenOperator<>())
                .ofType(ChatReadBriefcase.class)
                .filter(b -> isChatReadForBadge(fromBadge, b))
                .map(GcmIntentService::lastReadOf)
                .firstOrDefault("0");
        return lastReadObs.flatMap(lastRead -> messagesAfter(list, lastRead));
    }

    private static Boolean isChatReadForBadge(String fromBadge, ChatReadBriefcase b) {
        return ((ChatReadBriefcase.ChatReadAttrs) b.attrs).badge.equals(fromBadge);
    }

    private static String lastReadOf(ChatReadBriefcase b) {
        return ((ChatReadBriefcase.ChatReadAttrs) b.attrs).last;
    }


    private static Boolean isMessageAfter(String lastRead, Message m) {
        // Ids are compared as strings, so with lastRead "0" both "15" and "7" count as after it.
        return lastRead.compareTo(m.id) < 0;
    }

    /**
     * Emits each list element whose id sorts after lastRead, cast to Message.
     */
    private static Observable messagesAfter(List list, String lastRead) {
        return Observable.from(list)
                .filter(m -> isMessageAfter(lastRead, (Message) m));
    }

}
