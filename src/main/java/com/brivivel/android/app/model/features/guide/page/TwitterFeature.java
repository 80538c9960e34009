/*
 * Pageable config feature of type twitter; every query entry becomes its own TwitterQueryFragment
 * page.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.fragments.guide.TwitterQueryFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Query;

import java.util.Collections;
import java.util.List;

/**
 * Twitter queries, one page per query ("@user" for a timeline, anything else for a search).
 */
public class TwitterFeature extends PagenableFeature<Query> {

    public List<Query> queries;

    @Override
    public List<Query> getItems() {
        // When the config has no queries the feature yields an empty list, so callers can count
        // and iterate pages without a null check.
        return queries == null ? Collections.<Query>emptyList() : queries;
    }

    @Override
    public Class<? extends BaseQueryFragment> getPageQueryFragment() {
        return TwitterQueryFragment.class;
    }
}
