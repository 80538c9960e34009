package com.brivivel.android.app.model.features.base;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.items.PagenableItem;

import java.util.List;

/**
 * A feature shown as a pager: one page per item, each page an instance of the query fragment.
 */
public abstract class PagenableFeature<Z extends PagenableItem> extends Feature implements HasItems<Z> {

    /**
     * The subclasses here return an empty list for a missing list, never null, so the page count
     * is simply its size.
     */
    @Override
    public abstract List<Z> getItems();

    /**
     * Not a JSON property, since Feature hides getters from Jackson.
     */
    public abstract Class<? extends BaseQueryFragment> getPageQueryFragment();
}
