/*
 * Rows for guide features that arrive through swap, each with the feature's name and the icon from
 * NewFeaturesUtils, which takes no active flag.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.NewFeaturesUtils;
import com.brivivel.android.app.utils.Utils;

/**
 * Guide dashboard in list form: one row per feature with its guide icon and name.
 */
public class FeaturesGuideListAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesGuideListAdapter.ViewHolder> {

    /**
     * Starts with no items; content arrives only through swap.
     */
    public FeaturesGuideListAdapter(Context context) {
        super(context, R.layout.adapter_item_feature_guide, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Feature item, int position, View view, ViewGroup viewGroup) {
        // Only the first row gets the full border drawable and the others get border_without_top;
        // the background is chosen on every bind because a recycled row may carry either one.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        holder.icon.setImageDrawable(NewFeaturesUtils.getIconResource(getContext(), item));
        holder.text.setText(item.name);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.text)
        TextView text;
    }
}
