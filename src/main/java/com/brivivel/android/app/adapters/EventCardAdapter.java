/*
 * Binds event cards, given at construction and copied by the base class's swap, into list rows.
 * Each row shows the tuple's second element: its name, its venue through Utils.setValueOrHide, a
 * date range only when a start date exists, and its icon, loaded by Picasso and cropped and
 * rounded by one transformation that all rows share.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists events by their card: rounded icon, name, dates and venue.
 */
public class EventCardAdapter extends ImmutableListCustomViewAdapter<ReactiveDataFacade.EventCardTuple, EventCardAdapter.ViewHolder> {

    /**
     * Built once in the constructor and reused for every row, rather than made again on each bind.
     */
    private final RoundedTransformation mRoundedTransformation;

    public EventCardAdapter(Context context, List<ReactiveDataFacade.EventCardTuple> items) {
        super(context, R.layout.adapter_item_event, items, ViewHolder.class);

        // The border size is subtracted from the round_radius dimension before both go to the
        // transformation; for example, a 40 px radius and a 4 px border give 36 and 4.
        int border = context.getResources().getDimensionPixelSize(R.dimen.event_icon_border);
        mRoundedTransformation = new RoundedTransformation(
                context.getResources().getDimensionPixelSize(R.dimen.round_radius) - border, border);
    }

    @Override
    protected void bindView(ViewHolder holder, ReactiveDataFacade.EventCardTuple item, int position, View view, ViewGroup viewGroup) {
        final EventCard eventCard = item.second;

        holder.nameTextView.setText(eventCard.name);
        Utils.setValueOrHide(eventCard.venue, holder.venueTextView);

        // Visibility is set on both branches because rows are recycled: a date view hidden for a
        // dateless card must be shown again when the row later holds a dated one.
        if (eventCard.startDate != null) {
            long start = eventCard.startDate.getTime();
            // Without an end date the end equals the start, so formatDateRange prints a single day
            // instead of a range.
            long end = eventCard.endDate != null ? eventCard.endDate.getTime() : start;
            holder.dateTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setText(DateUtils.formatDateRange(getContext(), start, end,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        } else {
            holder.dateTextView.setVisibility(View.GONE);
        }

        // A card without an icon loads null, which shows the event placeholder.
        String iconUrl = Utils.nullSafe(() -> eventCard.icon.origin.cropUrl, null);

        // fit() waits until the ImageView is measured and resizes to it, centerCrop fills those
        // bounds, and the rounding runs on the resized bitmap; a new load into the same ImageView
        // replaces the earlier request, so a recycled row does not receive the old card's icon.
        Picasso.with(getContext())
                .load(iconUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(mRoundedTransformation)
                .into(holder.iconImageView);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon_image_view)
        ImageView iconImageView;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.date)
        TextView dateTextView;
        @InjectView(R.id.venue)
        TextView venueTextView;
    }
}
