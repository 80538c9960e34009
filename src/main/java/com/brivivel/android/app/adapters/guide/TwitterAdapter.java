/*
 * Binds twitter4j statuses, given at construction, into rows. Each row has a border chosen by its
 * position, the tweet text, the author's name and handle, a relative time and the author's profile
 * picture.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import twitter4j.Status;

/**
 * Lists tweets with the author's picture, name and "@handle", the time and the text. The row
 * layout and its holder are shared with the timeline's recent tweets and news cards.
 */
public class TwitterAdapter extends ImmutableListCustomViewAdapter<Status, TwitterAdapter.ViewHolder> {

    public TwitterAdapter(Context context, List<Status> items) {
        super(context, R.layout.timeline_item_twitter, items, ViewHolder.class);
    }

    @Override
    protected void bindView(ViewHolder holder, Status item, int position, View view, ViewGroup viewGroup) {
        // The first row gets the full border and the others get border_without_top, set on every
        // bind because rows are recycled.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        holder.text.setText(item.getText());
        holder.username.setText(item.getUser().getName());
        // The screen name gets an at sign in front, so example becomes @example.
        holder.source.setText("@" + item.getUser().getScreenName());
        // The relative time is computed when the row is bound and changes only when the row is
        // bound again.
        holder.time.setText(Utils.getRelativeTimeSpanString(item.getCreatedAt().getTime()));

        // No fit() is used, so the image is decoded at its own size and scaled by the ImageView; a
        // new load into the same view replaces the old request.
        Picasso.with(getContext())
                .load(item.getUser().getBiggerProfileImageURL())
                .placeholder(R.drawable.no_avatar)
                .error(R.drawable.no_avatar)
                .into(holder.imageView);
    }

    public static class ViewHolder {
        @InjectView(R.id.image_view)
        public ImageView imageView;
        @InjectView(R.id.name_text_view)
        public TextView username;
        @InjectView(R.id.source_text_view)
        public TextView source;
        @InjectView(R.id.time_text_view)
        public TextView time;
        @InjectView(R.id.text)
        public TextView text;
    }
}
