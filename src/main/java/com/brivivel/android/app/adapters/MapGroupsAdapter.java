/*
 * Rows for map groups that arrive through swap, each with the pin drawable DataUtils picks for the
 * group, the group's name and a check box.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;

/**
 * Map place groups with their pin and a check mark, for the map filter. The check marks mirror
 * each group's isChecked; the filter screen flips them and calls notifyDataSetChanged.
 */
public class MapGroupsAdapter extends ImmutableListCustomViewAdapter<Group, MapGroupsAdapter.ViewHolder> {

    public MapGroupsAdapter(Context context) {
        super(context, R.layout.adapter_item_map_group, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Group item, int position, View view, ViewGroup viewGroup) {
        // The first row gets the full border drawable and the rest get border_without_top, set
        // again on every bind because recycled rows may hold either.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        holder.mapPin.setImageResource(DataUtils.getPinDrawableFromGroup(item));
        holder.nameTextView.setText(item.name);
        // The box only shows the group's isChecked; nothing here writes a tap back to the group,
        // so a change appears only after the Group is updated and the list is redrawn.
        holder.checkBox.setChecked(item.isChecked);
    }

    public static class ViewHolder {
        @InjectView(R.id.map_pin)
        ImageView mapPin;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.check_box)
        CheckBox checkBox;
    }
}
