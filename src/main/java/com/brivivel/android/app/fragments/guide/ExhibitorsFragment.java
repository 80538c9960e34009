/*
 * Lists exhibitors for a searchable feature and picks the adapter shape from how DataUtils groups
 * them. bindList receives the exhibitors and their feature. An empty list gets an empty adapter so
 * that the empty view shows, a single MANUAL group gets one flat adapter, and any other grouping
 * gets a merged list of title rows and per-group adapters. Each adapter's item click reports the
 * viewed object and opens ExhibitorDetailsFragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorsFragment extends SearchableFeatureFragment<Exhibitor, ExhibitorsFeature> {

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void bindList(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {

        // Set before any adapter, so the empty text appears whenever the bound list has no rows.
        mListView.setEmptyView(mEmptyTextView);

        if (exhibitors == null || exhibitors.isEmpty()) {
            ExhibitorsAdapter adapter = new ExhibitorsAdapter(getActivity(), new ArrayList<>(),
                mHelperRepository, mAppStageId);
            adapter.setOnItemClickListener(this::onEmptyListItemClick);
            mListView.setAdapter(adapter);
            return;
        }

        DataUtils.SortedData<Exhibitor> sortedData = DataUtils.sortExhibitors(exhibitors, feature);
        BaseAdapter adapter;

        // A lone MANUAL group is shown without a title row; for example, groups ["MANUAL"] give a
        // flat list, while ["A", "B"] give two titled sections.
        if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")){

            ExhibitorsAdapter manualAdapter = new ExhibitorsAdapter(getActivity(),
                sortedData.data.get(sortedData.groups.get(0)), mHelperRepository, mAppStageId);
            manualAdapter.setOnItemClickListener(this::onManualItemClick);
            adapter = manualAdapter;
            
        } else {

            MergeAdapter mergeAdapter = new MergeAdapter();

            for (String title : sortedData.groups) {
                // The title row is added as not enabled, so it can't be clicked.
                mergeAdapter.addView(generateTitle(title), false);

                ExhibitorsAdapter groupAdapter = new ExhibitorsAdapter(getActivity(),
                    sortedData.data.get(title), mHelperRepository, mAppStageId);
                groupAdapter.setOnItemClickListener(this::onGroupItemClick);
                mergeAdapter.addAdapter(groupAdapter);
            }

            adapter = mergeAdapter;
        }

        mListView.setAdapter(adapter);
    }

    private void onEmptyListItemClick(Exhibitor item) {
        onItemClick(item);
    }

    private void onManualItemClick(Exhibitor item) {
        onItemClick(item);
    }

    private void onGroupItemClick(Exhibitor item) {
        onItemClick(item);
    }

    /**
     * The analytics report goes out before the switch to the details screen, using the feature id
     * and the item's type and id.
     */
    private void onItemClick(Exhibitor item) {
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, item.type, item.id);
        getBaseActivity().switchContent(ExhibitorDetailsFragment.newInstance(item.id));
    }
}
