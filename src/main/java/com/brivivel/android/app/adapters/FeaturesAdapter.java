/*
 * Side menu rows for features that arrive through swap; the row at mSelectedIndex gets the active
 * icon from FeaturesUtils and the selected view state, and every other row gets the inactive ones.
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
import com.brivivel.android.app.utils.FeaturesUtils;

/**
 * Side menu entries, one per feature. The selected entry shows its active icon.
 */
public class FeaturesAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesAdapter.ViewHolder> {

    /**
     * Index into this adapter's items; -1 until an entry is selected.
     */
    private int mSelectedIndex = -1;

    public FeaturesAdapter(Context context) {
        super(context, R.layout.adapter_item_feature, ViewHolder.class);
    }

    public void setSelectedIndex(int selectedIndex) {
        mSelectedIndex = selectedIndex;
        // Redraws every row, so the old entry loses the active look and the new one gains it; an
        // index outside the list, such as -1, leaves all rows inactive.
        notifyDataSetChanged();
    }

    @Override
    protected void bindView(ViewHolder holder, Feature item, int position, View view, ViewGroup viewGroup) {
        // Selection goes by position, so after a swap that reorders or removes features the index
        // must be set again.
        boolean active = position == mSelectedIndex;

        holder.icon.setImageDrawable(FeaturesUtils.getIconResource(getContext(), item, active));
        holder.text.setText(item.name);
        view.setSelected(active);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.text)
        TextView text;
    }
}
