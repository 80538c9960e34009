/*
 * Shows a post's visible replies as rows of avatar, name, text and time. The constructor filters
 * the given replies once and passes the result to the base adapter, so later changes to the
 * caller's list do not reach the rows. bindView then fills the injected ViewHolder fields for each
 * reply from its owner's badge attributes, its text and its creation time.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies of a post: author avatar, name, text and time. Hidden replies are left out, as the
 * reply counts leave them out.
 */
public class RepliesAdapter extends ImmutableListCustomViewAdapter<TimelineDetails.Reply, RepliesAdapter.ViewHolder> {

    public RepliesAdapter(Context context, List<TimelineDetails.Reply> replies) {
        // visibleReplies is a static call inside the super(...) argument, since the base class
        // takes the list in its constructor and no instance method can run before it.
        super(context, R.layout.adapter_item_reply, visibleReplies(replies), ViewHolder.class);
    }

    /**
     * Builds a new list in input order; a null input gives an empty list. A reply whose hidden is
     * null counts as visible. For example, three replies where only the second has hidden.status
     * true give a list of the first and third.
     */
    private static List<TimelineDetails.Reply> visibleReplies(List<TimelineDetails.Reply> replies) {
        List<TimelineDetails.Reply> visible = new ArrayList<>();
        if (replies != null) {
            for (TimelineDetails.Reply reply : replies) {
                if (reply.hidden == null || !reply.hidden.status) {
                    visible.add(reply);
                }
            }
        }
        return visible;
    }

    @Override
    protected void bindView(ViewHolder holder, TimelineDetails.Reply item, int position, View view, ViewGroup viewGroup) {
        // The owner, its badge and the badge attributes are read without null checks, so each
        // reply must carry all three.
        Attributes attrs = item.owner.badge.attrs;

        Utils.loadAvatarOrDefault(getContext(), attrs.icon, holder.badgeIcon);
        holder.nameTextView.setText(attrs.name);
        holder.messageTextView.setText(item.text);

        // Both branches set the visibility, so the time view never keeps a state from an earlier
        // bind of the same view.
        if (item.createdAt != null) {
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.timeTextView.setText(Utils.getRelativeTimeSpanString(item.createdAt.getTime()));
        } else {
            holder.timeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The base adapter gets this class in the constructor; the fields are injected from
     * adapter_item_reply by the ButterKnife ids.
     */
    public static class ViewHolder {
        @InjectView(R.id.badge_icon)
        ImageView badgeIcon;
        @InjectView(R.id.name_text_view)
        TextView nameTextView;
        @InjectView(R.id.message_text_view)
        TextView messageTextView;
        @InjectView(R.id.time_text_view)
        TextView timeTextView;
    }
}
