/*
 * Rows of sponsors, given at construction, built on the bookmarkable base adapter. After the
 * base's bindView, the bookmark status goes on the name view, then the company is set and the logo
 * is loaded.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.widget.BookmarkableItemAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists sponsors with their logo and company name (with the bookmark mark).
 */
public class SponsorsAdapter extends BookmarkableItemAdapter<Sponsor, SponsorsAdapter.ViewHolder> {

    public SponsorsAdapter(Context context, List<Sponsor> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_sponsor, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder holder, Sponsor item, int position, View view, ViewGroup viewGroup) {
        super.bindView(holder, item, position, view, viewGroup);

        updateBookmarkStatus(item, holder.nameTextView);

        // Set directly rather than hidden, so a null company leaves an empty but visible text
        // view.
        holder.nameTextView.setText(item.company);

        // A null logo loads null, which shows the sponsors placeholder instead of the previous
        // row's logo; centerInside keeps the whole logo inside the view.
        Picasso.with(getContext())
                .load(item.logo == null ? null : item.logo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_sponsors)
                .placeholder(R.drawable.placeholder_sponsors)
                .into(holder.photoImageView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photoImageView;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
    }
}
