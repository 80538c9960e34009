/*
 * Shows a plain text post in the timeline. inflateView nests the message layout inside the content
 * frame of the shared content row. bindView stores the post and fills the text and the hidden
 * marker. The stored post then supplies the id for getCurrentItemId and for the details screen
 * opened on click.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;

import rx.functions.Action0;

public class PostViewHolder extends ContentViewHolder {

    @InjectView(R.id.message_text_view) TextView message;
    @InjectView(R.id.hidden_textview) View hiddenTextView;

    /**
     * Set by bindView and null until then, so getCurrentItemId and the click action depend on a
     * prior bind.
     */
    private TimeLinePost mPost;

    public PostViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bindView(TimeLineItem entry, Context ctx) {
        super.bindView(entry, ctx);
        // The cast holds because TimeLineAdapter creates this holder only for POST items. On
        // recycling, getItemViewType hands back a view of the same type.
        mPost = (TimeLinePost)entry;

        TimeLinePostContentEntry postEntry = mPost.entry;
        message.setText(postEntry.attrs.text);
        // GONE rather than INVISIBLE, so a visible post leaves no empty gap where the marker would
        // be.
        hiddenTextView.setVisibility(postEntry.hidden.status ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        View v = super.inflateView(inflater, parent);
        // The parent layout must contain content_frame. attachToRoot is true, so the message
        // layout is added straight into that container and the outer view is returned.
        final ViewGroup container = (ViewGroup)v.findViewById(R.id.content_frame);
        inflater.inflate(R.layout.timeline_message, container, true);
        return v;
    }

    @Override
    protected String getCurrentItemId() {
        return mPost.id;
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_message;
    }

    @Override
    public void onClick(View v) {
        // Navigation runs inside the adapter's loginedAction. The post id is read from mPost when
        // the action runs, not when the listener is created.
        getBaseSocialContentAdapter().loginedAction(new Action0() {
            @Override
            public void call() {
                getBaseSocialContentAdapter()
                        .getSocialAdapterContainer().getBaseActivity().switchContent(
                                PostDetailsFragment.newInstance(mPost.id, false)
                        );
            }
        });

    }
}
