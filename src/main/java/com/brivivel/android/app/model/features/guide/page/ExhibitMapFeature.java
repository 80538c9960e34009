/*
 * Pageable config feature of type exhibit-map whose pager builds one ExhibitMapQueryFragment page
 * per map entry.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.fragments.guide.ExhibitMapQueryFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.ExhibitMap;

import java.util.Collections;
import java.util.List;

/**
 * Floor plans, one image page per map.
 */
public class ExhibitMapFeature extends PagenableFeature<ExhibitMap> {

    public List<ExhibitMap> maps;

    @Override
    public List<ExhibitMap> getItems() {
        // A missing maps list reads as empty, so the pager gets zero pages rather than a null
        // list.
        return maps == null ? Collections.<ExhibitMap>emptyList() : maps;
    }

    @Override
    public Class<? extends BaseQueryFragment> getPageQueryFragment() {
        return ExhibitMapQueryFragment.class;
    }
}
