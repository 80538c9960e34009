/*
 * Describes a map image shown as a page, titled by its about text and passing its image's crop URL
 * as the fragment argument.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.Utils;

public class ExhibitMap implements PagenableItem {
    public com.brivivel.android.app.model.config.Image photo;
    public String about;
    public String type;
    public String id;

    @Override
    public String getPageTitle(Context context) {
        return about;
    }

    @Override
    public Bundle getArgs() {
        // Reads photo.origin.cropUrl directly rather than any resize URL; an empty Bundle is
        // handed to Utils.nullSafe as the fallback for when that chain cannot be read.
        return Utils.nullSafe(() -> Utils.fromStringPair(BaseQueryFragment.PARAM_ARG,
                photo.origin.cropUrl), new Bundle());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ExhibitMap{");
        sb.append("photo='").append(photo).append('\'');
        sb.append(", about='").append(about).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
