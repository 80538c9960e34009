/*
 * Shows a feature's places as pins on a Google map and lets the user switch to the list view of
 * the same feature. When the base class reports the feature ready, a SupportMapFragment is put
 * into the container, and its GoogleMap arrives in onInitialized. onInitialized picks a pin
 * drawable for each place and routes marker taps to the place screen. onFilterUpdated later
 * redraws the markers for the selected groups and fits the camera around them, while the marker
 * snippet, set to the coordinate string, links each marker back to its place.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.fragments.map.SupportMapFragment;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MapFragment extends BaseMapFragment implements SupportMapFragment.OnInitializedListener {

    private GoogleMap mGoogleMap;

    @InjectView(R.id.map_button) View mMapButton;
    @InjectView(R.id.list_button) View mListButton;

    /**
     * Bound to the looper of the thread that constructs the fragment; onFilterUpdated posts its
     * delayed redraw here.
     */
    private Handler mHandler = new Handler();

    public static MapFragment newInstance(String featureID, String featureTitle) {
        return newInstance(featureID, featureTitle, null);
    }

    public static MapFragment newInstance(String featureID, String featureTitle, ArrayList<String> groupsArray) {
        Bundle args = new Bundle();
        args.putString("MapFragment.PARAM_FEATURE_ID", featureID);
        args.putString("MapFragment.PARAM_FEATURE_TITLE", featureTitle);
        args.putStringArrayList("MapFragment.PARAM_SELETECTED_GROUPS", groupsArray);
        MapFragment mapFragment = new MapFragment();
        mapFragment.setArguments(args);
        return mapFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map;
    }

    @Override
    protected boolean isList() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // list tab inactive, map tab active
        mListButton.setBackgroundColor(0xFF474747);
        mMapButton.setBackgroundColor(0xFF616161);
    }

    @Override
    protected void onFeatureInitialized() {
        SupportMapFragment mapFragment = new SupportMapFragment();
        // Replace rather than add keeps at most one child fragment in the container.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_map_root_container, mapFragment).commit();
    }

    @Override
    public void onInitialized(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // A place in several listed groups ends up with the pin of the last matching group in
        // groups order; icon and iconID are set together because markers are built from iconID.
        if (mMapFeature != null && mMapFeature.places != null) {
            if (mMapFeature.groups != null) {
                for (Place p : mMapFeature.places) {
                    for (Group group : mMapFeature.groups) {
                        if (p.getGroup().contains(group.id)) {
                            final int drawable = DataUtils.getPinDrawableFromGroup(group);
                            p.icon = getResources().getDrawable(drawable);
                            p.iconID = drawable;
                        }
                    }
                }
            }

            // Places matched by no group, or every place when groups is null, fall back to the
            // empty pin.
            for (Place p : mMapFeature.places) {
                if (p.icon == null) {
                    p.icon = getResources().getDrawable(R.drawable.map_pin_empty);
                    p.iconID = R.drawable.map_pin_empty;
                }
            }

            // A tap is matched back to its place by comparing the place's LatLng string with the
            // marker snippet, and the first place with equal coordinates wins. Returning true
            // consumes the tap, while false leaves the map's default marker behaviour.
            googleMap.setOnMarkerClickListener(marker -> {
                boolean result = false;
                for (Place place : mMapFeature.places) {
                    final LatLng latLng = new LatLng(place.lat, place.lng);
                    if (latLng.toString().equals(marker.getSnippet())) {
                        getBaseActivity().switchContent(PlaceFragment.newInstance(place.id));
                        result = true;
                        break;
                    }
                }
                return result;
            });
        }


    }

    @OnClick(R.id.list_button)
    public void onListButtonClick() {
        // Only the feature ID and title are carried over, so the list fragment starts with no
        // selected-groups argument.
        MapListFragment listFragment = MapListFragment.newInstance(getArguments().getString("MapFragment.PARAM_FEATURE_ID"), getArguments().getString("MapFragment.PARAM_FEATURE_TITLE"));
        // When opened from the guide, the new fragment is flagged likewise and the current screen
        // is popped through onBackPressed before switching.
        if (isLaunchedFromGuide()) {
            Utils.launchedFromGuide(listFragment);
            getBaseActivity().onBackPressed();
            getBaseActivity().switchContent(listFragment);
        } else {
            getBaseActivity().switchContent(listFragment, false, false);
        }
    }


    @OnClick(R.id.map_button)
    public void onMapButtonClick() {

    }

    @Override
    public void onFilterUpdated(final List<Group> selectedGroups) {
        // With no places or no selection nothing is redrawn and the old markers stay.
        if (mMapFeature.places != null && mMapFeature.places.length != 0 && selectedGroups != null) {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            final int width = display.getWidth();
            final int height = display.getHeight();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            final List<Place> result = new ArrayList<>();
            for (Place place : mMapFeature.places) {
                for (Group group : selectedGroups) {
                    // A place in two selected groups is added once and gets one marker.
                    if (place.getGroup().contains(group.id) && !result.contains(place)) {
                        final LatLng latLng = new LatLng(place.lat, place.lng);
                        result.add(place);
                        builder.include(latLng);
                    }
                }
            }

            // The redraw runs 100 ms later on mHandler: markers are cleared and rebuilt from
            // result, each snippet holding the coordinate string the click listener matches on.
            mHandler.postDelayed(() -> {
                try {
                    mGoogleMap.clear();
                    for (Place place : result) {
                        final LatLng latLng = new LatLng(place.lat, place.lng);
                        mGoogleMap.addMarker(new MarkerOptions().position(latLng).snippet(latLng.toString()).icon(BitmapDescriptorFactory.fromResource(place.iconID)));
                    }

                    // getActivity returns null once the fragment is detached; the markers are then
                    // still drawn but the camera is left where it was.
                    Context ctx = getActivity();
                    if (ctx != null) {
                        // The bounds are fitted into the full width and the height less 80 dp,
                        // with 100 px padding. build throws when no place matched, and the catch
                        // below logs it after the markers were already cleared.
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height - Utils.dipToPixels(ctx, 80), 100));
                    }
                } catch (Exception e) {
                    Timber.e(e, "ERROR");
                }
            }, 100);
        }
    }

}
