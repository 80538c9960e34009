/*
 * Lists a feature's places and switches to the map view of the same feature. The base class calls
 * onFeatureInitialized to set up pull-to-refresh, and it calls onFilterUpdated with the chosen
 * groups to rebuild the adapter. The feature's sorting value picks the layout: any non-empty value
 * other than "manual" gives one titled section per group, and anything else gives one flat list
 * ordered by priority. A tapped place opens its place screen.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class MapListFragment extends BaseMapFragment implements SwipeRefreshLayout.OnRefreshListener, Injectable {

    /**
     * Same key string that MapFragment writes literally, so the arguments read back the same in
     * either view.
     */
    private static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";

    /**
     * Both injected values are handed to every PlacesAdapter built here.
     */
    @Inject
    HelperRepository mHelperRepository;
    @Inject
    @AppStageId
    String mAppStageID;

    @InjectView(R.id.map_button)
    View mMapButton;

    @InjectView(R.id.list_button)
    View mListButton;

    @InjectView(R.id.list)
    protected ListView mListView;
    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    public static MapListFragment newInstance(String featureID, String featureTitle) {
        return newInstance(featureID, featureTitle, null);
    }

    public static MapListFragment newInstance(String featureID, String featureTitle, ArrayList<String> groupsArray) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureID);
        args.putString("MapFragment.PARAM_FEATURE_TITLE", featureTitle);
        args.putStringArrayList("MapFragment.PARAM_SELETECTED_GROUPS", groupsArray);
        MapListFragment mapFragment = new MapListFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map_list;
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // list tab active, map tab inactive
        mListButton.setBackgroundColor(0xFF616161);
        mMapButton.setBackgroundColor(0xFF474747);
    }

    @Override
    protected void onFeatureInitialized() {
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

    }

    @OnClick(R.id.list_button)
    public void onListButtonClick() {

    }

    @OnClick(R.id.map_button)
    public void onMapButtonClick() {
        // Only the feature ID and title travel, so the map fragment also gets no selected-groups
        // argument.
        MapFragment mapFragment = MapFragment.newInstance(getArguments().getString(PARAM_FEATURE_ID), getArguments().getString("MapFragment.PARAM_FEATURE_TITLE"));
        if (isLaunchedFromGuide()) {
            Utils.launchedFromGuide(mapFragment);
            getBaseActivity().onBackPressed();
            getBaseActivity().switchContent(mapFragment);
        } else {
            getBaseActivity().switchContent(mapFragment, false, false);
        }
    }

    @Override
    public void onRefresh() {
        // A pull only stops the spinner; nothing is reloaded.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFilterUpdated(final List<Group> selectedGroups) {
        // Without places or a selection, the progress layout shows its error state with the text
        // Empty and the list is left as it was.
        if (mMapFeature.places == null || mMapFeature.places.length == 0 || selectedGroups == null) {
            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
        } else {
            // Only icon is set here, not iconID, and a place in several selected groups keeps the
            // pin of the last one in the order the list had before the sort below.
            for (Place place : mMapFeature.places) {
                for (Group group : selectedGroups) {
                    if (place.getGroup().contains(group.id)) {
                        final int drawable = DataUtils.getPinDrawableFromGroup(group);
                        place.icon = getResources().getDrawable(drawable);
                    }
                }
            }

            // Sorting by name reorders the caller's list in place; the sections and the flat-list
            // scan follow this order.
            Collections.sort(selectedGroups, (lhs, rhs) -> lhs.name.compareTo(rhs.name));

            if (!TextUtils.isEmpty(mMapFeature.sorting) && !mMapFeature.sorting.equals("manual")) {
                MergeAdapter mergeAdapter = new MergeAdapter();
                // Worked case: groups A and B, with p1 in A, p2 in A and B, and p3 in neither.
                // This gives section A [p1, p2], section B [p2], then No type [p3] when no groups
                // argument was given. A place in two groups is listed in both, and a group with no
                // places gets no title.
                for (Group group : selectedGroups) {
                    final List<Place> result = new ArrayList<>();
                    for (Place place : mMapFeature.places) {
                        if (place.getGroup().contains(group.id)) {
                            result.add(place);
                        }
                    }
                    if (!result.isEmpty()) {
                        mergeAdapter.addView(generateTitle(group.name));
                        PlacesAdapter adapter = new PlacesAdapter(getActivity(), result, mHelperRepository, mAppStageID);
                        adapter.setOnItemClickListener(object -> {
                            onPlaceClick(object);
                        });
                        mergeAdapter.addAdapter(adapter);
                    }
                }

                // The No type section is added only when the fragment was created without a
                // selected-groups argument; a passed list, even an empty one, suppresses it.
                if (getArguments().getStringArrayList("MapFragment.PARAM_SELETECTED_GROUPS") == null) {
                    final List<Place> mutableNoGroup = new ArrayList<>();
                    for (Place place : mMapFeature.places) {
                        boolean containsGroup = false;
                        // A place joins No type when it matches none of the selected groups, even
                        // if it has groups of its own.
                        for (Group group : selectedGroups) {
                            if (place.getGroup().contains(group.id)) {
                                containsGroup = true;
                                break;
                            }
                        }
                        if (!containsGroup) {
                            mutableNoGroup.add(place);
                        }
                    }

                    if (!mutableNoGroup.isEmpty()) {
                        mergeAdapter.addView(generateTitle("No type"));
                        PlacesAdapter noTypeAdapter = new PlacesAdapter(getActivity(), mutableNoGroup, mHelperRepository, mAppStageID);
                        noTypeAdapter.setOnItemClickListener(object -> {
                            onPlaceClick(object);
                        });
                        mergeAdapter.addAdapter(noTypeAdapter);
                    }
                }
                mListView.setAdapter(mergeAdapter);
            } else {
                // A place in several selected groups appears once in this flat list.
                final List<Place> result = new ArrayList<>();
                // With the same example the flat list is p1, p2 before PriorityComparator reorders
                // it; the contains check relies on Place equality.
                for (Group group : selectedGroups) {
                    for (Place place : mMapFeature.places) {
                        if (place.getGroup().contains(group.id) && !result.contains(place)) {
                            result.add(place);
                        }
                    }
                }

                Collections.sort(result, new DataUtils.PriorityComparator());
                PlacesAdapter adapter = new PlacesAdapter(getActivity(), result, mHelperRepository, mAppStageID);
                adapter.setOnItemClickListener(object -> {
                    onPlaceClick(object);
                });
                mListView.setAdapter(adapter);
            }
        }
    }

    /**
     * Item clicks from every adapter built in onFilterUpdated lead here.
     */
    private void onPlaceClick(Place selectedItem) {
        getBaseActivity().switchContent(PlaceFragment.newInstance(selectedItem.id));
    }

}
