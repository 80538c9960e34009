/*
 * Placeholder timeline row that shows only the item's relative time, inflating timeline_stub into
 * the frame that TimelineViewHolder builds and putting the message icon on the rail.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;

/**
 * Placeholder row for timeline entries this device cannot show: it tells so and gives the entry's
 * time, so the timeline keeps its order.
 */
public class StubViewHolder extends TimelineViewHolder {

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    public StubViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem item, Context context) {
        // Items without a timestamp hide the time view instead of failing. Both branches set the
        // visibility, so a rebound row does not keep an earlier state.
        if (item.getTimeStamp() != null) {
            mTimeTextView.setVisibility(View.VISIBLE);
            mTimeTextView.setText(Utils.getRelativeTimeSpanString(item.getTimeStamp().getTime()));
        } else {
            mTimeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // The view is not attached here because createView adds it to the content frame itself.
        return inflater.inflate(R.layout.timeline_stub, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_message;
    }
}
