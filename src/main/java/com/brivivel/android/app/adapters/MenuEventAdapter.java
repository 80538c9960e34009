/*
 * Binds event card tuples, supplied through swap, into side menu rows that show the card's name
 * and its icon, loaded by Picasso and rounded by one shared transformation. The check-out button
 * of each row reports that row's tuple to the listener given at construction.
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
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * The checked-in events in the side menu: rounded icon, name and a check-out button. Tapping the
 * row itself is left to the list's item click listener.
 */
public class MenuEventAdapter extends ImmutableListCustomViewAdapter<ReactiveDataFacade.EventCardTuple, MenuEventAdapter.ViewHolder> {

    private final OnCheckoutClickListener mOnCheckoutClickListener;
    private final RoundedTransformation mRoundedTransformation;

    public MenuEventAdapter(Context context, OnCheckoutClickListener onCheckoutClickListener) {
        super(context, R.layout.adapter_item_menu_event, ViewHolder.class);
        mOnCheckoutClickListener = onCheckoutClickListener;

        // The round_radius dimension minus the border size is passed to the transformation
        // together with the border.
        int border = context.getResources().getDimensionPixelSize(R.dimen.event_icon_border);
        mRoundedTransformation = new RoundedTransformation(
                context.getResources().getDimensionPixelSize(R.dimen.round_radius) - border, border);
    }

    @Override
    protected void bindView(ViewHolder holder, ReactiveDataFacade.EventCardTuple item, int position, View view, ViewGroup viewGroup) {
        final EventCard eventCard = item.second;

        holder.nameTextView.setText(eventCard.name);

        // A null URL makes Picasso show the placeholder, so a card with no icon never keeps the
        // icon of the row's previous card.
        String iconUrl = Utils.nullSafe(() -> eventCard.icon.origin.cropUrl, null);

        Picasso.with(getContext())
                .load(iconUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_event)
                .error(R.drawable.placeholder_event)
                .transform(mRoundedTransformation)
                .into(holder.iconImageView);

        // A new listener is set on every bind and captures this row's tuple, so a recycled button
        // reports the event it now shows. The listener field must be non-null, or a tap throws
        // NullPointerException.
        holder.checkoutButton.setOnClickListener(v -> mOnCheckoutClickListener.onCheckoutClick(item));
    }

    public interface OnCheckoutClickListener {
        void onCheckoutClick(ReactiveDataFacade.EventCardTuple eventTuple);
    }

    public static class ViewHolder {
        @InjectView(R.id.icon_image_view)
        ImageView iconImageView;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.checkout_button)
        View checkoutButton;
    }
}
