/*
 * Gives the app one place to read and refresh its cached remote data: profile, events, event
 * cards, attendees, timeline, chat, notifications and badges. The constructor registers each item
 * with ReactivePersistanceEngine under a string key, with a loader and a Jackson type. Each public
 * pair then maps to getUpdatesFor(key) for watching values and update(key) for refreshing them.
 * Timeline, chat and notifications are paged through ItemStreamer updatables; the other loaders
 * call SocialProvider or HoustonProvider directly. mGlobalPrefs is filled in only after the
 * constructor returns, so the constructor must not use it.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.util.Pair;

import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

@Singleton
public class ReactiveDataFacade {

    /**
     * Each key is passed to addItem once in the constructor and reused by that item's getter and
     * updater, so a key renamed in one place must be renamed in all.
     */
    protected final static String USER_PROFILE = "user_profile";
    private final static String EVENT_LIST = "event_list";
    protected final static String EVENT_TUPLES = "event_tuples";
    protected final static String ATTENDEE_ME = "attendee_me";
    protected final static String TIMELINE = "timeline_2";
    protected final static String CHAT = "chat_4";
    protected final static String NOTIFICATIONS = "notifications";
    private static final String BADGES_LIST = "badges_list";
    protected static final String ATTENDEE_ALL = "attendee_all";

    /**
     * Set by the injector's injectMembers after construction; only updateProfile reads it.
     */
    @Inject @ForApplication SharedPreferences mGlobalPrefs;

    /**
     * Orders attendees by comparing rev with String.compareTo, character by character, so
     * loadAttendeeAll can find the newest cached rev.
     */
    private final Comparator<Attendee> mAttendeeComparator = (Attendee lhs, Attendee rhs) -> lhs.rev.compareTo(rhs.rev);

    private final SocialProvider mSocialProvider;

    private final HoustonProvider mHoustonProvider;

    private final ReactivePersistanceEngine mReactivePersistanceEngine;

    private final BriefcaseHelper mBriefcaseHelper;

    /**
     * Taken from the mapper so each item can be registered with a full JavaType, including the
     * element class of list items, which generic erasure would otherwise lose.
     */
    private final TypeFactory mTypeFactory;

    @Inject
    public ReactiveDataFacade(SocialProvider socialProvider,
                              HoustonProvider houstonProvider,
                              ObjectMapper mapper,
                              ReactivePersistanceEngine reactivePersistanceEngine,
                              ItemStreamerProvider itemStreamerProvider,
                              BriefcaseHelper briefcaseHelper) {
        mSocialProvider = socialProvider;
        mHoustonProvider = houstonProvider;
        mReactivePersistanceEngine = reactivePersistanceEngine;
        mBriefcaseHelper = briefcaseHelper;
        mTypeFactory = mapper.getTypeFactory();

        // The trailing true is passed for USER_PROFILE, CHAT and NOTIFICATIONS only; the other
        // items use the three-argument addItem.
        reactivePersistanceEngine.addItem(USER_PROFILE, this::loadProfile, getSimpleType(Profile.class), true);

        reactivePersistanceEngine.addItem(EVENT_LIST, this::loadEventList, getSimpleType(EventResponse.class));

        // This item depends on EVENT_LIST, because loadEventCards refreshes the event list before
        // fetching cards.
        reactivePersistanceEngine.addItem(EVENT_TUPLES, this::loadEventCards, mTypeFactory.constructCollectionType(ArrayList.class, EventCardTuple.class));

        reactivePersistanceEngine.addItem(ATTENDEE_ME, this::loadMyAttendee, getSimpleType(Attendee.class));

        // The timeline streamer fetches pages by cursor through loadTimeline, and its updatable
        // takes a LoadAction, which updateTimeline builds from its from, to and limit arguments.
        ReactivePersistanceEngine.Updatable<List<AbstractTimeLineContentItem>, ItemStreamer.LoadAction> timelineUpdatable = itemStreamerProvider
                .createStreamer(this::loadTimeline).getUpdatable();
        reactivePersistanceEngine.addItem(TIMELINE, timelineUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, AbstractTimeLineContentItem.class));

        ReactivePersistanceEngine.Updatable<List<Message>, ItemStreamer.LoadAction> chatUpdatable = itemStreamerProvider
                .createStreamer(this::loadChat).getUpdatable();
        reactivePersistanceEngine.addItem(CHAT, chatUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, Message.class), true);

        reactivePersistanceEngine.addItem(ATTENDEE_ALL, this::loadAttendeeAll, mTypeFactory.constructCollectionType(ArrayList.class, Attendee.class));

        // Built like the timeline and chat streamers, but loadNotifications ignores the cursor it
        // is given.
        ItemStreamer<Notification, NotificationListResponse> streamer = itemStreamerProvider.createStreamer(this::loadNotifications);
        ReactivePersistanceEngine.Updatable<List<Notification>, ItemStreamer.LoadAction> notificationsUpdatable = streamer.getUpdatable();

        reactivePersistanceEngine.addItem(NOTIFICATIONS, notificationsUpdatable, mTypeFactory.constructCollectionType(ArrayList.class, Notification.class), true);

        reactivePersistanceEngine.addItem(BADGES_LIST, this::loadBadges, mTypeFactory.constructCollectionType(ArrayList.class, Badge.class));
    }

    /**
     * A JsonRpcException becomes a single null profile instead of an error; any other error still
     * propagates. updateProfile checks for that null.
     */
    private Observable<Profile> loadProfile(Profile oldValue, Object loadAction) {
        return mSocialProvider.myProfile()
                .onErrorResumeNext(ex -> (ex instanceof JsonRpcException) ? Observable.<Profile>from((Profile) null) : Observable.error(ex));
    }

    private Observable<EventResponse> loadEventList() {
        return mSocialProvider.eventList();
    }

    /**
     * The old value is ignored. The method refreshes EVENT_LIST, takes its first emission and
     * fetches cards for its items, so updating the tuples also updates the event list.
     */
    private Observable<List<EventCardTuple>> loadEventCards(List oldLastEvents) {
        return updateEventList().first()
                .flatMap((EventResponse resp) -> eventCards(resp.items));
    }

    /**
     * As with the profile, an RPC failure yields null rather than an error.
     */
    private Observable<Attendee> loadMyAttendee() {
        return mSocialProvider.attendeeMe()
                .onErrorResumeNext(ex -> (ex instanceof JsonRpcException) ? Observable.just(null) : Observable.error(ex));
    }

    private Observable<TimeLineResponse> loadTimeline(String cursor) {
        return mSocialProvider.timelineFetch(cursor);
    }

    /**
     * An RPC failure yields an empty response, so the chat stream continues instead of failing.
     */
    private Observable<ChatMessagesResponse> loadChat(String cursor) {
        return mSocialProvider.chatFetch(cursor)
                .onErrorResumeNext(ex -> (ex instanceof JsonRpcException) ?
                        Observable.just(ChatMessagesResponse.empty()) : Observable.error(ex));
    }

    // loads attendees changed since the newest known rev and merges them with the cached ones
    private Observable<List<Attendee>> loadAttendeeAll(List<Attendee> oldAttendee) {
        // With cached revs "3" and "7", lastRev is "7". With a null or empty cache, it stays null
        // and is passed on as null.
        String lastRev = null;
        if (oldAttendee != null && oldAttendee.size() != 0) {
            lastRev = Collections.max(oldAttendee, mAttendeeComparator).rev;
        }

        // The fresh attendees come first, so distinct by id keeps them over cached copies. For
        // example, fetched A(rev 8) plus cached A(rev 3) and B gives [A rev 8, B].
        return Observable.concat(loadAllAttendee(lastRev), oldAttendee != null ? Observable.from(oldAttendee) : Observable.empty())
                .distinct(a -> a.id)
                .toList();
    }

    // the cursor is not used, notifications are always fetched from the start
    private Observable<NotificationListResponse> loadNotifications(String cursor) {
        return mSocialProvider.notifyFetch(null)
                .onErrorResumeNext(ex -> (ex instanceof JsonRpcException) ?
                        Observable.from(NotificationListResponse.empty()) : Observable.error(ex));
    }

    /**
     * The response is reduced to its item list; an RPC failure gives an empty list.
     */
    private Observable<List<Badge>> loadBadges() {
        return mSocialProvider
                .badgesList()
                .map(resp -> resp.items)
                .onErrorResumeNext(ex -> (ex instanceof JsonRpcException) ? Observable.just(Collections.<Badge>emptyList()) : Observable.error(ex));
    }

    public Observable<Profile> getProfileUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(USER_PROFILE);
    }

    /**
     * Each non-null profile's id is saved under "profileId". A null profile from an RPC failure
     * skips the write, so the previously stored id stays.
     */
    public Observable<Profile> updateProfile() {
        return mReactivePersistanceEngine.<ReactivePersistanceEngine.Empty, Profile>update(USER_PROFILE)
                .doOnNext(profile -> {
                    if (profile != null) mGlobalPrefs.edit().putString("profileId", profile.id).apply();
                });
    }

    public Observable<EventResponse> getEventListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_LIST);
    }

    public Observable<EventResponse> updateEventList() {
        return mReactivePersistanceEngine.update(EVENT_LIST);
    }

    public Observable<List<EventCardTuple>> getEventTuplesListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_TUPLES);
    }

    public Observable<List<EventCardTuple>> updateEventTuplesList() {
        return mReactivePersistanceEngine.update(EVENT_TUPLES);
    }

    public Observable<Attendee> getMyAttendeeUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ME);
    }

    public Observable<Attendee> updateMyAttendee() {
        return mReactivePersistanceEngine.update(ATTENDEE_ME);
    }

    public Observable<List<Badge>> getMyBadgesUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(BADGES_LIST);
    }

    /**
     * For each emitted badge list, single() emits the one badge with this id. It errors if no
     * badge or more than one badge matches, which ends the returned stream.
     */
    public Observable<Badge> getBadgesUpdates(String badgeId) {
        return getMyBadgesUpdates().flatMap(list -> Observable.from(list)
                .filter((Badge badge) -> badge.id.equals(badgeId))
                .single());
    }

    public Observable<List<Badge>> updateMyBadges() {
        return mReactivePersistanceEngine.update(BADGES_LIST);
    }

    public Observable<List<AbstractTimeLineContentItem>> getTimelineUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(TIMELINE);
    }

    /**
     * The range and limit are wrapped in a LoadAction for the timeline streamer's updatable.
     */
    public Observable<List<AbstractTimeLineContentItem>> updateTimeline(String from, String to, int limit) {
        return mReactivePersistanceEngine.update(TIMELINE, new ItemStreamer.LoadAction(from, to, limit));
    }

    /**
     * returns list of messages in conversation between current user and particular badge
     * @param badgeId id of a badge to filter
     * @return list of messages, or empty list.
     */
    public Observable<List<Message>> getConversationUpdates(String badgeId) {

        // get last cleared message version id
        String clearedMsgId = "0"; // default version if nothing cleared
        // Briefcases are read once, when this method is called, not on each chat emission. The
        // first briefcase whose badge matches decides the cleared version.
        List<ChatClearBriefcase> chatClearBriefcases = mBriefcaseHelper.getBriefcasesByType(ChatClearBriefcase.class);
        for (ChatClearBriefcase briefcase : chatClearBriefcases) {
            if (briefcase.getBadgeId().equals(badgeId)) {
                clearedMsgId = briefcase.attrs.version;
                break;
            }
        }
        // Copied into a final local because clearedMsgId is reassigned in the loop and the lambda
        // below needs an effectively final value.
        final String finalclearedMsgId = clearedMsgId;

        // Keeps messages that this badge sent or received and whose id sorts after the cleared
        // version as a string. With cleared "5", message "6" is kept and "5" is dropped.
        return getChatUpdates()
            .flatMap(list -> Observable.from(list)
                .filter(message -> (message.entry.fromBadge.id.equals(badgeId) || message.entry.toBadge.id.equals(badgeId))
                        && finalclearedMsgId.compareTo(message.id) < 0)
                .toList());
    }

    public Observable<List<Message>> getChatUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(CHAT);
    }

    public Observable<List<Message>> updateChat(String from, String to, int limit) {
        // Same LoadAction wrapping as updateTimeline, for the chat streamer.
        return mReactivePersistanceEngine.update(CHAT, new ItemStreamer.LoadAction(from, to, limit));
    }

    public Observable<List<Attendee>> getAttendeeAllUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ALL);
    }

    public Observable<List<Attendee>> updateAttendeeAll() {
        return mReactivePersistanceEngine.update(ATTENDEE_ALL);
    }

    public Observable<List<Notification>> getNotifications() {
        return mReactivePersistanceEngine.getUpdatesFor(NOTIFICATIONS);
    }

    public Observable<List<Notification>> updateNotifications() {
        return mReactivePersistanceEngine.update(NOTIFICATIONS);
    }

    public Observable<List<EventCardTuple>> eventCards(List<Event> events) {
        // A null or empty input emits a single empty list without calling HoustonProvider.
        if (events == null || events.isEmpty()) {
            return Observable.just(Collections.emptyList());
        }

        // Every event id is requested with value 0. idEvent maps ids back to events, so for
        // duplicate ids the last event wins and only one card is requested.
        HashMap<String, Integer> requestIds = new HashMap<>();
        final HashMap<String, Event> idEvent = new HashMap<>();

        for (Event event : events) {
            requestIds.put(event.id, 0);
            idEvent.put(event.id, event);
        }

        // The result follows the key order of responsesMap, not the order of the input events.
        return mHoustonProvider.eventCards(requestIds)
                .map(responsesMap -> {
                    List<EventCardTuple> validCards = new ArrayList<>();
                    for (String id : responsesMap.keySet()) {
                        // Only entries with code 200 and non-null data become tuples; other
                        // entries are left out without an error.
                        if (responsesMap.get(id).code == 200 && responsesMap.get(id).data != null) {
                            validCards.add(new EventCardTuple(idEvent.get(id), responsesMap.get(id).data));
                        }
                    }
                    return validCards;
                });
    }

    private JavaType getSimpleType(Class<?> clazz) {
        // The empty array means the type is built with no type parameters.
        return mTypeFactory.constructSimpleType(clazz, new JavaType[0]);
    }

    /**
     * The JsonProperty names "first" and "second" match the public fields of android.util.Pair.
     * This lets Jackson write a persisted tuple and read it back through this constructor.
     */
    public static class EventCardTuple extends Pair<Event, EventCard> {
        @JsonCreator // used by Jackson at persisting data
        public EventCardTuple(
                @JsonProperty("first") Event event,
                @JsonProperty("second") EventCard eventCard) {
            super(event, eventCard);
        }
    }

    /**
     * Hands RxUtils.loadAllfromLastRev the starting rev, a function that fetches attendees from a
     * given rev, and a rev extractor. The result is the attendee stream that loadAttendeeAll
     * places before the cached attendees.
     */
    private Observable<Attendee> loadAllAttendee(String lastRev) {
        return RxUtils.loadAllfromLastRev(lastRev, (String rev) -> mSocialProvider.attendeeAll(rev).map(response -> response.items), attendee -> attendee.rev);
    }
}
