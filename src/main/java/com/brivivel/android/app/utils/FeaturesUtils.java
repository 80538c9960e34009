/*
 * Chooses the side-menu icon for a feature in its normal or active state. An empty icon name gives
 * the default pair, and four names map to fixed drawables. Any other name is resolved at runtime
 * as the drawable named "ic_left_menu_" or "ic_left_menu_active_" plus the icon. When no such
 * drawable exists it falls back to the default pair.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.base.Feature;

import timber.log.Timber;

public class FeaturesUtils {
    /**
     * Index 0 is the normal icon and index 1 the active one, picked by active ? 1 : 0.
     */
    private static int[] DEFAULT_ICONS = {
            R.drawable.ic_left_menu_31,
            R.drawable.ic_left_menu_active_31
    };

    /**
     * Private constructor, so the class is only used through its static method.
     */
    private FeaturesUtils() {}

    public static Drawable getIconResource(Context context, Feature feature, boolean active) {

        Drawable drawable;

        if (TextUtils.isEmpty(feature.icon)) {
            drawable = context.getResources().getDrawable(DEFAULT_ICONS[active ? 1 : 0]);
        } else {
            switch (feature.icon) {
                case "attendee":
                    drawable = active
                            ? context.getResources().getDrawable(R.drawable.ic_left_menu_speakers_3_active)
                            : context.getResources().getDrawable(R.drawable.ic_left_menu_speakers_3);
                    break;
                case "timeline":
                    drawable = active
                            ? context.getResources().getDrawable(R.drawable.ic_left_menu_active_13)
                            : context.getResources().getDrawable(R.drawable.ic_left_menu_13);
                    break;
                case "events":
                    drawable = active
                            ? context.getResources().getDrawable(R.drawable.ic_left_menu_schedule_3_active)
                            : context.getResources().getDrawable(R.drawable.ic_left_menu_schedule_3);
                    break;
                case "eventcode":
                    drawable = active
                            ? context.getResources().getDrawable(R.drawable.ic_left_menu_enter_code_active)
                            : context.getResources().getDrawable(R.drawable.ic_left_menu_enter_code);
                    break;
                default:
                    // For an unknown name getIdentifier returns 0, and getDrawable(0) then throws
                    // Resources.NotFoundException, which lands in the fallback below. Example:
                    // icon "map" looks up ic_left_menu_active_map when active and ic_left_menu_map
                    // otherwise.
                    try {
                        drawable = active
                                ? context.getResources().getDrawable(context.getResources().getIdentifier("ic_left_menu_active_" + feature.icon, "drawable", context.getPackageName()))
                                : context.getResources().getDrawable(context.getResources().getIdentifier("ic_left_menu_" + feature.icon, "drawable", context.getPackageName()));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        Timber.d("can't get icon for: " + feature);
                        drawable = context.getResources().getDrawable(DEFAULT_ICONS[active ? 1 : 0]);
                    }
                    break;
            }
        }
        return drawable;
    }
}
