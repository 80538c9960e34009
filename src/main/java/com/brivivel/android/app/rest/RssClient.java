package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.rss.RssFeed;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * The feed service that turns an RSS or Atom feed into JSON (the Google Feed API format):
 * {@code GET /ajax/services/feed/load?v=1.0&q=<feed url>&num=<count>}.
 */
public interface RssClient {

    /**
     * Loads up to {@code count} entries of the feed at {@code feedUrl}.
     */
    @GET("/ajax/services/feed/load?v=1.0")
    Observable<RssFeed> loadFeed(@Query("q") String feedUrl, @Query("num") int count);
}
