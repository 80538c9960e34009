/*
 * Shows the thank-you card that follows a poll vote, with the poll's relative time and, for public
 * polls only, a show-results button. Tapping that button clears votedAt and removes the marker
 * that PollQuestionTimeLineViewHolder stored under PREFIX, then asks the adapter to update.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;

public class PollThanksTimeLineViewHolder extends TimelineViewHolder {

    /**
     * Store key prefix shared with PollQuestionTimeLineViewHolder, which puts the vote time under
     * PREFIX plus the poll id after a successful vote.
     */
    public static final String PREFIX = "showCongratsFor:";

    @InjectView(R.id.show_results)
    Button showResultsButton;

    private QuickPollEntry mQuickPollEntry;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    protected PollThanksTimeLineViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        QuickPollTimeLineItem quickPollTimeLineItem = (QuickPollTimeLineItem) entry;
        mQuickPollEntry = quickPollTimeLineItem.entry;

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(quickPollTimeLineItem.entry.createdAt.getTime()));

        // Polls that are not public get no results button.
        showResultsButton.setVisibility(mQuickPollEntry.isPublic ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_thanks, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.show_results)
    protected void showResults() {
        // The entry field and the stored marker are both cleared before requestUpdate, so neither
        // still holds the vote time when the update runs.
        mQuickPollEntry.votedAt = 0;
        getBaseSocialContentAdapter().getCustomStore().remove(PREFIX + mQuickPollEntry.id);
        getBaseSocialContentAdapter().requestUpdate();
    }
}
