package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.NotificationsAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.NotificationReadBriefcase;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.notifications.Announcement;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

/**
 * The right drawer: notifications (likes and replies to the user's content) and announcements,
 * grouped by event under sticky headers. A header's clear button hides the event's notifications;
 * showing the drawer marks everything in it as read, which turns off the activity's "new" mark.
 */
public class NotificationCenterFragment extends BaseAppFragment implements Injectable {

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    BriefcaseHelper mBriefcaseHelper;

    @AppId
    @Inject
    String mAppId;

    @InjectView(R.id.list)
    protected StickyListHeadersListView mListView;
    @InjectView(R.id.empty)
    protected View mEmptyView;

    private NotificationsAdapter mAdapter;

    /**
     * The value last passed to the activity, so the menu is only rebuilt on a change.
     */
    private Boolean mHasNew;

    /**
     * Opening a notification shows its post or photo in a modal event screen. The event is the
     * one the liked or commented content belongs to.
     */
    public static Intent handleAbstractStoryClick(Context context, AbstractStory story, String appId) {
        // A story with no entry or target throws here; onNotificationClick catches that and logs
        // it.
        AbstractTimeLineContentEntry target = story.entry.target;

        BaseAppFragment fragment;
        // A photo opens the photo pager holding just this one id, at index 0; any other target
        // opens as a post.
        if (target instanceof TimeLinePhotoContentEntry) {
            fragment = PhotoDetailsFragment.newInstance(new String[]{target.id}, 0);
        } else {
            fragment = PostDetailsFragment.newInstance(target.id, false);
        }

        // The screen is opened in the story's own event, which need not be the one currently
        // shown.
        return ModalEventActivity.intent(context, appId, story.getEvent(), fragment);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_notification_center;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutResource(); that view becomes the only child of the
        // wrapper below.
        View content = super.onCreateView(inflater, container, savedInstanceState);

        // A drawer is hidden and shown by changing its visibility; the wrapper hears about it
        // and marks what the user now sees as read.
        FrameLayout root = new FrameLayout(inflater.getContext()) {
            @Override
            protected void onVisibilityChanged(View changedView, int visibility) {
                super.onVisibilityChanged(changedView, visibility);
                // VISIBLE on this view can arrive while an ancestor is still hidden or the closed
                // drawer lies off screen, so read marks are only written when the list can really
                // be seen.
                if (visibility == View.VISIBLE && isOnScreen(this)) {
                    markAllRead();
                }
            }
        };
        root.addView(content);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new NotificationsAdapter(getActivity(), mBriefcaseHelper);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this::onNotificationClick);

        // Event cards only give the headers their names and icons, so the list does not wait for
        // them: it starts with no cards.
        Observable<Map<String, EventCard>> eventCards = Observable.concat(
                Observable.just(Collections.<String, EventCard>emptyMap()),
                mReactiveDataFacade.getEventTuplesListUpdates().map(NotificationCenterFragment::toEventCardMap));

        Observable<List<Notification>> notifications = mReactiveDataFacade.getNotifications()
                .map(RxUtils.<Notification>emptyIfNull());

        // Briefcases are part of the input because clearing and reading are stored there.
        unsubscrubeOnDestroyView(Observable.combineLatest(
                notifications,
                eventCards,
                mBriefcaseHelper.getBriefcaseObservable(),
                (list, cards, briefcases) -> Pair.create(list, cards))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> onNotificationsLoaded(pair.first, pair.second),
                        ex -> Timber.e(ex, "notifications error")));

        // This subscription only logs. The list itself is fed by the combined subscription above.
        unsubscrubeOnDestroyView(mReactiveDataFacade.updateNotifications()
                .subscribe(list -> Timber.d("notifications updated"),
                        ex -> Timber.e(ex, "notifications update error")));
    }

    /**
     * Keys each card by its event id (tuple.first.id). A null list gives an empty map, and a
     * repeated event id keeps the last card.
     */
    private static Map<String, EventCard> toEventCardMap(List<ReactiveDataFacade.EventCardTuple> tuples) {
        Map<String, EventCard> map = new HashMap<>();
        if (tuples != null) {
            for (ReactiveDataFacade.EventCardTuple tuple : tuples) {
                map.put(tuple.first.id, tuple.second);
            }
        }
        return map;
    }

    private void onNotificationsLoaded(List<Notification> notifications, Map<String, EventCard> eventCards) {
        // Must run first: both branches below read the adapter's new items.
        mAdapter.swap(notifications, eventCards);

        if (getView() != null && isOnScreen(getView())) {
            markAllRead();
        } else {
            updateHasNew();
        }
    }

    /**
     * isShown is true only when this view and every ancestor are VISIBLE and attached.
     * getGlobalVisibleRect is false when the view is clipped entirely off screen.
     */
    private static boolean isOnScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private void onNotificationClick(AdapterView<?> parent, View view, int position, long id) {
        Notification notification = mAdapter.getItem(position);

        if (notification instanceof AbstractStory) {
            // Any failure while building or starting the intent is logged, so a bad story cannot
            // crash the drawer.
            try {
                startActivity(handleAbstractStoryClick(getActivity(), (AbstractStory) notification, mAppId));
            } catch (Exception ex) {
                Timber.e(ex, "can not open notification %s", notification.getId());
            }
        } else if (notification instanceof Announcement) {
            // Rows may cut a long announcement short, so the whole text is shown on tap.
            Utils.showAlert(getActivity(), ((Announcement) notification).entry.text);
        }
    }

    /**
     * Stores, per event, the newest notification shown as the last read one.
     */
    private void markAllRead() {
        // A visibility change can arrive before onViewCreated has created the adapter.
        if (mAdapter == null) {
            return;
        }

        // "Newest" means greatest by String.compareTo, not by time. For ids "05", "07" and "06" in
        // one event, "07" is kept.
        Map<String, String> readVersions = getReadVersions();
        Map<String, String> newest = new HashMap<>();
        for (Notification notification : mAdapter.getItems()) {
            String last = newest.get(notification.getEvent());
            if (last == null || last.compareTo(notification.getId()) < 0) {
                newest.put(notification.getEvent(), notification.getId());
            }
        }

        for (Map.Entry<String, String> entry : newest.entrySet()) {
            String read = readVersions.get(entry.getKey());
            // Saves only when the mark moves forward, so an older list never moves it back and a
            // repeat visit writes nothing.
            if (read == null || read.compareTo(entry.getValue()) < 0) {
                mBriefcaseHelper.saveLocal(new NotificationReadBriefcase(entry.getKey(), entry.getValue()));
            }
        }

        setHasNew(false);
    }

    /**
     * Ids are compared as strings, as the clear marks are.
     */
    private void updateHasNew() {
        Map<String, String> readVersions = getReadVersions();
        boolean hasNew = false;
        // Only reached from onNotificationsLoaded, after the adapter exists. An event with no read
        // mark counts as new, and the loop stops at the first new item.
        for (Notification notification : mAdapter.getItems()) {
            String read = readVersions.get(notification.getEvent());
            if (read == null || read.compareTo(notification.getId()) < 0) {
                hasNew = true;
                break;
            }
        }
        setHasNew(hasNew);
    }

    private Map<String, String> getReadVersions() {
        Map<String, String> versions = new HashMap<>();
        mBriefcaseHelper.forEach(NotificationReadBriefcase.class, briefcase -> {
            // A hidden read mark is ignored, so its event's notifications count as unread again.
            if (!briefcase.isBriefcaseHidden()) {
                // The id is "nc:read:" + event, so there is one mark per event; if several are
                // seen anyway, the last one wins.
                versions.put(briefcase.getEventId(), briefcase.getVersion());
            }
        });
        return versions;
    }

    private void setHasNew(boolean hasNew) {
        // mHasNew is null until the first call, so the first value always reaches the activity.
        if (mHasNew == null || mHasNew != hasNew) {
            mHasNew = hasNew;
            getBaseActivity().setHasNewNotifications(hasNew);
        }
    }
}
