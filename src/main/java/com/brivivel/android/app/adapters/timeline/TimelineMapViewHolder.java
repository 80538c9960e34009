package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.custom.MapCustomTimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Event map row: a static map image of the event's places under the event name; a tap opens the
 * map feature it was made from.
 */
public class TimelineMapViewHolder extends TimelineViewHolder {

    @InjectView(R.id.title_text_view)
    TextView mTitleTextView;

    @InjectView(R.id.image_view)
    ImageView mMapImageView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    private MapCustomTimeLineItem mItem;

    public TimelineMapViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem item, Context context) {
        // Kept for onClick, which acts on the item bound last.
        mItem = (MapCustomTimeLineItem) item;

        Utils.setValueOrHide(mItem.eventName, mTitleTextView);
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(mItem.getTimeStamp().getTime()));

        // Loading into a view that is already loading drops the earlier request, so a recycled row
        // does not show the previous map. fit() waits until the view is measured.
        Picasso.with(context)
                .load(mItem.mapImageUrl)
                .fit()
                .centerCrop()
                .into(mMapImageView);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_map, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.map_pin_venue;
    }

    @Override
    public void onClick(View v) {
        // The id is read before the asynchronous config lookup, so a later rebind does not change
        // the target.
        final String featureId = mItem.featureId;
        final BaseAppActivity activity = getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity();
        // The map screen is titled by the feature, so the feature is looked up in the current
        // config; if it is gone, the tap does nothing.
        activity.getHoustonProvider().getApplicationConfig().first()
                .subscribe(config -> {
                    Feature feature = config.data.getFeatureById(featureId);
                    // A feature that is missing from the config is skipped without any message.
                    if (feature != null) {
                        activity.switchContent(MapFragment.newInstance(feature.id, feature.name));
                    }
                });
    }
}
