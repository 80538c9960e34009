/*
 * Pageable config feature of type news; each feed entry becomes its own NewsQueryFragment page in
 * the pager.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.fragments.guide.NewsQueryFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Feed;

import java.util.Collections;
import java.util.List;

/**
 * News feeds, one page per feed URL.
 */
public class NewsFeature extends PagenableFeature<Feed> {

    public List<Feed> feeds;

    @Override
    public List<Feed> getItems() {
        // Null feeds turn into an immutable empty list, giving no pages instead of failing on
        // null.
        return feeds == null ? Collections.<Feed>emptyList() : feeds;
    }

    @Override
    public Class<? extends BaseQueryFragment> getPageQueryFragment() {
        return NewsQueryFragment.class;
    }
}
