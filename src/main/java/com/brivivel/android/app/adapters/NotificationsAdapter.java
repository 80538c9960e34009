/*
 * Shows notifications grouped under sticky headers, with one header per event, and lets the user
 * clear an event's notifications from its header. swap takes the notification list and an
 * event-to-card map. It drops notifications at or below each event's cleared version as stored in
 * the briefcase, and hands the rest to the base list. The events list built in swap gives each
 * event its header id, and mEventCardMap supplies each header's name and icon, so swap has to run
 * before any header is drawn. A click on a header's clear button records the clear and runs swap
 * again on the current items.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.notifications.Announcement;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

public class NotificationsAdapter extends ImmutableListCustomViewAdapter<Notification, NotificationsAdapter.NotificationViewHolder> implements StickyListHeadersAdapter {

    /**
     * Event ids in the order they first appear in the last list given to swap; an event's index in
     * this list is its header id.
     */
    private List<String> events = new ArrayList<>();

    private final RoundedTransformation mRoundedTransformation;

    private final int secondaryColor;
    private final BriefcaseHelper mBriefcaseHelper;

    private Map<String, EventCard> mEventCardMap;

    public NotificationsAdapter(Context context, BriefcaseHelper briefcaseHelper) {
        super(context, R.layout.adapter_item_notification, NotificationViewHolder.class);

        // Eight density-independent pixels in screen pixels, used as the corner radius for avatars
        // and event icons; at a density of 2.0 this is 16 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources()
                .getDisplayMetrics());

        mRoundedTransformation = new RoundedTransformation((int) px, 0);

        this.mBriefcaseHelper = briefcaseHelper;

        // Resolved once here and used to color the text that follows the actor's name in story
        // rows.
        secondaryColor = context.getResources().getColor(R.color.default_text_sub_title_color);
    }

    public void swap(List<Notification> notifications, Map<String, EventCard> eventCardMap) {

        mEventCardMap = eventCardMap;

        Set<String> eventSet = new HashSet<>();
        events = new ArrayList<>();

        List<Notification> filtered = new ArrayList<>();

        // Maps an event id to the version it was cleared at; an event with no entry has never been
        // cleared.
        Map<String, String> clearedBfs = new HashMap<>();

        mBriefcaseHelper.forEach(NotificationClearBriefcase.class, bf -> {
            // A briefcase id is the TYPE prefix, one separator character and the event id, so
            // cutting TYPE's length plus one leaves the event id.
            clearedBfs.put(bf.id.substring(NotificationClearBriefcase.TYPE.length() + 1), bf.attrs.version);
        });

        for (Notification notification : notifications) {
            // The event of every notification is recorded, including ones filtered out below, so
            // header ids are counted over the full input.
            if (!eventSet.contains(notification.getEvent())) {
                eventSet.add(notification.getEvent());
                events.add(notification.getEvent());
            }

            String clearedVersion = clearedBfs.get(notification.getEvent());


            // Ids are compared as strings against the cleared version. With a cleared version of
            // "b", id "c" is kept while "a" and "b" are dropped, because a tie also drops the
            // notification.
            if (clearedVersion == null || clearedVersion.compareTo(notification.getId()) < 0) {
                filtered.add(notification);
            }

        }

        super.swap(filtered);

    }

    @Override
    protected void bindView(NotificationViewHolder holder, Notification item, int position, View view, ViewGroup viewGroup) {

        // A story reads as the actor's name followed by the action. Any verb other than "like" is
        // shown as a comment, and any target that is not a post entry is called a photo.
        if (item instanceof AbstractStory) {

            AbstractStory story = ((AbstractStory) item);

            Badge subject = story.entry.actor.badge;
            boolean isLike = story.entry.verb.equals("like");
            String verb = isLike ? "liked" : "commented";
            String object = story.entry.target instanceof TimeLinePostContentEntry ? "post" : "photo";

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(subject.attrs.name);
            String text = String.format(" %s your %s", verb, object);
            stringBuilder.append(text);
            // The span starts where the name ends. For "Ann" and a liked post, the text "Ann liked
            // your post" gets " liked your post", indices 3 to 19, in the secondary color.
            stringBuilder.setSpan(new ForegroundColorSpan(secondaryColor), subject.attrs.name.length(), stringBuilder.length(), 0);

            holder.text.setText(stringBuilder);

            try {

                Picasso.with(getContext())
                        .load(subject.attrs.icon)
                        .placeholder(R.drawable.no_avatar)
                        .fit()
                        .transform(mRoundedTransformation)
                        .into(holder.mainIcon);

            } catch (Exception e) {

                // If building the avatar request throws, the default avatar is loaded instead with
                // the same rounding, so the row still gets an image.
                Picasso.with(getContext())
                        .load(R.drawable.no_avatar)
                        .fit()
                        .transform(mRoundedTransformation)
                        .into(holder.mainIcon);

            }

            // The badge icon and its circle follow the same like-or-comment choice as the text.
            holder.smallIcon.setImageResource(isLike ? R.drawable.ic_heart : R.drawable.ic_message);
            holder.smallIcon.setBackgroundResource(isLike ? R.drawable.notification_like_circle : R.drawable.notification_reply_circle);

            holder.smallIcon.setVisibility(View.VISIBLE);

        } else if (item instanceof Announcement) {

            Announcement announcement = ((Announcement) item);

            holder.text.setText(announcement.entry.text);

            holder.smallIcon.setVisibility(View.GONE);
            // Announcements set no time of their own but share the line below; the small icon is
            // hidden because recycled rows may have shown it, and an avatar load a recycled row
            // still waits for is cancelled, so it can not replace the alert icon.
            Picasso.with(getContext()).cancelRequest(holder.mainIcon);
            holder.mainIcon.setImageResource(R.drawable.ic_alert);
        }

        // The time is set for every item type, from the item's own timestamp.
        holder.time.setText(Utils.getRelativeTimeSpanString(item.getTimeStamp().getTime()));

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {

        final HeaderViewHolder holder;

        // A recycled header view carries its holder in its tag, so only a fresh view is inflated
        // and injected.
        if (convertView != null) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.event_notification_header, viewGroup, false);
            holder = new HeaderViewHolder();
            convertView.setTag(holder);
            ButterKnife.inject(holder, convertView);
        }

        final Notification notification = getItem(position);

        EventCard eventCard = mEventCardMap.get(notification.getEvent());

        // An event missing from the card map gets an empty card, so the header still binds.
        if (eventCard == null) {
            eventCard = new EventCard();
        }

        final EventCard finalEventCard = eventCard;

        // nullSafe yields a null URL instead of throwing when the card has no icon or no origin in
        // the chain.
        Picasso.with(getContext())
                .load(Utils.<String>nullSafe(() -> finalEventCard.icon.origin.cropUrl, null))
                .fit()
                .transform(mRoundedTransformation).into(holder.icon);

        holder.name.setText(eventCard.name);

        holder.clearButton.setOnClickListener(view -> {

            // The click finds the first item in the current list that belongs to this header's
            // event, and clears through that item.
            String event = notification.getEvent();

            Notification lastNotification = null;

            for (Notification n : getItems()) {
                if (TextUtils.equals(event, n.getEvent())) {
                    lastNotification = n;
                    break;
                }
            }

            if (lastNotification != null) {

                mBriefcaseHelper.clearNotification(lastNotification);

                // swap reads the cleared versions again and re-filters the current items, so the
                // list reflects the new clear; the card map is passed through unchanged.
                swap(getItems(), mEventCardMap);
            } else {
                Timber.e("Something wrong, we can not find notification for event %s", event);
            }

        });

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Gives the index of the item's event in events, so all rows of one event share a header
        // and headers follow first-appearance order.
        return events.indexOf(getItem(position).getEvent());
    }

    public static class NotificationViewHolder {

        @InjectView(R.id.main_icon)
        ImageView mainIcon;

        @InjectView(R.id.small_icon)
        ImageView smallIcon;

        @InjectView(R.id.time_text_view)
        TextView time;

        @InjectView(R.id.text)
        TextView text;
    }

    public static class HeaderViewHolder {

        @InjectView(R.id.icon)
        ImageView icon;

        @InjectView(R.id.event_name)
        TextView name;

        @InjectView(R.id.clear)
        View clearButton;
    }
}
