package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.MapFiltersFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.ui.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.observables.AndroidObservable;

/**
 * Base of the two tabs of a map feature, the map and the list of places. It finds the feature in
 * the config, tells the tab once per view that the feature is there, and then hands it the groups
 * to show: the groups chosen in the filter screen, or all of them. The filter screen is opened
 * from the layout's filter button or, without one, from the action bar.
 */
public abstract class BaseMapFragment extends BaseAppFragment {

    /**
     * Argument keys shared by both tabs; openFilters hands their values on to the filter screen
     * unchanged.
     */
    protected static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";
    protected static final String PARAM_FEATURE_TITLE = "MapFragment.PARAM_FEATURE_TITLE";
    protected static final String PARAM_SELECTED_GROUPS = "MapFragment.PARAM_SELETECTED_GROUPS";

    /**
     * Null until the config has been loaded.
     */
    protected MapFeature mMapFeature;

    @Optional
    @InjectView(R.id.filter_button)
    protected View mFilterButton;

    /**
     * Reset with every new view, so onFeatureInitialized runs once per view and not once per
     * config update.
     */
    private boolean mFeatureInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the action bar filter item is never created or prepared.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFeatureInitialized = false;
        // Every config emission reaches onConfigLoaded, and the subscription is cancelled when the
        // view is destroyed.
        unsubscrubeOnDestroyView(AndroidObservable
                .bindFragment(this, getBaseActivity().getHoustonProvider().getApplicationConfig())
                .subscribe(this::onConfigLoaded));
    }

    private void onConfigLoaded(AppStageConfig config) {
        // The cast expects the id in the arguments to name a map feature.
        final MapFeature feature = (MapFeature) config.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));

        // The feature is gone from the config, so the user is sent to the timeline.
        if (feature == null) {
            getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
            return;
        }

        mMapFeature = feature;
        // The config may arrive several times. Only the first arrival for this view runs
        // onFeatureInitialized, but every arrival refreshes the menu and the groups.
        if (!mFeatureInitialized) {
            mFeatureInitialized = true;
            onFeatureInitialized();
        }
        // hasGroups may have changed, so the visibility of the filter item is computed again.
        getActivity().supportInvalidateOptionsMenu();

        onFilterUpdated(getSelectedGroups());
    }

    /**
     * The groups whose ids came in the arguments, or every group of the feature when no choice was
     * passed. Always a new list.
     */
    private List<Group> getSelectedGroups() {
        // Copied so that onFilterUpdated may reorder the list without touching the feature's own
        // array.
        final List<Group> groups = mMapFeature.groups != null
                ? new ArrayList<>(Arrays.asList(mMapFeature.groups))
                : new ArrayList<>();

        final List<String> selectedIds = getArguments().getStringArrayList(PARAM_SELECTED_GROUPS);
        // A missing selection means no filter, so every group is shown; an empty selection shows
        // none.
        if (selectedIds == null) {
            return groups;
        }

        final List<Group> selected = new ArrayList<>();
        for (Group group : groups) {
            // The order follows the feature's groups, not the selection, and ids with no matching
            // group are ignored. For example, groups [a, b, c] with selection [c, a] give [a, c].
            if (selectedIds.contains(group.id)) {
                selected.add(group);
            }
        }
        return selected;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.map_filter, menu);
    }

    /**
     * The action bar's filter is offered only when the layout has no filter button and the
     * feature has groups to choose from.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem filterItem = menu.findItem(R.id.action_map_filter);
        if (filterItem != null) {
            filterItem.setVisible(mFilterButton == null && hasGroups());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map_filter) {
            openFilters();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Optional
    @OnClick(R.id.filter_button)
    protected void openFilters() {
        // This guards both the button path and the menu path, before the config has loaded or when
        // there are no groups.
        if (!hasGroups()) {
            return;
        }
        // Passes the current selection, null when there is none, so the filter screen starts from
        // what is shown now.
        getBaseActivity().switchContent(MapFiltersFragment.newInstance(
                getArguments().getString(PARAM_FEATURE_ID),
                getArguments().getString(PARAM_FEATURE_TITLE),
                getArguments().getStringArrayList(PARAM_SELECTED_GROUPS),
                isList()));
    }

    private boolean hasGroups() {
        return mMapFeature != null && mMapFeature.groups != null && mMapFeature.groups.length > 0;
    }

    /**
     * True for the list tab; the filter screen returns to the same kind of tab.
     */
    protected abstract boolean isList();

    /**
     * Called once per view, when the feature is first there ({@link #mMapFeature} is set).
     */
    protected abstract void onFeatureInitialized();

    /**
     * Called with the groups to show each time the feature is loaded; the list may be reordered.
     */
    public abstract void onFilterUpdated(List<Group> selectedGroups);
}
