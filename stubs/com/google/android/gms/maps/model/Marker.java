// Stand-in for Google Maps' Marker (not served by any registry): a marker placed on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mSnippet;

    /**
     * Made by the map a marker is added to.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
