/*
 * Backs the timeline list. It holds a list of timeline items and maps each item's entry type to a
 * matching view holder that inflates and binds its row. getItemViewType returns the type's
 * ordinal, so ListView recycles a row only into an item of the same type; the recycled holder
 * found in the view tag is then rebound. getView also tells each holder whether its row is the
 * single, top, center or bottom one. swap replaces the list, restores locally stored poll vote
 * times, then notifies the list.
 */
package com.brivivel.android.app.adapters.timeline;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class TimeLineAdapter extends BaseSocialContentAdapter {

    /**
     * The same container given to the base class, kept here under a timeline-specific name.
     */
    protected final SocialAdapterContainer mTimeLineFragment;
    private final LayoutInflater mLayoutInflater;

    /**
     * Replaced wholesale by swap. getCount also accepts null, but getItem assumes a list is
     * present.
     */
    private List<? extends TimeLineItem> items = new ArrayList<>();
    /**
     * When false, no row is ever marked TOP or SINGLE. The first row is treated as continuing a
     * line from above.
     */
    private final boolean startsWithLine;

    public TimeLineAdapter(SocialProvider socialProvider,
                           ObjectMapper objectMapper,
                           boolean startsWithLine,
                           SocialAdapterContainer fragment,
                           Attendee currentAttendee,
                           ReactiveDataFacade dataFacade,
                           FlowUtils flowUtils) {
        super(socialProvider, objectMapper, fragment, currentAttendee, dataFacade, flowUtils);
        this.startsWithLine = startsWithLine;
        mTimeLineFragment = fragment;
        // Relies on the base constructor having already set up getContext.
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public TimeLineItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across swaps.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TimeLineItem item = getItem(position);

        TimelineViewHolder.Position posInTimeLine;

        // Examples with three items: with startsWithLine the rows are TOP, CENTER, BOTTOM; without
        // it they are CENTER, CENTER, BOTTOM. One item gives SINGLE with startsWithLine, and
        // BOTTOM without it, because position 0 equals count minus 1.
        if (getCount() == 1 && startsWithLine) {
            posInTimeLine = TimelineViewHolder.Position.SINGLE;
        } else if (position == 0 && startsWithLine) {
            posInTimeLine = TimelineViewHolder.Position.TOP;
        } else if (position == getCount() - 1) {
            posInTimeLine = TimelineViewHolder.Position.BOTTOM;
        } else {
            posInTimeLine = TimelineViewHolder.Position.CENTER;
        }

        View result;

        // A recycled view is reused only if its tag holds a TimelineViewHolder. The hidden poll
        // row's bare empty layout does not pass this check and is inflated again.
        if (convertView != null && convertView.getTag() instanceof TimelineViewHolder) {
            TimelineViewHolder vh = (TimelineViewHolder) convertView.getTag();
            vh.bindView(item, mLayoutInflater.getContext(), posInTimeLine);
            result = convertView;
        } else {
            TimeLineItem.EntryType entryType = item.getTimeLineType();
            switch (entryType) {
                case POST: {
                    PostViewHolder holder = new PostViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case GROUP: {
                    // Photo groups get PhotosViewHolder only on Honeycomb (API 11) and later.
                    // Older devices get the stub row.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        PhotosViewHolder holder = new PhotosViewHolder(this);
                        result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    } else {
                        result = new StubViewHolder(this).createView(mLayoutInflater, parent, item, posInTimeLine);
                    }
                    break;
                }

                // Likes and replies share one holder type, which also reads the item's type.
                case LIKE_STORY:
                case REPLY_STORY: {
                    LikeReplyStoryViewHolder holder = new LikeReplyStoryViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case RECENT_ATTENDEES: {
                    RecentAttendeesViewHolder holder = new RecentAttendeesViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case RECENT_TWITTER: {
                    RecentTwiiterViewHolder holder = new RecentTwiiterViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case RECENT_NEWS: {
                    RecentNewsViewHolder holder = new RecentNewsViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case QUICK_POLL_QUESTION: {
                    PollQuestionTimeLineViewHolder holder = new PollQuestionTimeLineViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case QUICK_POLL_THANKS: {
                    PollThanksTimeLineViewHolder holder = new PollThanksTimeLineViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case QUICK_POLL_RESULT: {
                    PollResultsTimeLineViewHolder holder = new PollResultsTimeLineViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case QUICK_POLL_HIDDEN: {
                    // A hidden poll takes no holder and no timeline line, just an empty layout.
                    result = mLayoutInflater.inflate(R.layout.empty, parent, false);
                    break;
                }

                case MAP: {
                    TimelineMapViewHolder holder = new TimelineMapViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case LOGIN: {
                    TimelineLoginViewHolder holder = new TimelineLoginViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                case ABOUT: {
                    TimelineAboutViewHolder holder = new TimelineAboutViewHolder(this);
                    result = holder.createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
                }

                // Any entry type without a case here gets the stub row instead of failing.
                default:
                    result = new StubViewHolder(this).createView(mLayoutInflater, parent, item, posInTimeLine);
                    break;
            }
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so every ordinal from getItemViewType falls in the
        // range ListView requires, 0 to count minus 1.
        return TimeLineItem.EntryType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        TimeLineItem item = getItem(position);
        return item.getTimeLineType().ordinal();
    }

    /**
     * The given list is kept by reference, not copied. Vote times are restored before
     * notifyDataSetChanged, so the rows bind with them already in place.
     */
    public void swap(List<? extends TimeLineItem> items) {
        this.items = items;
        for (TimeLineItem item : items) {
            fixVoteTimeIfPoll(item);
        }
        notifyDataSetChanged();
    }


    public List<? extends TimeLineItem> getItems() {
        return items;
    }

    /**
     * Restores the locally stored vote time of a quick poll item, if any.
     */
    private void fixVoteTimeIfPoll(TimeLineItem item) {
        if (item instanceof QuickPollTimeLineItem) {
            QuickPollTimeLineItem quickPollTimeLineItem = (QuickPollTimeLineItem) item;
            // The key is the thanks holder's PREFIX followed by the poll entry id. The stored
            // value must be a Long or the cast fails. A missing key leaves the server's votedAt
            // unchanged.
            Long votedAt = (Long) getCustomStore().get(PollThanksTimeLineViewHolder.PREFIX + quickPollTimeLineItem.entry.id);
            if (votedAt != null) {
                quickPollTimeLineItem.entry.votedAt = votedAt;
            }
        }
    }
}
