/*
 * Shows RSS entries as rows with an optional photo, a relative publish time, a title and a
 * snippet, starting from an empty list. Each bind cancels the row's pending image load before
 * starting a new one into a Target kept on the holder. The Target's callbacks decide whether the
 * photo is shown.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class NewsAdapter extends ImmutableListCustomViewAdapter<RssFeed.RssEntry, NewsAdapter.ViewHolder> {
    /**
     * Size in pixels that a loaded image must exceed in both width and height to be shown.
     */
    private static final int IMAGE_MIN_SIZE = 20;


    public NewsAdapter(Context context) {
        super(context, R.layout.adapter_item_news, new ArrayList<>(), ViewHolder.class);
    }

    @Override
    protected void bindView(final ViewHolder holder, RssFeed.RssEntry item, int position, View view, ViewGroup viewGroup) {
        // As in the other guide lists, only the first row keeps its top border.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        // Picasso holds a Target weakly, so the row's holder keeps it. A load still pending for an
        // item the recycled row showed before is cancelled, so its image can not come in late.
        Picasso.with(view.getContext()).cancelRequest(holder.target);
        if (!TextUtils.isEmpty(item.imageURL)) {
            // The new Target is stored on the holder in the same expression, so the next bind of
            // this row can cancel it.
            Picasso.with(view.getContext()).load(item.imageURL).into(holder.target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Both sides must be larger than the limit: a 300 by 20 image is hidden, while
                    // a 300 by 21 image is shown.
                    if (bitmap.getWidth() > IMAGE_MIN_SIZE && bitmap.getHeight() > IMAGE_MIN_SIZE) {
                        holder.photoImageView.setVisibility(View.VISIBLE);
                        holder.photoImageView.setImageBitmap(bitmap);
                    } else {
                        holder.photoImageView.setVisibility(View.GONE);
                    }
                }

                // When the load fails, the image is hidden, so a recycled row shows no earlier one.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    holder.photoImageView.setVisibility(View.GONE);
                }

                // Nothing happens when loading starts; the photo's visibility is decided only when
                // the load ends.
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        } else {
            // With no image URL the photo is hidden at once and no load starts.
            holder.photoImageView.setVisibility(View.GONE);
        }

        // A missing publish date hides the time view, so a recycled row's time does not stay in
        // place.
        if (item.publishedDate != null) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(Utils.getRelativeTimeSpanString(item.publishedDate.getTime()));
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }

        holder.titleTextView.setText(item.title);
        holder.descriptionTextView.setText(item.contentSnippet);
    }

    public static class ViewHolder {
        @InjectView(R.id.photo_image_view)
        ImageView photoImageView;
        @InjectView(R.id.time_text_view)
        TextView timeTextView;
        @InjectView(R.id.title_text_view)
        TextView titleTextView;
        @InjectView(R.id.description_text_view)
        TextView descriptionTextView;
        /**
         * Not injected; holds the row's current image Target, which is null until the first load
         * with a URL.
         */
        Target target;
    }
}
