/*
 * Builds a live, merged timeline stream and offers helpers that ask the data facade to page or
 * refresh stored entries. Stored entries get each author's badge from the newest attendee list.
 * They are joined with social "recent" items polled every 30 seconds, custom items and the current
 * user's attendee record. Each combined snapshot has hidden content removed, and the items are
 * then sorted newest first. The three dependencies are set on the fields by the inject adapter's
 * injectMembers after the no-argument constructor runs.
 */
package com.brivivel.android.app.providers;

import android.text.TextUtils;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeListResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentAttendeeItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTwitterItem;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class TimeLineAgregator {

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    TimeLineCustomItemsProvider mCustomItemsProvider;

    /**
     * Each call builds a new stream; nothing runs until it is subscribed, and the polling timer
     * then keeps ticking for as long as the subscription lives.
     */
    public Observable<List<TimeLineItem>> agregate() {
        // The leading empty list lets combineLatest emit before the first poll completes. The
        // timer fires at once and then every 30 seconds. If one of the three social calls errors,
        // the merge stops and onErrorResumeNext completes it, so toList keeps only what arrived
        // before the error. That tick then yields a partial or empty list instead of ending the
        // stream.
        Observable<List<RecentItem>> recentItems =
                Observable.<List<RecentItem>>just(new ArrayList<>())
                        .concatWith(Observable.timer(0L, 30L, TimeUnit.SECONDS)
                                .flatMap(tick ->
                                        Observable.merge(
                                                mSocialProvider.recentAttendees().flatMap(attendeeListResponse ->
                                                        Observable.from(attendeeListResponse.items)
                                                                .filter(attendee -> !attendee.isBanned())
                                                                .toList()
                                                                .map(attendees -> new RecentAttendeeItem(attendees))),
                                                mSocialProvider.recentTweets().map(recentTweetsListResponse -> new RecentTwitterItem(recentTweetsListResponse.items)),
                                                mSocialProvider.recentNews().map(recentNewsListResponse -> new RecentNewsItem(recentNewsListResponse.items))
                                        ).onErrorResumeNext(ex -> Observable.empty()).toList()
                                ));

        Observable<List<TimeLineItem>> customItems = mCustomItemsProvider.customItemUpdates();

        // Each emitted attendee list becomes an id-to-badge map. With duplicate ids, toMap keeps
        // the badge of the last attendee seen.
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
                .doOnNext(x -> Timber.d("Attendee all loaded, ", x))
                .flatMap(attendeeList -> Observable.from(attendeeList)
                        .toMap(attendee -> attendee.id, attendee -> attendee.badge));

        // switchMap drops the subscription to timeline updates made for the previous badge map
        // whenever a new map arrives, so items are always re-badged with the latest map.
        Observable<List<AbstractTimeLineContentItem>> timeline = updatedBadgesObservable
                .switchMap(badgesMap -> {

                    Timber.d("badges map loaded, map size = %d", badgesMap.size());

                    // provide updated badge to item
                    final Func1<Attendee, Badge> badgeOf = (Attendee attendee) -> {
                        // The lookup uses the attendee's id. An attendee missing from the latest
                        // list keeps the badge already on its own record.
                        Badge updatedBadge = badgesMap.get(attendee.id);
                        //fallback to badge stored in attendees entry
                        if (updatedBadge == null) {
                            updatedBadge = attendee.badge;
                        }
                        return updatedBadge;
                    };

                    return mReactiveDataFacade.getTimelineUpdates()
                            .flatMap(timeLineItems -> Observable.from(timeLineItems)
                                    .filter(timeLineItem -> {
                                        // A post is dropped when its text is blank after trimming.
                                        // false is passed to Utils.nullSafe as the fallback result
                                        // for the text check.
                                        if (timeLineItem instanceof TimeLinePost) {
                                            final TimeLinePost post = (TimeLinePost) timeLineItem;
                                            return Utils.nullSafe(() ->
                                                    !TextUtils.isEmpty(
                                                            post.entry.attrs.text.trim()), false);
                                        }
                                        return true;
                                    }).doOnNext(timeLineItem -> {
                                        // Only UserTimelineContent items receive badgeOf; other
                                        // item types pass through without badge changes.
                                        if (timeLineItem instanceof UserTimelineContent) {
                                            final UserTimelineContent userTimelineContent = (UserTimelineContent) timeLineItem;
                                            userTimelineContent.replaceBadge(badgeOf);
                                        }
                                    })
                                    .toList()
                            );
                });

        Observable<Attendee> attendeeObs = mReactiveDataFacade.getMyAttendeeUpdates();

        // combineLatest emits nothing until all four sources have emitted at least once. After
        // that, any new value from any source rebuilds the bundle from the latest value of each.
        // The constructor reference takes its arguments in the same order as these sources.
        return Observable.combineLatest(
                timeline.doOnNext(x -> Timber.d("timeline loaded")),
                recentItems,
                customItems,
                attendeeObs,

                AgregationBundle::new)

                .flatMap(agregationBundle -> {
                    // Recent groups with no items are left out, for example a tweets entry whose
                    // response list was empty.
                    Observable<RecentItem> notEmptyRecents = Observable.from(agregationBundle.mRecentItems)
                            .filter(recentItem -> recentItem.getItems().size() > 0);

                    // Without a current attendee an empty id is used, so no entry can match as the
                    // user's own hidden content.
                    Observable<TimeLineItem> filteredTimeline = Observable.from(filterHidden(
                            agregationBundle.mEntries, (agregationBundle.mAttendeeMe != null ? agregationBundle.mAttendeeMe.id : "")));

                    // The comparator compares item2 to item1, giving descending timestamps. Items
                    // stamped 5 and 9 come out as 9, then 5.
                    return Observable.concat(
                            filteredTimeline,
                            notEmptyRecents,
                            Observable.from(agregationBundle.mCustomItems))
                            .toSortedList((item1, item2) ->
                                    item2.getTimeStamp().compareTo(item1.getTimeStamp()));
                });
    }

    public Observable<List<AbstractTimeLineContentItem>> loadOlder(final String lastEntryId) {
        // Pages backwards from the given entry, requesting at most 30 entries.
        return mReactiveDataFacade.updateTimeline(lastEntryId, null, 30);
    }

    public Observable<List<AbstractTimeLineContentItem>> loadNewer(final String firstEntryId) {
        // Asks for entries newer than the given id and passes -1 as the limit instead of 30.
        return mReactiveDataFacade.updateTimeline(null, firstEntryId, -1);
    }

    public void updateItems(final String firstEntryId, final String secondEntryId) {
        // A limit of -1 is used only when both ids are set. If either id is null the limit is 30,
        // for example updateItems("a", null) requests 30.
        int limit = (firstEntryId != null && secondEntryId != null) ? -1 : 30;
        mReactiveDataFacade.updateTimeline(firstEntryId, secondEntryId, limit);
    }

    // keeps only the items (and the photos inside display groups) visible to the given attendee
    public static List<TimeLineItem> filterHidden(final List<? extends TimeLineItem> items, final String attendeeMeId) {

        // An entry is shown when it has no hidden record or its status is false. When it is
        // hidden, it is shown only if the hiding was done by the owner and that owner is the
        // current attendee.
        final Func2<Hidden, String, Boolean> shouldShowFunc =
                (hidden, entryOwnerId) ->
                        (hidden == null ||
                                !hidden.status ||
                                (Hidden.BY_OWNER.equals(hidden.by) &&
                                        entryOwnerId != null &&
                                        entryOwnerId.equals(attendeeMeId)));

        // Sized to the input because at most every item is kept.
        final List<TimeLineItem> result = new ArrayList<>(items.size());

        for (TimeLineItem timeLineItem : items) {
            if (timeLineItem instanceof TimeLinePost) {
                final TimeLinePost post = (TimeLinePost) timeLineItem;
                if (shouldShowFunc.call(post.entry.hidden, post.entry.owner.id)) {
                    result.add(timeLineItem);
                }
            } else if (timeLineItem instanceof TimeLineDisplayGroup) {
                final TimeLineDisplayGroup displayGroup = (TimeLineDisplayGroup) timeLineItem;
                // Photos are filtered one by one. The group's entry list is replaced on the same
                // object, which changes the passed-in group itself.
                final List<TimeLinePhoto> entry = new ArrayList<>(displayGroup.entry.size());
                for (TimeLinePhoto photo : displayGroup.entry) {
                    if (shouldShowFunc.call(photo.entry.hidden, photo.entry.owner.id)) {
                        entry.add(photo);
                    }
                }
                // A group left with no visible photos is dropped. For example, a group whose three
                // photos are all hidden by others disappears.
                if (entry.size() > 0) {
                    displayGroup.entry = entry;
                    result.add(displayGroup);
                }
            } else if (timeLineItem instanceof QuickPollTimeLineItem) {
                final QuickPollTimeLineItem quickPollTimeLineItem = (QuickPollTimeLineItem) timeLineItem;
                // A null owner id is passed here, so a poll whose hidden status is true is never
                // shown, even to its owner.
                if (shouldShowFunc.call(quickPollTimeLineItem.entry.hidden, null)) {
                    result.add(timeLineItem);
                }
            } else {
                // Item types not checked above are always kept.
                result.add(timeLineItem);
            }
        }

        return result;
    }

    /**
     * Holds one snapshot from each combined source, consumed once by the flatMap in agregate.
     */
    static class AgregationBundle {
        private final List<AbstractTimeLineContentItem> mEntries;
        private final List<RecentItem> mRecentItems;
        private final List<TimeLineItem> mCustomItems;
        private final Attendee mAttendeeMe;

        private AgregationBundle(List<AbstractTimeLineContentItem> entries,
                                 List<RecentItem> recentItems,
                                 List<TimeLineItem> customItems,
                                 Attendee attendeeMe) {
            mEntries = entries;
            mRecentItems = recentItems;
            mCustomItems = customItems;
            mAttendeeMe = attendeeMe;
        }
    }
}
