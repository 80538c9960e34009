package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import timber.log.Timber;

/**
 * Schedule tracks with their colour. Used as the track filter, where a check mark mirrors each
 * track's isChecked, and as plain search results, which show no check marks.
 */
public class TracksAdapter extends ImmutableListCustomViewAdapter<Track, TracksAdapter.ViewHolder> {

    /**
     * Starts empty; content arrives through swap.
     */
    public TracksAdapter(Context context) {
        super(context, R.layout.adapter_item_track, ViewHolder.class);
    }

    public TracksAdapter(Context context, List<Track> items) {
        super(context, R.layout.adapter_item_track, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Track item, int position, View view, ViewGroup viewGroup) {
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        holder.titleTextView.setText(item.title);

        // Tracks without a colour (such as ALL), or with one that does not parse, get no stripe.
        int color = Color.TRANSPARENT;
        // isEmpty covers both null and "". A value that does not parse, such as "blue-ish", is
        // logged and leaves the stripe transparent.
        if (!TextUtils.isEmpty(item.color)) {
            try {
                color = Color.parseColor(item.color);
            } catch (IllegalArgumentException e) {
                Timber.w("unknown track color %s", item.color);
            }
        }
        // The colour is always written, even when transparent, so a recycled row loses the
        // previous track's stripe.
        holder.trackView.setBackgroundColor(color);

        // Check marks only make sense while the adapter serves as a filter, that is when it
        // handles its own item clicks.
        if (mOnItemClickListener != null) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.isChecked);
        } else {
            // GONE rather than INVISIBLE, so plain search results leave no gap where the check
            // mark would be.
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        @InjectView(R.id.track_view)
        View trackView;
        @InjectView(R.id.title_text_view)
        TextView titleTextView;
        @InjectView(R.id.check_box)
        CheckBox checkBox;
    }
}
