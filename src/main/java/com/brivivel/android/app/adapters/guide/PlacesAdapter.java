/*
 * Shows places with a bookmark state, a name, an address and a map pin icon, on top of the
 * bookmark handling in BookmarkableItemAdapter.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BookmarkableItemAdapter;

import java.util.List;

/**
 * Adapter for {@link Place} items.
 */
public class PlacesAdapter extends BookmarkableItemAdapter<Place, PlacesAdapter.ViewHolder> {

    public PlacesAdapter(
            Context context,
            List<Place> items,
            HelperRepository helperRepository,
            String appStageId) {
        super(context, R.layout.adapter_item_place, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder holder, Place item, int position, View view, ViewGroup viewGroup) {
        // The base bind runs first, so its part of the row is set up before this method fills in
        // the place's own fields.
        super.bindView(holder, item, position, view, viewGroup);

        // The bookmark state is marked on the name view, the same view that gets the name just
        // below.
        updateBookmarkStatus(item, holder.nameTextView);

        Utils.setValueOrHide(item.name, holder.nameTextView);
        Utils.setValueOrHide(item.address, holder.addressTextView);
        // The pin comes from the item's own drawable rather than from a resource id.
        holder.mapPin.setImageDrawable(item.icon);
    }

    public static class ViewHolder {
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.address_text_view)
        TextView addressTextView;
        @InjectView(R.id.map_pin)
        ImageView mapPin;
    }
}
