package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.SearchableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

/**
 * A feature list that the search action filters: every new feature from the config and every
 * change of the search text binds the items whose texts contain the query (ignoring case).
 *
 * @param <T> item type
 * @param <F> feature holding the items
 */
public abstract class SearchableFeatureFragment<T extends SearchableItem, F extends Feature & HasItems<T>>
        extends AbstractFeatureFragment<F> {

    /**
     * Latest feature handed to {@link #bindView}; kept across view recreation.
     */
    private final BehaviorSubject<F> mFeatureSubject = BehaviorSubject.create();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // combineLatest waits for both sources. The search text is seeded, so the first bind comes
        // with the first feature; after that, a new feature or a new query rebinds.
        unsubscrubeOnDestroyView(Observable
                .combineLatest(mFeatureSubject, searchObs, Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> bindList(filter(pair.first.getItems(), pair.second), pair.first)));
    }

    @Override
    protected void bindView(F feature) {
        // Only publishes the feature. The subject replays the latest one, so a recreated view
        // binds it without waiting for the next config.
        mFeatureSubject.onNext(feature);
    }

    /**
     * Binds the items to show, already filtered by the search text. Items may be null or empty.
     */
    public abstract void bindList(List<T> items, F feature);

    /**
     * Without a query the items are returned as they are; otherwise a new list of the matching
     * items, in their order.
     */
    private static <T extends SearchableItem> List<T> filter(List<T> items, String query) {
        // Null items stay null, and an empty query returns the same list rather than a copy;
        // bindList must not sort or change it in place.
        if (items == null || TextUtils.isEmpty(query)) {
            return items;
        }

        // Both sides are lowered with the default locale, so "Ber" matches "berlin".
        final String search = query.toLowerCase(Locale.getDefault());
        final List<T> result = new ArrayList<>();
        for (T item : items) {
            if (matches(item, search)) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean matches(SearchableItem item, String search) {
        final List<String> texts = item.searchBy();
        // An item with no texts never matches a non-empty query; null texts inside the list are
        // skipped.
        if (texts == null) {
            return false;
        }
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.getDefault()).contains(search)) {
                return true;
            }
        }
        return false;
    }
}
