/*
 * Extends the Google Play services map fragment so that, once its view exists, a parent fragment
 * implementing OnInitializedListener receives the map.
 */
package com.brivivel.android.app.fragments.map;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A map placed directly in an activity, or under a parent that doesn't implement the
        // listener, gets no callback.
        if(getParentFragment() != null && getParentFragment() instanceof OnInitializedListener) {
            ((OnInitializedListener) getParentFragment()).onInitialized(getMap());
        }
    }

    public interface OnInitializedListener {
        void onInitialized(GoogleMap googleMap);
    }
}
