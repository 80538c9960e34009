// Stand-in for Google Maps' BitmapDescriptor (not served by any registry): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
