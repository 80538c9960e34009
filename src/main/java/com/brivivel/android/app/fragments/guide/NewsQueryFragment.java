/*
 * Shows one news feed as a refreshable list. When the view is created it builds the adapter, shows
 * the progress state and calls loadFeed, which asks the RSS client for up to 50 entries of the
 * feed URL from the arguments. The request runs on the io scheduler and reports back on the main
 * thread, where onFeedLoaded or onFeedError stops the refresh spinner and switches the progress
 * layout. A swipe calls loadFeed again. Each request's subscription joins the view's group and is
 * cancelled when the view is destroyed.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.brivivel.android.app.adapters.guide.NewsAdapter;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.rest.RssClient;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * One page of a news feature: the entries of the feed whose URL comes in the arguments. An entry
 * opens its text, or its link when the feed gives no text.
 */
public class NewsQueryFragment extends BaseQueryFragment implements Injectable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * How many entries the feed service is asked for.
     */
    private static final int ENTRIES_COUNT = 50;

    /**
     * Set by injection; it must be in place before onViewCreated calls loadFeed.
     */
    @Inject
    RssClient mRssClient;

    /**
     * Built anew for each view; every successful load replaces its entries through swap.
     */
    private NewsAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new NewsAdapter(getActivity());
        mAdapter.setOnItemClickListener(this::onEntryClick);
        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The full progress state is shown only for the first load; a refresh keeps the old
        // entries visible under the swipe spinner.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        loadFeed();
    }

    @Override
    public void onRefresh() {
        // Each pull starts a new request, and its subscription also waits in the view's group
        // until the view goes.
        loadFeed();
    }

    private void loadFeed() {
        String url = getArguments().getString(PARAM_ARG);

        // Without a URL no request is made; the spinner is stopped here as well because a refresh
        // can also reach this branch.
        if (TextUtils.isEmpty(url)) {
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
            return;
        }

        // The callbacks touch views, so they are moved to the main thread after the network work
        // on io.
        unsubscrubeOnDestroyView(mRssClient.loadFeed(url, ENTRIES_COUNT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedLoaded, this::onFeedError));
    }

    private void onFeedLoaded(RssFeed feed) {
        // Stopped first, so the spinner ends whether or not the feed has entries.
        mSwipeRefreshLayout.setRefreshing(false);

        List<RssFeed.RssEntry> entries = feed.getEntries();
        if (entries.isEmpty()) {
            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
        } else {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        }
        // Swapped even when the feed is empty, so entries from an earlier load do not stay on
        // screen behind the empty state.
        mAdapter.swap(entries);
    }

    private void onFeedError(Throwable e) {
        mSwipeRefreshLayout.setRefreshing(false);
        // Every failure shows the same message, and the throwable is logged with it.
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "No internet connection");
        Timber.e(e, "news feed");
    }

    private void onEntryClick(RssFeed.RssEntry entry) {
        // The entry's own text is preferred. The link is the fallback, and an entry with neither
        // does nothing when tapped.
        if (!TextUtils.isEmpty(entry.content)) {
            getBaseActivity().switchContent(AboutDetailsFragment.newInstance(entry.title, entry.content));
        } else if (!TextUtils.isEmpty(entry.link)) {
            getBaseActivity().switchContent(WebViewFeatureFragment.newInstance(entry.title, entry.link));
        }
    }
}
