/*
 * Fills a fixed list of badge rows: each gets a border background chosen by position, the badge's
 * attributes, and an events count looked up by badge id in a map given at construction and shown
 * only when above zero.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * Lists the user's badges (profiles), each with the number of attended events that use it.
 */
public class BadgesAdapter extends ImmutableListCustomViewAdapter<Badge, BadgesAdapter.ViewHolder> {

    /**
     * Badge id to the number of attended events using that badge; badges missing from it are used
     * by no event.
     */
    private final Map<String, Integer> mEventsCountMap;

    /**
     * The map may be null, in which case no row shows a count; it is kept as given, so changes to
     * it show on the next bind.
     */
    public BadgesAdapter(Context context, List<Badge> items, Map<String, Integer> eventsCountMap) {
        super(context, R.layout.adapter_item_badge, items, ViewHolder.class);
        mEventsCountMap = eventsCountMap;
    }

    @Override
    protected void bindView(ViewHolder holder, Badge item, int position, View view, ViewGroup viewGroup) {
        // The background is set on every bind because a recycled row view can move between the
        // first position and later ones.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        Attributes attrs = item.attrs;

        Utils.setValueOrHide(attrs.name, holder.nameTextView);
        Utils.setValueOrHide(attrs.position, holder.positionTextView);
        Utils.setValueOrHide(attrs.company, holder.companyTextView);

        Utils.loadAvatarOrDefault(getContext(), attrs.icon, holder.badgeIcon);

        // A null map and a badge id missing from the map both end as a null count.
        Integer count = mEventsCountMap != null ? mEventsCountMap.get(item.id) : null;

        // Example: with a map of {"b1": 3}, the row for "b1" shows the plural text for 3 and the
        // row for "b2" hides the line.
        if (count == null || count == 0) {
            holder.eventsCountTextView.setVisibility(View.GONE);
        } else {
            // Made visible again because a recycled row may have been hidden for a badge with no
            // events.
            holder.eventsCountTextView.setVisibility(View.VISIBLE);
            // The count is passed twice: once to pick the plural form, once as the format
            // argument.
            holder.eventsCountTextView.setText(getContext().getResources()
                    .getQuantityString(R.plurals.badge_events_count, count, count));
        }
    }

    /**
     * Same ids as the attendee row plus events_count_text_view, all of which adapter_item_badge
     * has to contain.
     */
    public static class ViewHolder {
        @InjectView(R.id.badge_icon)
        ImageView badgeIcon;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.position_text_view)
        TextView positionTextView;
        @InjectView(R.id.company_text_view)
        TextView companyTextView;
        @InjectView(R.id.events_count_text_view)
        TextView eventsCountTextView;
    }
}
