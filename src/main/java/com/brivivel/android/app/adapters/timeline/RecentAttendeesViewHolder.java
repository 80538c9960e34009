/*
 * Renders a recent-attendees card as a strip of badge views, one per attendee, from the generic
 * recent-item base class. getTitle counts the attendees and createItemView builds each badge.
 * Tapping a badge opens that attendee's activity screen. The more page and bottom button lead to
 * the full attendee list through handleMoreItemsClick.
 */
package com.brivivel.android.app.adapters.timeline;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

public class RecentAttendeesViewHolder extends BaseRecentItemViewHolder<Attendee> {

    public RecentAttendeesViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public String getTitle(RecentItem<Attendee> item) {
        final int size = item.getItems().size();
        // Worked examples: one item gives "1 Person Joined", three give "3 People Joined", and an
        // empty list gives "0 People Joined".
        final String peopleDeclension = size == 1 ? "Person" : "People";
        return String.format("%d %s Joined", size, peopleDeclension);
    }

    @Override
    public String getBottomButtonText() {
        return "Show All";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_badges_last_page;
    }

    /**
     * Opens the full attendee list, not one attendee.
     */
    @Override
    public void handleMoreItemsClick() {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(AttendeeFragment.newInstance());
    }

    @Override
    public View createItemView(ViewGroup parent, int position, Attendee item) {

        // attachToRoot is false, so the view only takes layout params from parent. The caller
        // decides where the view is added.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_timeline_badge, parent, false);
        // The small_margin dimension is converted to pixels for the current density and applied
        // equally on all four sides, inside the border background set next.
        final int padding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.small_margin);
        result.setPadding(padding, padding, padding, padding);

        Utils.setupBackgroundResource(result, R.drawable.border);

        View timeTextView = result.findViewById(R.id.time_text_view);

        TextView nameTextView = (TextView) result.findViewById(R.id.name_text_view);

        TextView positionTextView = (TextView) result.findViewById(R.id.position_text_view);
        TextView companyTextView = (TextView) result.findViewById(R.id.company_text_view);
        ImageView badgeIcon = (ImageView) result.findViewById(R.id.badge_icon);

        // INVISIBLE keeps the time view's space in the layout, so badges line up the same way as
        // badge rows that do show a time.
        timeTextView.setVisibility(View.INVISIBLE);
        Attributes attrs = item.badge.attrs;
        Utils.setValueOrHide(attrs.name, nameTextView);
        Utils.setValueOrHide(attrs.company, companyTextView);
        Utils.setValueOrHide(attrs.position, positionTextView);

        // Picasso is called only for a non-empty icon URL. With no icon, the image view keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(attrs.icon)) {
            Picasso.with(parent.getContext()).load(attrs.icon).into(badgeIcon);
        }
        // The lambda captures item, so each badge opens its own attendee regardless of later
        // binds.
        result.setOnClickListener(v -> openAttendee(item, v));

        return result;
    }

    private void openAttendee(Attendee item, View v) {
        // Reads the adapter field directly instead of through getBaseSocialContentAdapter, and
        // navigates by the attendee's id alone.
        mBaseSocialContentAdapter.getSocialAdapterContainer().getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(item.id));
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_recent_people;
    }

}
