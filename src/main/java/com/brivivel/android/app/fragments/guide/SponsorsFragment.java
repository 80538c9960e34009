/*
 * Shows the sponsors of one feature, either as one flat list or as titled sections, and opens the
 * details screen for a tapped sponsor. bindList sorts the items into groups through
 * DataUtils.sortSponsors and picks the layout from the group names; every click handler ends in
 * onSponsorClick.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SponsorsFragment extends SearchableFeatureFragment<Sponsor, SponsorsFeature> {

    @Override
    public void bindList(List<Sponsor> items, SponsorsFeature feature) {
        // Setting the empty view first lets a null or empty list show mEmptyTextView.
        mListView.setEmptyView(mEmptyTextView);
        if (items != null && !items.isEmpty()) {
            DataUtils.SortedData<Sponsor> sortedData = DataUtils.sortSponsors(items, feature);

            // Only a lone group named "MANUAL" gets a flat list without a title; every other
            // grouping is shown with a title above each group.
            if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")) {
                SponsorsAdapter adapter = new SponsorsAdapter(getActivity(), sortedData.data.get(sortedData.groups.get(0)), mHelperRepository, mAppStageId);
                adapter.setOnItemClickListener(this::onManualSponsorClick);
                mListView.setAdapter(adapter);
            } else {
                MergeAdapter mergeAdapter = new MergeAdapter();

                for (String group : sortedData.groups) {
                    // Titles are added as disabled views, so only sponsor rows react to taps, in
                    // the order the groups come back from the sort.
                    mergeAdapter.addView(generateTitle(group), false);
                    SponsorsAdapter adapter = new SponsorsAdapter(getActivity(), sortedData.data.get(group), mHelperRepository, mAppStageId);
                    adapter.setOnItemClickListener(this::onGroupedSponsorClick);
                    mergeAdapter.addAdapter(adapter);
                }

                mListView.setAdapter(mergeAdapter);
            }
        } else {
            // An empty adapter is still set so the list has an adapter and shows its empty view.
            SponsorsAdapter adapter = new SponsorsAdapter(getActivity(), new ArrayList<>(), mHelperRepository, mAppStageId);
            adapter.setOnItemClickListener(this::onEmptySponsorClick);
            mListView.setAdapter(adapter);
        }
    }

    private void onManualSponsorClick(Sponsor sponsor) {
        onSponsorClick(sponsor);
    }

    private void onGroupedSponsorClick(Sponsor sponsor) {
        onSponsorClick(sponsor);
    }

    private void onEmptySponsorClick(Sponsor sponsor) {
        onSponsorClick(sponsor);
    }

    /**
     * The view is reported with the feature id, the sponsor's type and its id before the details
     * screen for that id replaces the current content.
     */
    private void onSponsorClick(Sponsor sponsor) {
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, sponsor.type, sponsor.id);
        getBaseActivity().switchContent(SponsorDetailsFragment.newInstance(sponsor.id));
    }
}
