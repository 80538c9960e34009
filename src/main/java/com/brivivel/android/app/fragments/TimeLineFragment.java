/*
 * Shows the event timeline as a list under a config-driven header, keeps it filled from a timeline
 * aggregator, and lets the user post a message or a cropped photo. onViewCreated builds one cached
 * observable that turns the current attendee (or null) into a single TimeLineAdapter, and wires
 * refresh, scroll paging and viewport reporting to it. onResume combines the aggregator's item
 * lists with that adapter and swaps them in, either jumping to the top or keeping the visible row
 * in place. The scroll listener writes followUpdates and newItemsCount and the swap code reads
 * them. Photos go from the picker fragment to Crop and then to onActivityResult, which opens
 * SendMessageFragment.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.BlockingObservable;

import timber.log.Timber;

/**
 * Also a SocialAdapterContainer, so the adapter can switch swipe-to-refresh off through
 * disableSwipeToRefresh.
 */
public class TimeLineFragment extends BaseAppFragment
        implements Injectable, SocialAdapterContainer {

    /**
     * onCreate looks the picker up under this tag first, so a recreated fragment reuses the one
     * already in the fragment manager instead of adding a second.
     */
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_FRAGMENT";

    @Inject HoustonProvider mHoustonProvider;
    @Inject TimeLineAgregator mAgregator;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject FlowUtils mFlowUtils;
    @Inject KeenHelper mKeenHelper;
    @Inject ObjectMapper mMapper;
    @ForApplication @Inject SharedPreferences mAppSharedPreferences;


    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    @InjectView(R.id.list) ListView mTimelineListView;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.new_items_button) Button mNewItemsButton;

    /**
     * Headless picker attached in onCreate; requestPhotoPicker depends on it being set.
     */
    private ImagePickFragment mImagePickFragment;

    /**
     * Assigned only by the doOnNext on mTimeLineAdapterObservable. It is null until that emits,
     * yet loadNewer, updateViewport and the paging code read it.
     */
    TimeLineAdapter mTimeLineAdapter;
    private Observable<TimeLineAdapter> mTimeLineAdapterObservable;

    /**
     * Items that arrived above the visible row while the user was scrolled down. It grows across
     * updates and resets once the first list row is visible again.
     */
    int newItemsCount;
    /**
     * True while list position 0 (the header row) is the first visible row. It decides whether an
     * update jumps to the top or keeps the current scroll position.
     */
    boolean followUpdates = true;

    public static TimeLineFragment newInstance() {
        return new TimeLineFragment();
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_timeline;
    }

    private void openSendMessage() {
        getBaseActivity().switchContent(SendMessageFragment.newInstance(null));
    }

    @OnClick(R.id.send_message)
    public void sendMessage() {
        // The action goes through mFlowUtils.loginedAction, and the returned subscription is
        // registered so it is released with the fragment.
        unsubscrubeOnDestroy(
                mFlowUtils.loginedAction(this::openSendMessage, getBaseActivity())
        );
    }

    @OnClick(R.id.send_photo)
    public void sendPhoto() {
        unsubscrubeOnDestroy(
                mFlowUtils.loginedAction(this::requestPhotoPicker, getBaseActivity())
        );
    }

    /**
     * Each image Uri the picker emits is cropped to a square of at most 1024x1024, written to a
     * fixed "cropped" file in the cache directory. Crop is started on the activity, and its result
     * is handled in onActivityResult under Crop.REQUEST_CROP.
     */
    private void requestPhotoPicker() {
        unsubscrubeOnDestroy(
                mImagePickFragment.requestImage(getActivity())
                        .subscribe(
                                uri -> {
                                    File cropped = new File(getBaseActivity().getCacheDir(), "cropped");
                                    // The same file is reused for every crop, so old output is
                                    // removed before the new one is written.
                                    if (cropped.exists()) {
                                        cropped.delete();
                                    }
                                    new Crop(uri)
                                            .withMaxSize(1024, 1024)
                                            .output(Uri.fromFile(cropped))
                                            .asSquare()
                                            .start(getBaseActivity());
                                },
                                ex -> {
                                    // Every error from the picker, not only a user cancel, ends
                                    // here with the same "Canceled" toast.
                                    Timber.e(ex, "take photo");
                                    Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
                                }
                        )
        );
    }

    /**
     * A yes opens the first signup step in place of this screen; a no only closes the dialog.
     */
    private void showLoginDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Create profile?")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, this::openSignupStep1)
                .setNegativeButton(android.R.string.no, TimeLineFragment::dismissDialog)
                .create()
                .show();
    }

    private void openSignupStep1(DialogInterface dialog, int which) {
        getBaseActivity().switchContent(new SignupStep1Fragment());
    }

    /**
     * Static so it fits the DialogInterface.OnClickListener shape as a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, so a recreated fragment reports the view again.
        mKeenHelper.reportViewTimeline();

        // Adding the picker only when the lookup finds nothing keeps exactly one instance per
        // fragment manager.
        mImagePickFragment =
                (ImagePickFragment) getFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
        if (mImagePickFragment == null) {
            mImagePickFragment = new ImagePickFragment();
            getFragmentManager()
                    .beginTransaction()
                    .add(mImagePickFragment, IMAGE_PICKER_TAG)
                    .commit();
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays in the progress state until onResume's first item emission switches it to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // The header view is wrapped in a LinearLayout so it gets bottom padding of small_margin
        // below it.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.small_margin));
        HeaderView headerView = new HeaderView(getActivity());
        linearLayout.addView(headerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // The header is added before any adapter is set, which older ListView versions require for
        // addHeaderView.
        mTimelineListView.addHeaderView(linearLayout);

        // An empty placeholder adapter lets the header show until the real TimeLineAdapter arrives
        // on the main thread.
        mTimelineListView.setAdapter(new ArrayAdapter<Object>(getActivity(), 0));

        unsubscrubeOnDestroyView(
                mHoustonProvider.getApplicationConfig()
                        .subscribe(config -> {
                            try {
                                // A single-app config styles the header from its appearance.
                                // Otherwise the data is cast to EventConfigDetails and shown as an
                                // event card, tinted with the stored APP_COLOR or an opaque ARGB
                                // default when none is saved.
                                if (config.data.isSingle()) {
                                    headerView.setApperence(((AppConfigDetails) config.data).appearance);
                                } else {
                                    EventConfigDetails eventConfigDetails = (EventConfigDetails) config.data;
                                    headerView.setEventCard(eventConfigDetails.card,
                                            mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xFF249CDD));
                                }
                            } catch (Exception e) {
                                // Any failure, a bad cast included, falls back to the header
                                // placeholder while the header is still attached.
                                if (mTimelineListView.getHeaderViewsCount() > 0) {
                                    headerView.showPlaceholder();
                                }
                            }
                        })
        );

        // amb takes whichever attendee source emits first, and an error becomes a null attendee
        // instead of failing. first() yields one adapter and cache() makes every later subscriber
        // get that same instance. Because doOnNext sits after cache, it runs for each subscriber
        // and reassigns the field to the same adapter.
        mTimeLineAdapterObservable = mReactiveDataFacade.getMyAttendeeUpdates()
                .ambWith(
                        mReactiveDataFacade.updateMyAttendee()
                )
                .onErrorReturn(TimeLineFragment::noAttendee)
                .map(attendee -> new TimeLineAdapter(mSocialProvider, mMapper, true, this, attendee, mReactiveDataFacade, mFlowUtils))
                .first()
                .cache()
                .doOnNext(adapter -> mTimeLineAdapter = adapter);

        // Replaces the placeholder adapter on the main thread.
        unsubscrubeOnDestroy(
                mTimeLineAdapterObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mTimelineListView::setAdapter)
        );

        // Pull-to-refresh asks for newer items and refreshes the app config. The spinner is
        // cleared by loadNewer's first notification or by the next item emission in onResume.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            loadNewer();
            mHoustonProvider.refresh();
        });
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        // The scroll listener is installed only when scrollStates is subscribed, just below. It
        // forwards each scroll-state change and also handles paging.
        Observable<Integer> scrollStates = Observable.create(subscriber -> {
            mTimelineListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Blocks a second loadOlder while one is running; cleared in finallyDo.
                public boolean isLoading;

                @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                    subscriber.onNext(scrollState);
                    isScrollCompleted(scrollState);
                }

                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    followUpdates = firstVisibleItem == 0;
                    if (followUpdates) {
                        newItemsCount = 0;
                    }
                }

                private void isScrollCompleted(int scrollState) {
                    // Paging starts when scrolling stops within three rows of the end. With
                    // getCount() of 20 (header included), it needs last visible position of 16 or
                    // more.
                    if (scrollState == SCROLL_STATE_IDLE
                            && mTimelineListView.getLastVisiblePosition() >= mTimelineListView.getCount() - 1 - 3
                            && !isLoading) {

                        // Walks backwards to the last content item, skipping other item kinds. If
                        // the adapter holds none, loadOlder gets null.
                        String lastId = null;
                        for (int i = mTimeLineAdapter.getCount() - 1; i >= 0; i--) {
                            TimeLineItem item = mTimeLineAdapter.getItem(i);
                            if (item instanceof AbstractTimeLineContentItem) {
                                lastId = ((AbstractTimeLineContentItem) item).id;
                                break;
                            }
                        }
                        isLoading = true;
                        mSwipeRefreshLayout.setRefreshing(true);
                        // Results are ignored here because new items arrive through agregate() in
                        // onResume. finallyDo resets the guard and spinner on success and on error
                        // alike.
                        unsubscrubeOnDestroyView(
                                mAgregator.loadOlder(lastId)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .finallyDo(() -> {
                                            isLoading = false;
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        })
                                        .subscribe(l -> {
                                        }, ex -> {
                                            Timber.e(ex, "timeline load more failed");
                                        })
                        );
                    }
                }
            });
        });

        // throttleWithTimeout emits a state only after one second with no further change, so only
        // a settled idle state triggers updateViewport.
        unsubscrubeOnDestroyView(
                scrollStates
                        .throttleWithTimeout(1, TimeUnit.SECONDS)
                        .filter(state -> state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                scrollState -> updateViewport()
                        )
        );

        // The adapter can also ask for a viewport refresh through its update requests.
        unsubscrubeOnDestroyView(
                mTimeLineAdapterObservable
                        .flatMap(adapter -> adapter.getUpdatesRequests())
                        .subscribe(evt -> updateViewport())
        );
    }

    /**
     * Fallback for onErrorReturn, so the adapter is built without an attendee.
     */
    private static Attendee noAttendee(Throwable ex) {
        return null;
    }

    @Override public void onResume() {
        super.onResume();

        // combineLatest emits only after both the aggregator and the adapter have emitted, then
        // again on each new item list.
        unsubscrubeOnPause(
                Observable.combineLatest(
                        mAgregator.agregate(),
                        mTimeLineAdapterObservable,
                        Pair::create
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(p -> {
                                    List<TimeLineItem> items = p.first;
                                    TimeLineAdapter adapter = p.second;
                                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);

                                    // backup position if we won't jump by updates
                                    if (followUpdates) {
                                        adapter.swap(items);
                                        scrollToTop();
                                    } else {
                                        // diff is where the old first item now sits in the new
                                        // list, which equals the number of items added above it.
                                        // With old first "a" and new list [x, y, a, ...], diff is
                                        // 2. If "a" is gone, diff stays 0.
                                        int diff = 0;
                                        if (adapter.getCount() > 0) {
                                            // find where the current first item is in the new list
                                            String firstId = adapter.getItem(0).getId();
                                            for (int i = 0; i < items.size(); i++) {
                                                TimeLineItem item = items.get(i);
                                                if (item.getId().equals(firstId)) {
                                                    diff = i;
                                                    break;
                                                }
                                            }
                                        }
                                        // Position and pixel offset are captured before the swap.
                                        // The position includes the header row.
                                        int index = mTimelineListView.getFirstVisiblePosition();
                                        View v = mTimelineListView.getChildAt(0);
                                        int top = (v == null) ? 0 : v.getTop();
                                        adapter.swap(items);
                                        // Moving down by diff keeps the same row at the same
                                        // offset. Index 5, top -40, diff 2 restores position 7 at
                                        // -40.
                                        int restoredPosition = index + diff;
                                        if (restoredPosition < 0) {
                                            restoredPosition = 0;
                                        }
                                        mTimelineListView.setSelectionFromTop(restoredPosition, top);
                                        // The banner only shows when the user is away from the
                                        // top, the row is partly scrolled, and items were actually
                                        // added. Text reads "New 1 item" or "New 3 items".
                                        if (restoredPosition != 0 && top != 0 && diff > 0) {
                                            newItemsCount += diff;
                                            mNewItemsButton.setText(String.format("New %d item%s", newItemsCount, newItemsCount > 1 ? "s" : ""));
                                            mNewItemsButton.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    mSwipeRefreshLayout.setRefreshing(false);

                                    // The list position counts the header view, so it is shifted
                                    // to index the items. The listener is replaced on every
                                    // emission so it sees the latest items.
                                    mTimelineListView.setOnItemClickListener((parent, view, position, id) -> {
                                        int index = position - mTimelineListView.getHeaderViewsCount();
                                        if (index >= 0) {
                                            // Indexes into the list captured by this emission.
                                            // Only TimeLinePost items open details; taps on other
                                            // item kinds do nothing.
                                            TimeLineItem item = items.get(index);
                                            if (item instanceof TimeLinePost) {
                                                TimeLinePost entry = (TimeLinePost) item;
                                                PostDetailsFragment fragment = PostDetailsFragment.newInstance(entry.id, false);
                                                getBaseActivity().switchContent(fragment);
                                            }
                                        }
                                    });
                                }
                        )
        );

        // fetch entries
        unsubscrubeOnPause(
                mTimeLineAdapterObservable
                        .flatMap(a -> Observable.timer(0, 60, TimeUnit.SECONDS))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(c -> loadNewer())
        );
    }

    /**
     * Also the click handler for the new-items button. INVISIBLE hides the banner but keeps its
     * layout space.
     */
    @OnClick(R.id.new_items_button)
    protected void scrollToTop() {
        mTimelineListView.smoothScrollToPosition(0);
        mNewItemsButton.setVisibility(View.INVISIBLE);
    }

    private void loadNewer() {
        // Takes the id of the first content item in the adapter, or null if there is none. The
        // blocking call runs synchronously over the in-memory list.
        String firstId = Observable.from(mTimeLineAdapter.getItems())
                .ofType(AbstractTimeLineContentItem.class)
                .map(i -> i.id)
                .toBlocking()
                .firstOrDefault(null);

        // materialize plus first means the first notification of any kind (item, error or
        // completion) stops the spinner.
        mAgregator.loadNewer(firstId)
                .materialize()
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notification -> mSwipeRefreshLayout.setRefreshing(false));
    }

    private void updateViewport() {
        // List positions are shifted by the header count to get adapter indexes, then the window
        // is extended by its own size. With one header and rows 6 to 15 visible: first 5, last 14,
        // then 23, capped at getCount() - 1.
        int first = mTimelineListView.getFirstVisiblePosition() - mTimelineListView.getHeaderViewsCount();
        first = Math.max(0, first);
        int last = mTimelineListView.getLastVisiblePosition() - mTimelineListView.getHeaderViewsCount();
        last += (last - first); // one more page
        last = Math.min(last, mTimeLineAdapter.getCount() - 1);
        // An empty adapter gives last = -1, so nothing is reported.
        if (first < 0 || last < first) {
            return;
        }
        BlockingObservable<String> entryIds =
                Observable.from(mTimeLineAdapter.getItems())
                        .skip(first)
                        .take(last - first + 1)
                        .ofType(AbstractTimeLineContentItem.class)
                        .map(i -> i.id)
                        .toBlocking();

        // firstId is null when the window starts at index 0. Both ids come only from content
        // items, so a window with none of them reports two nulls.
        String firstId = first == 0 ? null : entryIds.firstOrDefault(null);
        String lastId = entryIds.lastOrDefault(null);
        mAgregator.updateItems(firstId, lastId);
    }

    /**
     * Called by the adapter through SocialAdapterContainer.
     */
    @Override public void disableSwipeToRefresh(boolean disable) {
        mSwipeRefreshLayout.setEnabled(!disable);
    }

    @Override public String getTitle(Context context) {
        return context.getString(R.string.timeline);
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    /**
     * Used only to delay opening the message screen after a crop.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop result is handled. After 100 ms it opens SendMessageFragment with
        // the cropped file's Uri from Crop.getOutput.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            mHandler.postDelayed(() ->
                    getBaseActivity().switchContent(SendMessageFragment.newInstance(Crop.getOutput(data)))
            , 100);
        }
    }
}
