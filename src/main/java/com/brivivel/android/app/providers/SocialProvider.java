/*
 * Exposes the social JSON RPC methods as RxJava observables, each of which first resolves a device
 * id and then calls the RPC client with the API key, an event id, that device id and the signature
 * key. The constructor builds one shared device-id observable, and every public method reaches it
 * through registeredRequest or registeredEventRequest, so no request is sent until a caller
 * subscribes. Field-injected members (API key, event id, context, mapper, Keen helper) are set
 * only after construction, which is why they are read inside lambdas and helpers that run at
 * subscription time. A few results are post-processed: like and replyTo report to KeenHelper, and
 * the Eventbrite verify calls turn a status array into an attendee.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventKey;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.attendee.AttendeeListResponse;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.BriefcaseListResponse;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.BadgeListResponse;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.internal.operators.OperatorMap;
import rx.util.async.Async;

/**
 * Social JSON RPC API. Every request is signed with the app key and sent with the
 * device id, which is read from preferences or registered on first use.
 */
@Singleton
public class SocialProvider {

    /**
     * Every request, registration included, goes through this client.
     */
    private final RpcApiClient mRpcClient;
    /**
     * This is the default event for requests that pass no event id. It is injected after the
     * constructor, so it is read only at request time.
     */
    @Inject @EventKey protected String mEventId;
    @Inject @ApiKey protected String mApiKey;
    @Inject Context mContext;
    @Inject ObjectMapper mMapper;
    @Inject KeenHelper mKeenHelper;

    /**
     * This is the preference key of the registered device id. deviceIDObservable reads it on each
     * subscription, and a successful registration writes it.
     */
    protected static final String DEVICE_ID = "deviceId";
    private final SharedPreferences mSharedPreferences;
    /**
     * A single editor, created once and reused. Each successful registration puts the id and calls
     * apply, which updates the in-memory preferences at once and writes to disk asynchronously.
     */
    private final SharedPreferences.Editor mEditor;

    private final String signatureKey;

    /**
     * At this point only the three constructor arguments are set and the injected fields are still
     * null, so the constructor only stores values and assembles the lazy device-id chain.
     */
    @Inject
    public SocialProvider(@AppId String appId, final RpcApiClient rpcApiClient, @ForApplication SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
        mEditor = mSharedPreferences.edit();

        mRpcClient = rpcApiClient;
        // This key is passed as the last argument of every call; for example, an app id of "demo"
        // gives "app.demo".
        signatureKey = "app." + appId;

        // The preference is read on each request's subscription. When the stored id is non-null
        // it is used as is; otherwise the device is registered and the returned id is stored. A
        // registration under way is shared, and a failed one is forgotten, so the next request
        // registers again.
        deviceIDObservable = Async.fromCallable(() -> mSharedPreferences.getString(DEVICE_ID, null))
                .flatMap(deviceID -> {
                    if (deviceID != null) {
                        Log.d("social provider", "device id readed from prefs = " + deviceID);
                        return Observable.just(deviceID);
                    }
                    // Inside the lambda, this refers to the SocialProvider. Concurrent subscribers
                    // that find no stored id therefore lock the same monitor, only the first
                    // creates mRegistration, and the rest receive the same cached observable.
                    synchronized (this) {
                        if (mRegistration == null) {
                            Log.d("social provider", "registering device");
                            mRegistration = registerDevice()
                                    .doOnNext(id -> Log.d("social provider", "device id registered = " + id))
                                    .doOnNext(id -> mEditor.putString(DEVICE_ID, id).apply())
                                    .doOnError(ex -> mRegistration = null)
                                    /** We do not want to do more than one http call */
                                    .cache();
                        }
                        return mRegistration;
                    }
                });
    }

    /**
     * Called only from the device-id chain at subscription time, after field injection, because it
     * needs mContext and mApiKey. The event id and device id arguments are null since no device id
     * exists yet; the parameters are "android", "1", "1" and the telephony device id.
     */
    private Observable<String> registerDevice() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = telephonyManager.getDeviceId();
        return mRpcClient.call(new RpcRequest("device.register",
                Arrays.asList(new Object[]{"android", "1", "1", deviceId})),
                mApiKey, null, null,
                String.class,
                signatureKey);
    }

    private final Observable<String> deviceIDObservable;
    /**
     * This is null until a registration is needed, and it is set back to null when one fails.
     * After success it keeps the cached result, but the stored preference then normally
     * short-circuits before it is reached.
     */
    private volatile Observable<String> mRegistration;

    /**
     * Each subscription resolves the device id first and only then makes the RPC call. A null
     * eventId is replaced with mEventId at that point.
     */
    private <T> Observable<T> registeredEventRequest(final RpcRequest request, final String eventId, final Class<T> clazz) {
        return deviceIDObservable.flatMap(
                deviceId -> mRpcClient.call(request, mApiKey, normalizeEventId(eventId), deviceId, clazz, signatureKey)
        );
    }

    /**
     * Used by every method that concerns the provider's own event.
     */
    private <T> Observable<T> registeredRequest(final RpcRequest request, final Class<T> clazz) {
        return registeredEventRequest(request, mEventId, clazz);
    }

    public Observable<String> deviceSubscribe(String registrationId) {
        return registeredRequest(new RpcRequest("device.subscribe", "gcm", registrationId), String.class);
    }

    public Observable<EventResponse> eventList() {
        return registeredRequest(new RpcRequest("event.list"), EventResponse.class);
    }

    public Observable<LoginResponse> login(SocialNetwork network, String socialNetworkId) {
        return registeredRequest(new RpcRequest("device.login", network, socialNetworkId), LoginResponse.class);
    }

    /**
     * Login into Brivivel account
     */
    public Observable<LoginResponse> login(String email, String password) {
        return RxUtils.explainErrors(
                registeredRequest(new RpcRequest("device.loginIntoProfile", "brivivel", email, password), LoginResponse.class));
    }

    /**
     * Create email/password profile
     */
    public Observable<LoginResponse> register(String email, String password) {
        return RxUtils.explainErrors(
                registeredRequest(new RpcRequest("device.createProfile", "brivivel", email, password), LoginResponse.class));
    }

    public Observable<String> profileConnect(SocialNetwork socialNetwork, String key) {
        return registeredRequest(new RpcRequest("profile.connect", socialNetwork.toString(), key), String.class);
    }

    public Observable<String> profileConnect(String email, String password) {
        return registeredRequest(new RpcRequest("profile.connect", "brivivel", email, password), String.class);
    }

    public Observable<String> profileDisconnect(SocialNetwork socialNetwork, String key) {
        return registeredRequest(new RpcRequest("profile.disconnect", socialNetwork.toString(), key), String.class);
    }

    public Observable<String> profileSettings(String key, String value) {
        return registeredRequest(new RpcRequest("profile.settings", key, value), String.class);
    }

    public Observable<String> badgeSettings(String badgeId, String key, boolean value) {
        return registeredRequest(new RpcRequest("badge.settings", badgeId, key, value), String.class);
    }

    public Observable<String> logout() {
        return registeredRequest(new RpcRequest("device.logout"), String.class);
    }

    public Observable<Profile> myProfile() {
        return registeredRequest(new RpcRequest("profile.me"), Profile.class);
    }

    public Observable<BadgeListResponse> badgesList() {
        return registeredRequest(new RpcRequest("badge.list"), BadgeListResponse.class);
    }

    public Observable<String[]> badgeCreate(String name, String icon, String company, String position, String objective) {
        return registeredRequest(new RpcRequest("badge.new", name, icon, company, position, objective), String[].class);
    }

    public Observable<String[]> badgeSave(String badgeId, String badgeRev, String name, String icon, String company, String position, String objective) {
        return registeredRequest(new RpcRequest("badge.save", badgeId, badgeRev, name, icon, company, position, objective), String[].class);
    }

    /**
     * Passing null as eventId falls back to mEventId through normalizeEventId.
     */
    public Observable<String[]> checkin(String eventId, final String badgeId) {
        return registeredEventRequest(new RpcRequest("event.checkin", badgeId), eventId, String[].class);
    }

    /**
     * A request without an event id is about the event of this provider (in a single-event app
     * its one event).
     */
    private String normalizeEventId(String eventId) {
        return eventId != null ? eventId : mEventId;
    }

    public Observable<String> checkout(String eventId) {
        return registeredEventRequest(new RpcRequest("event.checkout"), eventId, String.class);
    }

    public Observable<AttendeeListResponse> attendeeAll(String lastRev) {
        // TextUtils.isEmpty treats both null and "" as having no revision. The cursor methods
        // below test only for null, so an empty cursor there is sent as a parameter.
        return TextUtils.isEmpty(lastRev)
                ? registeredRequest(new RpcRequest("attendee.all"), AttendeeListResponse.class)
                : registeredRequest(new RpcRequest("attendee.all", lastRev), AttendeeListResponse.class);
    }

    public Observable<Attendee> attendeeMe() {
        return registeredRequest(new RpcRequest("attendee.me"), Attendee.class);
    }

    public Observable<String[]> chatSend(String badgeFrom, String badgeTo, String message) {
        return registeredRequest(new RpcRequest("chat.send", badgeFrom, badgeTo, message), String[].class);
    }

    public Observable<ChatMessagesResponse> chatFetch() {
        return registeredRequest(new RpcRequest("chat.fetch"), ChatMessagesResponse.class);
    }

    public Observable<ChatMessagesResponse> chatFetch(String cursor) {
        // A null cursor delegates to the no-argument overload, so the request then carries no
        // cursor parameter.
        return (cursor == null) ? chatFetch()
                : registeredRequest(new RpcRequest("chat.fetch", cursor), ChatMessagesResponse.class);
    }

    public Observable<String[]> timelineCreatePost(String text) {
        return registeredRequest(new RpcRequest("content.post.create", text), String[].class);
    }

    public Observable<String[]> timelineCreatePhoto(String text, String url) {
        return registeredRequest(new RpcRequest("content.photo.create", text, url), String[].class);
    }

    public Observable<TimeLineResponse> timelineFetch(String cursor) {
        return (cursor == null)
                ? registeredRequest(new RpcRequest("timeline.fetch"), TimeLineResponse.class)
                : registeredRequest(new RpcRequest("timeline.fetch", cursor), TimeLineResponse.class);
    }

    public Observable<AttendeeListResponse> recentAttendees() {
        return registeredRequest(new RpcRequest("recent.attendees"), AttendeeListResponse.class);
    }

    public Observable<String> like(String postId) {
        // Each emitted result string is reported as a like; unlike reports nothing.
        return registeredRequest(new RpcRequest("content.like", postId), String.class)
                .doOnNext(mKeenHelper::reportLike);
    }

    public Observable<String> unlike(String postId) {
        return registeredRequest(new RpcRequest("content.unlike", postId), String.class);
    }

    public Observable<TimelineDetails> fetchTimelinePostThread(String threadId) {
        return registeredRequest(new RpcRequest("content.post.fetchThread", threadId), TimelineDetails.class);
    }

    public Observable<TimelineDetails> fetchTimelinePhotoThread(String threadId) {
        return registeredRequest(new RpcRequest("content.photo.fetchThread", threadId), TimelineDetails.class);
    }

    public Observable<String[]> replyTo(String postId, String message) {
        return registeredRequest(new RpcRequest("content.replyTo", postId, message), String[].class)
                .doOnNext(response -> mKeenHelper.reportReply(response[0]));
    }

    public Observable<String> contentHide(String postId) {
        return registeredRequest(new RpcRequest("content.hide", postId), String.class);
    }

    public Observable<String> contentUnhide(String postId) {
        return registeredRequest(new RpcRequest("content.unhide", postId), String.class);
    }

    public Observable<String> contentMarkInappropriate(String postId) {
        return registeredRequest(new RpcRequest("content.markAsInappropriate", postId), String.class);
    }

    public Observable<AttendeeActivityItemsResponse> activityFetch(String cursor, String attendeeId) {
        // attendeeId is always the first parameter, and the cursor is appended as the second only
        // when it is non-null.
        return (cursor == null)
                ? registeredRequest(new RpcRequest("activity.fetch", attendeeId), AttendeeActivityItemsResponse.class)
                : registeredRequest(new RpcRequest("activity.fetch", attendeeId, cursor), AttendeeActivityItemsResponse.class);
    }

    public Observable<Attendee> attendeeFetch(String id) {
        return registeredRequest(new RpcRequest("attendee.fetch", id), Attendee.class);
    }

    public Observable<NotificationListResponse> notifyFetch(String cursor) {
        return (cursor == null)
                ? registeredRequest(new RpcRequest("notify.fetch"), NotificationListResponse.class)
                : registeredRequest(new RpcRequest("notify.fetch", cursor), NotificationListResponse.class);
    }

    public Observable<String[]> briefcaseSave(Briefcase briefcase) {
        return registeredRequest(new RpcRequest("briefcase.save", briefcase), String[].class);
    }

    public Observable<BriefcaseListResponse> briefcaseSync(String lastRev) {
        // Only null means a full sync; an empty string is sent as the revision.
        return (lastRev == null)
                ? registeredRequest(new RpcRequest("briefcase.sync"), BriefcaseListResponse.class)
                : registeredRequest(new RpcRequest("briefcase.sync", lastRev), BriefcaseListResponse.class);
    }

    public Observable<RecentTweetsListResponse> recentTweets() {
        return registeredRequest(new RpcRequest("recent.tweets"), RecentTweetsListResponse.class);
    }

    public Observable<RecentNewsListResponse> recentNews() {
        return registeredRequest(new RpcRequest("recent.news"), RecentNewsListResponse.class);
    }

    public Observable<String[]> vote(String quickPollId, int position) {
        // The check runs when vote is called, before any subscription, so a negative position
        // throws straight to the caller instead of arriving through onError.
        if (position < 0) throw new IllegalArgumentException("position should >= 0");
        // The position is zero-based here and sent one-based: position 0 is sent as 1, and
        // position 2 as 3.
        return registeredRequest(new RpcRequest("poll.vote", quickPollId, position + 1), String[].class);
    }

    public Observable<EventbriteAttendee> eventbriteVerifyBarcode(String barcode, final String eventId) {
        // The result is read as a raw ArrayNode and then converted by eventbriteTransformer.
        return registeredEventRequest(new RpcRequest("eventbrite.verifyBarcode", barcode), eventId, ArrayNode.class)
                .lift(eventbriteTransformer());
    }

    public Observable<EventbriteAttendee> eventbriteVerifyOrder(String email, String orderId, String eventId) {
        return registeredEventRequest(new RpcRequest("eventbrite.verifyOrder", email, orderId), eventId, ArrayNode.class)
                .lift(eventbriteTransformer());
    }

    public Observable<String[]> eventbriteCheckin(String badgeId, String email, String order, String code, String eventId) {
        // Unlike the verify calls, this returns the raw String[] without the status check.
        return registeredEventRequest(new RpcRequest("eventbrite.checkin", badgeId, email, order, code), eventId, String[].class);
    }

    /**
     * Send the account recovery email.
     * @param email
     */
    public Observable<String> profileForgotPassword(String email) {
        return registeredRequest(new RpcRequest("account.forgotPassword", email), String.class);
    }

    /**
     * Reset the Brivivel account password
     * @param email
     * @param pin - the recovery pin, that we a emailed to the user.
     * @param newPassword - the new password to be set
     */
    public Observable<String> profileResetPassword(String email, String pin, String newPassword) {
        return registeredRequest(new RpcRequest("account.resetPassword", email, pin, newPassword), String.class);
    }

    /**
     * Expects a [status, attendee] array. With status "verified", element 1 is converted to
     * EventbriteAttendee through mMapper. Any other status, for example ["invalid", ...], becomes
     * a RuntimeException whose message is "invalid", and OperatorMap delivers it as onError. An
     * empty array gives a missing node whose text is "", so it fails the same way. Mapping errors
     * are wrapped in a RuntimeException as well.
     */
    private Observable.Operator<EventbriteAttendee, ArrayNode> eventbriteTransformer() {
        return new OperatorMap<>(node -> {
            final String status = node.path(0).asText();
            if (!"verified".equals(status)) {
                throw new RuntimeException(status);
            }
            try {
                return mMapper.treeToValue(node.get(1), EventbriteAttendee.class);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
