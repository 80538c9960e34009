/*
 * Shows a checklist of a map feature's groups and, on Done, reopens the map or list screen
 * filtered to the checked group ids. newInstance stores its inputs as arguments. onViewCreated
 * reads them back, builds the rows sorted by name with the shared ALL row at index 0, and checks
 * rows from the preselected ids. onGroupClick and check keep ALL exclusive with the other rows.
 * The Done handler turns the checked rows into the filter.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.MapGroupsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.MapListFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFiltersFragment extends BaseAppFragment {

	private static final String PARAM_FEATURE_TITLE = "FilterDialog.PARAM_FEATURE_TITLE";
	private static final String PARAM_FEATURE_ID = "FilterDialog.PARAM_FEATURE_ID";
	private static final String PARAM_SELECTED  = "FilterDialog.PARAM_SELECTED";
	private static final String PARAM_IS_LIST = "FilterDialog.PARAM_IS_LIST";

	/**
	 * isList chooses whether Done opens the list screen or the map screen.
	 */
	public static MapFiltersFragment newInstance(String featureID, String title, ArrayList<String> selected, boolean isList) {
		Bundle args = new Bundle();
		args.putStringArrayList(PARAM_SELECTED, selected);
		args.putString(PARAM_FEATURE_ID, featureID);
		args.putString(PARAM_FEATURE_TITLE, title);
		args.putBoolean(PARAM_IS_LIST, isList);

		MapFiltersFragment filterDialog = new MapFiltersFragment();
		filterDialog.setArguments(args);

		return filterDialog;
	}

	@InjectView(R.id.list) ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Done item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Blocks until the config observable emits its first value.
		AppStageConfig appStageConfig = getBaseActivity().getHoustonProvider().getApplicationConfig().toBlockingObservable().first();

		MapFeature feature = (MapFeature) appStageConfig.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));


		// With no feature or no groups, the list never gets an adapter, and Done just closes the
		// screen.
		if (feature == null || feature.groups == null || feature.groups.length == 0) {
			return;
		}

		// Groups are only added when a place's group list holds their id, so groups with no places
		// get no row. A place listed under two groups appears in both.
		Map<Group, List<Place>> data = new HashMap<>();

		for (Place place : feature.places) {
			for (Group group : feature.groups) {
				if (place.getGroup().contains(group.id)) {
					if (data.get(group) == null) {
						data.put(group, new ArrayList<Place>());
					}
					data.get(group).add(place);
				}
			}
		}

		List<Group> groups = new ArrayList<>(data.keySet());
		{
			List<String> selected = getArguments().getStringArrayList(PARAM_SELECTED);
			if (selected == null) {
				selected = new ArrayList<>();
			}

			// Stays true only when no shown group's id is preselected. For example, selected [x]
			// with groups a and b leaves it true.
			boolean allISChecked = true;

			for (Group group : groups) {
				group.isChecked = selected.contains(group.id);

				if (group.isChecked) {
					allISChecked = false;
				}
			}

			Collections.sort(groups, (lhs, rhs) -> lhs.name.compareTo(rhs.name));

			// Inserted after sorting so ALL stays first. check() and the Done handler rely on
			// index 0. ALL is one shared item, so a check left from an earlier visit is cleared.
			Group.ALL.isChecked = false;
			groups.add(0, Group.ALL);

			MapGroupsAdapter mapGroupsAdapter = new MapGroupsAdapter(getActivity());

			mapGroupsAdapter.swap(groups);
			mapGroupsAdapter.setOnItemClickListener(group -> onGroupClick(group));

			mListView.setAdapter(mapGroupsAdapter);

			// ALL was just reset to false, so this click turns it on.
			if (allISChecked) {
				onGroupClick(groups.get(0));
			}
		}
	}

	@Override
	public String getTitle(Context context) {
		return "Filter";
	}

	public void onGroupClick(Group group) {
		// Tapping ALL while it is checked does nothing. ALL is unchecked only when check() sees
		// another row checked.
		if (group.equals(Group.ALL) && group.isChecked) {
			return;
		}

		group.isChecked = !group.isChecked;
		check(group);
	}

	/**
	 * When ALL is picked, every other row is unchecked. After any other row changes, ALL is
	 * checked exactly when no row from index 1 on is checked. With [ALL, A, B] and only A checked,
	 * unchecking A gives a count of 0, so ALL turns back on.
	 */
	private void check(Group group) {

		MapGroupsAdapter mapGroupsAdapter = (MapGroupsAdapter) mListView.getAdapter();
		List<Group> groups = mapGroupsAdapter.getItems();

		if (group.equals(Group.ALL)) {
			for (int i = 1; i < groups.size(); i++) {
				groups.get(i).isChecked = false;
			}
		} else {
			int selected = 0;
			for (int i = 1; i < groups.size(); i++) {
				if (groups.get(i).isChecked) {
					selected++;
				}
			}
			groups.get(0).isChecked = selected == 0;
		}

		mapGroupsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Id 1 is the case handled in onOptionsItemSelected.
		MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, "Done");
		menuItem.setIcon(R.drawable.ic_action_check);
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				MapGroupsAdapter mapGroupsAdapter = (MapGroupsAdapter) mListView.getAdapter();
				// No groups to choose from, so no filter is applied
				if (mapGroupsAdapter == null) {
					getBaseActivity().onBackPressed();
					return true;
				}
				List<Group> groups = mapGroupsAdapter.getItems();

				// The "All" item is checked, so no filter is applied
				if (groups.get(0).isChecked) {
					getBaseActivity().onBackPressed();
				} else {
					// ALL is unchecked on this path, so only real group ids are collected, and by
					// check()'s rule at least one row is checked.
					ArrayList<String> selected = new ArrayList<>();

					for (Group group : groups) {
						if (group.isChecked) {
							selected.add(group.id);
						}
					}

					// Read before onBackPressed, and used to pick the screen that receives the
					// selected ids.
					boolean isList = getArguments().getBoolean(PARAM_IS_LIST);
					getBaseActivity().onBackPressed();
					if (isList) {
						getBaseActivity().switchContent(
							MapListFragment.newInstance(getArguments().getString(PARAM_FEATURE_ID),
								getArguments().getString(PARAM_FEATURE_TITLE),
								selected));
					} else {
						getBaseActivity().switchContent(
							MapFragment.newInstance(getArguments().getString(PARAM_FEATURE_ID),
								getArguments().getString(PARAM_FEATURE_TITLE),
								selected));
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
