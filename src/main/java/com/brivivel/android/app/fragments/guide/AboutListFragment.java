package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the entries of one about feature, filtered by the search text; an entry opens its text.
 */
public class AboutListFragment extends SearchableFeatureFragment<AboutItem, AboutFeature> {

    @Override
    public void bindList(List<AboutItem> items, AboutFeature feature) {
        // Set before the adapter so a feature without entries shows the empty text.
        mListView.setEmptyView(mEmptyTextView);

        // Copied before sorting because filter may return the feature's own list when there is no
        // query; sorting that list in place would reorder the feature. Null becomes an empty list,
        // so the empty view shows.
        List<AboutItem> sorted = items != null ? new ArrayList<>(items) : new ArrayList<>();
        Collections.sort(sorted, new DataUtils.PriorityComparator<>());

        AboutAdapter adapter = new AboutAdapter(getActivity(), sorted);
        adapter.setOnItemClickListener(this::onAboutItemClick);
        mListView.setAdapter(adapter);
    }

    private void onAboutItemClick(AboutItem item) {
        // The view is reported before the screen changes.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, item.type, item.id);
        getBaseActivity().switchContent(AboutDetailsFragment.newInstance(item.title, item.content));
    }
}
