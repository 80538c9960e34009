package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.rss.RssFeed;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A recent entry of one of the app's news feeds, with the feed it came from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentNewsEntry {
    /**
     * The feed the entry came from, while entry holds the item itself.
     */
    public RssFeed.Feed feed;
    public RssFeed.RssEntry entry;
}
