/*
 * Shows one place from the map features of the application config. onViewCreated finds the place
 * by id, picks its pin icon from a matching group, fills the name, address and pin views, and then
 * adds a SupportMapFragment child. That child reports back through onInitialized, which adds a
 * marker and centres the camera on the place; because the child is added only after mPlace is
 * found, onInitialized can read it. The move button opens a geo intent, then a google.navigation
 * intent, and shows an alert if neither can start. The instance is retained, so mPlace outlives
 * configuration changes.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.map.SupportMapFragment;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

public class PlaceFragment extends BaseAppFragment implements SupportMapFragment.OnInitializedListener {

    /**
     * Argument key for the place id, set by newInstance and read in onViewCreated.
     */
    private static final String PARAM_PLACE_ID = "PlaceFragment.PARAM_PLACE_ID";

    //if present
    private Place mPlace;

    @InjectView(R.id.name_text_view)
    protected TextView mNameTextView;
    @InjectView(R.id.address_text_view)
    protected TextView mAddressTextView;
    @InjectView(R.id.map_pin)
    protected ImageView mMapPin;

    public static PlaceFragment newInstance(String placeID) {
        PlaceFragment f = new PlaceFragment();
        f.setArguments(Utils.fromStringPair(PARAM_PLACE_ID, placeID));
        return f;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_place;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mPlace across rotation; the view is still rebuilt and the
        // lookup runs again in onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String placeID = getArguments().getString(PARAM_PLACE_ID);

        unsubscrubeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(conf -> {
                        // stop at the first place with the requested id
                        features:
                        for(MapFeature mf : conf.data.getFeaturesByClass(MapFeature.class)) {
                            for (Place p : mf.places) {
                                if (placeID.equals(p.id)) {
                                    mPlace = p;
                                    //set icon
                                    if( mf.groups != null ) {
                                        for (Group g : mf.groups ) {
                                            // A place may list several group ids; every matching
                                            // group overwrites the icon, so the last match in
                                            // mf.groups wins, and with no match iconID keeps the
                                            // value the Place already had.
                                            if( mPlace.getGroup().contains( g.id )) {
                                                int drawable = DataUtils.getPinDrawableFromGroup(g);
                                                mPlace.icon = getResources().getDrawable( drawable );
                                                mPlace.iconID = drawable;
                                            }
                                        }
                                    }
                                    // The labeled break leaves both loops, so the first MapFeature
                                    // in config order that holds the id decides the place.
                                    break features;
                                }
                            }
                        }

                        // When no place matches, the views stay as laid out, no map is added and
                        // the title is not set up.
                        if (mPlace != null) {
                            // Runs after mPlace is set so getTitle returns the place name.
                            getBaseActivity().setupTitle(PlaceFragment.this);

                            Utils.setValueOrHide(mPlace.name, mNameTextView);
                            Utils.setValueOrHide(mPlace.address, mAddressTextView);

                            mMapPin.setImageResource( mPlace.iconID );

                            SupportMapFragment mapFragment = new SupportMapFragment();
                            // This fragment is the target and implements
                            // SupportMapFragment.OnInitializedListener, whose onInitialized draws
                            // the marker.
                            mapFragment.setTargetFragment( this, 0);

                            // replace, rather than add, keeps a single map in the container when
                            // the view is rebuilt and this code runs again.
                            getChildFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_map_root_container, mapFragment)
                                    .commit();
                        }
                    }
                ));
    }

    @OnClick(R.id.button_move)
    public void onMoveToClick() {
        // fall back to Google navigation if no app handles the geo intent
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the geo
            // URI, which leads to the navigation fallback.
            startActivity( getGeoIntent(
                    mPlace.lat,
                    mPlace.lng,
                    mPlace.address));
        } catch (Exception e) {
            Timber.e(e, "ERROR");
            try {
                startActivity( getGoogleNavigationIntent(
                        mPlace.address));
            } catch (Exception e2) {
                Timber.e(e2, "ERROR");
                Utils.showAlert( this.getActivity(), "Can't find app to launch navigation");
            }
        }
    }

    @Override
    public void onInitialized(GoogleMap googleMap) {
        // mPlace is non-null here because the map fragment is added only after the place was
        // found.
        LatLng coords = new LatLng(mPlace.lat, mPlace.lng);

        googleMap.addMarker(new MarkerOptions()
                        .position(coords)
                        .icon(BitmapDescriptorFactory.fromResource(mPlace.iconID))
        );
        // Centres on the place at zoom level 10 without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom( coords, 10));
    }

    /**
     * URLEncoder uses form encoding, so the address "Main St 5" gives
     * "google.navigation:q=Main+St+5".
     */
    public static Intent getGoogleNavigationIntent(String address) {
        Intent i = new Intent( Intent.ACTION_VIEW );
        StringBuilder b = new StringBuilder("google.navigation:");
        try {
            b.append("q=").append(URLEncoder.encode(address, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "ERROR");
        }
        i.setData(Uri.parse(b.toString()));
        return i;
    }

    /**
     * Example: 50.45, 30.52 and "Main St 5" give "geo:50.45,30.52?q=Main+St+5"; spaces become
     * '+', commas stay and other reserved characters such as '#', '&' and '?' are percent-encoded.
     */
    public static Intent getGeoIntent(double lat, double lon, String address) {
        // geo:LATITUDE,LONGITUDE?q=ADDRESS
        Intent i = new Intent( Intent.ACTION_VIEW );
        StringBuilder b = new StringBuilder("geo:");
        b.append( lat ).append(',');
        b.append( lon );
        // A null or empty address leaves only "geo:lat,lon" with no query.
        if (!TextUtils.isEmpty(address)) {
            // Spaces are allowed through Uri.encode so they survive as spaces and can then become
            // '+' instead of "%20".
            address = Uri.encode(address, " ,").replace(' ', '+');
            b.append("?q=").append(address);
        }
        i.setData( Uri.parse( b.toString() ) );
        return i;
    }

    @Override
    public String getTitle(Context context) {
        // Empty until a place is found, since setupTitle can ask before the config arrives.
        return mPlace == null ? "" : mPlace.name;
    }
}
