/*
 * Resolves a feature's guide-grid icon by name and tints drawables with a color.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.base.Feature;

import timber.log.Timber;

public class NewFeaturesUtils {

    /**
     * Looks up the drawable named "guide_grid_" plus feature.icon, e.g. "guide_grid_map". An
     * unknown name makes getIdentifier return 0 and getDrawable throw, which falls back to
     * guide_grid_31. An empty icon throws RuntimeException instead.
     */
    public static Drawable getIconResource(Context context, Feature feature) {
        Drawable drawable;
        if (TextUtils.isEmpty(feature.icon)) {
            throw new RuntimeException("icon is empty for: " + feature);
        } else {
            try {
                drawable = context.getResources().getDrawable(context.getResources().getIdentifier("guide_grid_" + feature.icon, "drawable", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                Timber.d("can't get icon for " + feature);
                drawable = context.getResources().getDrawable(R.drawable.guide_grid_31);
            }
        }
        return drawable;
    }
    
    /**
     * Applies a MULTIPLY filter to the given drawable itself and returns it, so white areas take
     * the color and black areas stay black.
     */
    public static Drawable changeColor(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawable;
    }
}
