/*
 * Rows of speakers, given at construction, built on the bookmarkable base adapter. After the
 * base's bindView and the bookmark status on the name view, the name is always shown, while
 * position and company go through Utils.setValueOrHide. The photo is loaded with centerInside, so
 * it is scaled to fit without cropping.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BookmarkableItemAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists speakers with their photo, full name (with the bookmark mark), position and company.
 */
public class SpeakersAdapter extends BookmarkableItemAdapter<Speaker, SpeakersAdapter.ViewHolder> {

    /**
     * The helper repository and the app stage id go unchanged to the bookmarkable base.
     */
    public SpeakersAdapter(Context context, List<Speaker> items, HelperRepository helperRepository, String appStageId) {
        super(context, R.layout.adapter_item_speaker, items, ViewHolder.class, helperRepository, appStageId);
    }

    @Override
    protected void bindView(ViewHolder holder, Speaker item, int position, View view, ViewGroup viewGroup) {
        super.bindView(holder, item, position, view, viewGroup);

        updateBookmarkStatus(item, holder.nameTextView);

        // String.format writes a null field as the word null, so a speaker with only a first name
        // shows that name followed by null; unlike position and company, the name is never hidden.
        holder.nameTextView.setText(String.format("%s %s", item.firstName, item.lastName));
        Utils.setValueOrHide(item.position, holder.positionTextView);
        Utils.setValueOrHide(item.company, holder.companyTextView);

        // A missing photo loads null, which shows the speakers placeholder, so a recycled row never
        // keeps the previous speaker's photo.
        Picasso.with(getContext())
                .load(item.photo == null ? null : item.photo.getURL())
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_speakers)
                .placeholder(R.drawable.placeholder_speakers)
                .into(holder.photoImageView);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photoImageView;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.position_text_view)
        TextView positionTextView;
        @InjectView(R.id.company_text_view)
        TextView companyTextView;
    }
}
