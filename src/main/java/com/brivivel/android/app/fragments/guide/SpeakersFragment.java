/*
 * Shows the speakers of one feature as a list, either as one flat list or as sections under
 * titles, and opens a speaker's details on tap. bindList sorts the items into named groups through
 * DataUtils.sortSpeakers and picks the list layout from the group names. Every click handler ends
 * in onSpeakerClick, which reports the view and then swaps in SpeakerDetailsFragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpeakersFragment extends SearchableFeatureFragment<Speaker, SpeakersFeature> {

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    public void bindList(List<Speaker> items, SpeakersFeature feature) {
        // The empty view is attached before any adapter, so an empty or null item list still shows
        // mEmptyTextView instead of a blank list.
        mListView.setEmptyView(mEmptyTextView);
        if (items != null && !items.isEmpty()) {
            DataUtils.SortedData<Speaker> sortedData = DataUtils.sortSpeakers(items, feature);

            // A single group called "MANUAL" gets one plain adapter with no section title; any
            // other result, even a single group with another name, takes the titled branch below.
            if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")) {
                SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), sortedData.data.get(sortedData.groups.get(0)), mHelperRepository, mAppStageId);
                adapter.setOnItemClickListener(this::onManualSpeakerClick);
                mListView.setAdapter(adapter);
            } else {
                MergeAdapter mergeAdapter = new MergeAdapter();

                for (String group : sortedData.groups) {
                    // Each title view is added as not enabled, so taps on a header never reach a
                    // speaker click listener; for groups A and B the rows run title A, A's
                    // speakers, title B, B's speakers.
                    mergeAdapter.addView(generateTitle(group), false);
                    SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), sortedData.data.get(group), mHelperRepository, mAppStageId);
                    adapter.setOnItemClickListener(this::onGroupedSpeakerClick);
                    mergeAdapter.addAdapter(adapter);
                }

                mListView.setAdapter(mergeAdapter);
            }
        } else {
            // An adapter with an empty list is still set so the ListView always has an adapter and
            // can show its empty view.
            SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), new ArrayList<>(), mHelperRepository, mAppStageId);
            adapter.setOnItemClickListener(this::onEmptySpeakerClick);
            mListView.setAdapter(adapter);
        }
    }

    private void onManualSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onGroupedSpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onEmptySpeakerClick(Speaker speaker) {
        onSpeakerClick(speaker);
    }

    private void onSpeakerClick(Speaker speaker) {
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, speaker.type, speaker.id);
        // The details title joins first and last name with one space, so "Ann" and "Lee" give "Ann
        // Lee".
        getBaseActivity().switchContent(
                SpeakerDetailsFragment.newInstance(speaker.id,
                        String.format("%s %s", speaker.firstName, speaker.lastName)));
    }
}
