/*
 * Timeline row about the app. bindView fills the title from the app name resource and shows the
 * item's time. Because onClick is overridden, the base class routes the row click here, and the
 * click replaces the current screen through the host activity.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;

/**
 * "About this app" row: names the app and opens the page about the platform it is built on.
 */
public class TimelineAboutViewHolder extends TimelineViewHolder {

    @InjectView(R.id.title_text_view)
    TextView mTitleTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    public TimelineAboutViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem item, Context context) {
        // The app name is put into the timeline_about_title format, so the title follows whatever
        // app_name the build defines.
        mTitleTextView.setText(context.getString(R.string.timeline_about_title, context.getString(R.string.app_name)));
        // There is no null check here, unlike the stub row, so this item must have a timestamp.
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(item.getTimeStamp().getTime()));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_about, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_launcher;
    }

    @Override
    public void onClick(View v) {
        // The activity is reached through the adapter and its container, and each tap builds a new
        // fragment.
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(PoweredByBrivivelFragment.newInstance());
    }
}
