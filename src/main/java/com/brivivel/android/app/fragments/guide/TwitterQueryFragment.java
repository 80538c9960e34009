/*
 * Loads tweets for a query string from the arguments and shows them, narrowed by the search text
 * of the parent PagerFragment. A signed-in Twitter client is built in onCreate from keys held in
 * string resources. In onViewCreated, one initial load followed by a load on each swipe-to-refresh
 * feeds a search on the io scheduler; each result list is combined with the latest filter text,
 * filtered on the text, and delivered on the main thread. Any load error shows the error state and
 * ends the stream.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterQueryFragment extends BaseQueryFragment {

    private Twitter mTwitter;
    private String queryStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TwitterFactory factory = new TwitterFactory(
                new ConfigurationBuilder()
                        .setOAuthConsumerKey(getString(R.string.twitter_key))
                        .setOAuthConsumerSecret(getString(R.string.twitter_secret))
                        .build()
        );
        mTwitter = factory.getInstance();
        AccessToken accessToken = new AccessToken(getString(R.string.twitter_access_token),
                getString(R.string.twitter_access_secret));

        mTwitter.setOAuthAccessToken(accessToken);

        // The query must be present here, since fetchTweets calls startsWith on it.
        this.queryStr = getArguments().getString("BaseQueryFragment.PARAM_ARG");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());

        super.onViewCreated(view, savedInstanceState);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        TwitterAdapter adapter = new TwitterAdapter(getActivity(), new ArrayList<>());
        mListView.setAdapter(adapter);

        // This emits one item and completes at once, so concat moves on to the refresh stream
        // right away and the first search runs without any pull.
        Observable<Void> refreshObsAtFirstTime = Observable.from((Void)null);

        // The refresh stream never completes; it emits once per swipe gesture.
        Observable<Void> refreshObs = Observable.<Void>create(this::onRefreshRequested);
        // switchMap drops the result of an earlier search once a newer refresh arrives, so only
        // the latest load reaches the list.
        Observable<List<Status>> loadObs = Observable
                .concat(refreshObsAtFirstTime, refreshObs)
                .switchMap(this::searchOnUpdate);

        // The parent must be a PagerFragment, otherwise this cast throws. combineLatest emits only
        // after both the tweets and the filter have produced a value, then again on every change
        // of either.
        Observable<String> filterObs = ((PagerFragment)getParentFragment()).searchObs;
        unsubscrubeOnDestroyView(
                Observable
                .combineLatest(
                        loadObs,
                        filterObs,
                        (a, b) -> Pair.create(a, b)
                )
                .flatMap(TwitterQueryFragment::filterTweets)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (tweets) -> onTweetsLoaded(adapter, tweets),
                        this::onSearchError)
        );
    }

    private void onRefreshRequested(Subscriber<? super Void> subscriber) {
        // The swipe listener is installed when concat subscribes to the refresh stream, and each
        // gesture pushes one null item.
        mSwipeRefreshLayout.setOnRefreshListener(() -> subscriber.onNext(null));
    }

    private Observable<List<Status>> searchOnUpdate(Void unused) {
        // A null last id means every load is a full fetch, not an incremental one.
        return search(queryStr, null);
    }

    private static Observable<List<Status>> filterTweets(Pair<List<Status>, String> pair) {
        List<Status> tweets = pair.first;
        return Observable.from(tweets).filter((tweet) -> matchesQuery(pair, tweet)).toList();
    }

    private static Boolean matchesQuery(Pair<List<Status>, String> pair, Status tweet) {
        // An empty filter keeps every tweet; otherwise the match is a case-insensitive substring
        // test, so "Droid" matches "android dev".
        return TextUtils.isEmpty(pair.second) || tweet.getText().toLowerCase().contains(pair.second.toLowerCase());
    }

    private void onTweetsLoaded(TwitterAdapter adapter, List tweets) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        // The refresh spinner is stopped here because a pulled refresh ends with a new list; an
        // error leaves it as is.
        mSwipeRefreshLayout.setRefreshing(false);
        adapter.swap(tweets);
    }

    private void onSearchError(Throwable e) {
        // After this, the combined stream has terminated, so later swipes no longer update the
        // list.
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "No internet connection");
        Timber.e(e, "twitter search");
    }

    public Observable<List<Status>> search(String queryStr, Long lastId) {
        return Async.start(() -> fetchTweets(queryStr, lastId), Schedulers.io());
    }

    private List fetchTweets(String query, Long lastId) {
        try {
            List tweets;
            if (query.startsWith("@")) {
                String handle = query.substring(1);
                Paging paging = new Paging();
                paging.setCount(50);
                if (lastId != null) {
                    paging.setSinceId(lastId);
                }
                tweets = mTwitter.getUserTimeline(handle, paging);
            } else {
                Query q = new Query(query);
                q.setCount(50);
                if (lastId != null) {
                    q.setSinceId(lastId);
                }
                QueryResult result = mTwitter.search(q);
                tweets = result.getTweets();
            }
            return tweets;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
