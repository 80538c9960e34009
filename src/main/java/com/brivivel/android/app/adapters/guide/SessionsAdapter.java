/*
 * Shows sessions with a title, a time line, a location and a track color bar, and marks the ones
 * in the user's schedule. mBookmarked holds the scheduled sessions. onBookmarksNeedInvalidate
 * rebuilds it from the briefcase, redraws the list and passes the event on. Each bind attaches a
 * new ScheduleBookmarkController to the row, with this adapter as its invalidation listener, so a
 * bookmark change in a row comes back here. The Mode given at construction picks the time format.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.ArrayList;
import java.util.List;

public class SessionsAdapter extends ImmutableListCustomViewAdapter<Session, SessionsAdapter.ViewHolder>
        implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    /**
     * Sessions from the current items that are in the schedule, recomputed as a whole on each
     * invalidation.
     */
    private final List<Session> mBookmarked = new ArrayList<>();
    private final String appStageId;
    private Mode mMode;
    private HelperRepository mHelperRepository;
    private BaseBookmarkController.OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;
    private AbstractCustomViewAdapter.OnItemClickListener<Session> mClickListener;

    public SessionsAdapter(Context context, List<Session> items, String appStageId, Mode mode, HelperRepository helperRepository) {
        super(context, R.layout.adapter_item_session, items, ViewHolder.class);

        this.appStageId = appStageId;
        mMode = mode;

        mHelperRepository = helperRepository;

        // Runs last, after mHelperRepository, which it reads, is set. No outer listener can be set
        // yet, so only the local rebuild and the refresh happen here.
        onBookmarksNeedInvalidate();
    }

    @Override
    protected void bindView(ViewHolder holder, Session item, int position, View view, ViewGroup viewGroup) {
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }

        // Formatted in UTC, so the clock time shown is the stored UTC time whatever the device's
        // zone.
        final String sTime = DateUtils.formatDateTime(getContext(), item.startTime.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        final String eTime = DateUtils.formatDateTime(getContext(), item.endTime.getTime(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);

        Utils.setValueOrHide(item.title, holder.titleTextView);

        // A scheduled session gets the bookmark icon left of its title with a small gap. Other
        // sessions have all compound drawables removed, which also clears an icon a recycled row
        // showed.
        if (mBookmarked.contains(item)) {
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    getContext().getResources().getDrawable(R.drawable.ic_bookmarked),
                    null,
                    null,
                    null);
            holder.titleTextView.setCompoundDrawablePadding(
                    getContext().getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            holder.titleTextView.setCompoundDrawables(null, null, null, null);
        }

        // In schedule mode the line reads like "9:00 AM - 10:00 AM" in the device's time style.
        // Otherwise the line shows the start's numeric date and start time, and eTime goes unused.
        if (mMode == Mode.SCHEDULE_FEATURE) {
            Utils.setValueOrHide(
                    String.format("%s - %s", sTime, eTime),
                    holder.timeTextView);
        } else {
            Utils.setValueOrHide(
                    String.format(
                            "%s, %s",
                            DateUtils.formatDateTime(
                                    getContext(),
                                    item.startTime.getTime(),
                                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC
                            ),
                            DateUtils.formatDateTime(
                                    getContext(),
                                    item.startTime.getTime(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC)
                    ),
                    holder.timeTextView
            );
        }

        Utils.setValueOrHide(item.location, holder.locationTextView);

        // -1 marks a session without a track color, and the bar is then transparent.
        if (item.trackColor == -1) {
            holder.trackView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.trackView.setBackgroundColor(item.trackColor);
        }

        // A new controller is made on every bind; it gets this adapter as its invalidation
        // listener and whichever click listener is stored at that moment.
        final ScheduleBookmarkController scheduleBookmarkController = new ScheduleBookmarkController(mHelperRepository, appStageId, view, item);
        scheduleBookmarkController.setOnBookmarksNeedInvalidateListener(this);
        scheduleBookmarkController.setOnItemClickListener(mClickListener);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // Rebuilt from getItems() each time, so sessions no longer in the schedule drop out.
        mBookmarked.clear();

        for (Session session : getItems()) {
            if (mHelperRepository.briefcaseHelper.isInMySchedule(session)) {
                mBookmarked.add(session);
            }
        }
        notifyDataSetChanged();

        // nullSafe lets this run when no outer listener is set.
        Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate());
    }

    public void setOnBookmarksNeedInvalidateListener(BaseBookmarkController.OnBookmarksNeedInvalidateListener onBookmarksNeedInvalidateListener) {
        mOnBookmarksNeedInvalidateListener = onBookmarksNeedInvalidateListener;
    }

    @Override
    public void setOnItemClickListener(AbstractCustomViewAdapter.OnItemClickListener<Session> onItemClickListener) {
        this.mClickListener = onItemClickListener;
    }

    public static class ViewHolder {
        @InjectView(R.id.title_text_view)
        TextView titleTextView;
        @InjectView(R.id.time_text_view)
        TextView timeTextView;
        @InjectView(R.id.location_text_view)
        TextView locationTextView;
        @InjectView(R.id.track_view)
        View trackView;
    }

    /**
     * Chooses the time line: SCHEDULE_FEATURE shows start and end times, and SESSIONS_IN_SPEAKER
     * shows the date and the start time.
     */
    public enum Mode {
        SCHEDULE_FEATURE,
        SESSIONS_IN_SPEAKER
    }
}
