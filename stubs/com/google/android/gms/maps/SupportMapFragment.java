// Stand-in for Google Maps' SupportMapFragment (not served by any registry): a support fragment with a blank map view and its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        // A blank FrameLayout here; Google Maps shows a map.
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Returns the map shown by this fragment, or null before its view is created.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
