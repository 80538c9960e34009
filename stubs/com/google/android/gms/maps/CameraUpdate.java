// Stand-in for Google Maps' CameraUpdate (not served by any registry): where a map's camera is to move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /** Centre of the view, or null when the update fits bounds instead. */
    final LatLng mTarget;
    final float mZoom;
    /** Box to fit into a mWidth x mHeight area less mPadding on each side, or null. */
    final LatLngBounds mBounds;
    final int mWidth;
    final int mHeight;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }
}
