package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.SearchWidget;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A fragment with the search action in the action bar. The text typed there is published through
 * {@link #searchObs}; closing the search publishes the empty text again.
 */
public abstract class SearchableFragment extends BaseAppFragment
        implements SearchWidget.OnSearchQuerryChangedListener {

    /**
     * Seeded with the empty text, so subscribers get the current query at once.
     */
    private final BehaviorSubject<String> mSearchSubject = BehaviorSubject.create("");

    /**
     * Current search text, never null; repeated values are dropped. Child fragments (the pages of
     * a pager) read it from their parent.
     */
    public final Observable<String> searchObs = mSearchSubject.distinctUntilChanged();

    /**
     * Replaced every time the options menu is created.
     */
    private SearchWidget mSearchWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        mSearchWidget = SearchWidget.from(getActivity(), menu);
        mSearchWidget.setOnSearchQuerryChangedListener(this);
        // The listener is set even when the action is hidden, so subclasses only decide
        // visibility.
        mSearchWidget.setVisible(isSearchVisible());
    }

    /**
     * Whether the search action is shown at all.
     */
    protected boolean isSearchVisible() {
        return true;
    }

    @Override
    public void onSearchQuerryChanged(String query) {
        // Null becomes the empty text, keeping searchObs free of nulls for the filters that read
        // it.
        mSearchSubject.onNext(query != null ? query : "");
    }

    @Override
    public void onSearchClosed() {
        // Clears any filter; when the text is already empty, distinctUntilChanged drops this
        // value.
        mSearchSubject.onNext("");
    }
}
