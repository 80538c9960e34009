/*
 * Rows of exhibitors, given at construction, built on the bookmarkable base adapter. The base's
 * bindView runs first, then the bookmark status is applied to the name view, then the company and
 * booth texts are set or hidden, and finally the logo is loaded.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BookmarkableItemAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists exhibitors with their logo, company name (with the bookmark mark) and booth.
 */
public class ExhibitorsAdapter extends BookmarkableItemAdapter<Exhibitor, ExhibitorsAdapter.ViewHolder> {

    /**
     * The helper repository and the app stage id are passed unchanged to the bookmarkable base.
     */
    public ExhibitorsAdapter(Context context, List<Exhibitor> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_exhibitor, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder holder, Exhibitor item, int position, View view, ViewGroup viewGroup) {
        // Called first, so the base class finishes its part of the binding before this row's own
        // fields are set.
        super.bindView(holder, item, position, view, viewGroup);

        // Runs before the company text is set; both touch the same TextView.
        updateBookmarkStatus(item, holder.nameTextView);

        Utils.setValueOrHide(item.company, holder.nameTextView);
        Utils.setValueOrHide(item.booth, holder.boothTextView);

        // A missing logo loads null, which shows the exhibitors placeholder.
        Picasso.with(getContext())
                .load(item.logo == null ? null : item.logo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(holder.photoImageView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photoImageView;
        @InjectView(R.id.name)
        TextView nameTextView;
        @InjectView(R.id.booth)
        TextView boothTextView;
    }
}
