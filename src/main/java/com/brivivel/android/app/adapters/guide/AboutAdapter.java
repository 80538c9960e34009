/*
 * Rows of about items, given at construction and copied by the base class's swap, each showing
 * only the item's title.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Lists the entries of an about feature by title.
 */
public class AboutAdapter extends ImmutableListCustomViewAdapter<AboutItem, AboutAdapter.ViewHolder> {

    public AboutAdapter(Context context, List<AboutItem> items) {
        super(context, R.layout.adapter_item_about, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, AboutItem item, int position, View view, ViewGroup viewGroup) {
        // The first row gets the full border drawable and every later row gets border_without_top;
        // both branches set it because recycled rows keep their last background.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        // A null title shows as empty text, since TextView treats null as empty.
        holder.titleTextView.setText(item.title);
    }

    public static class ViewHolder {
        @InjectView(R.id.title_text_view)
        TextView titleTextView;
    }
}
