/*
 * Displays a quick poll question with up to five option buttons and a vote button. The choice is
 * kept both in a local index and in the adapter's custom store, so it survives rebinding.
 * itemClicked checks one button and records its index, and submit sends that index through the
 * adapter's social provider inside loginedAction. On success the entry is marked voted, and a
 * marker is stored under PollThanksTimeLineViewHolder.PREFIX before the adapter is asked to
 * update. On failure an alert is shown.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.QuickPollButton;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class PollQuestionTimeLineViewHolder extends TimelineViewHolder {

    private QuickPollEntry mQuickPollEntry;

    @InjectView(R.id.question)
    TextView mQuestionTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    /**
     * Five buttons in option order; bindView indexes them 0 to 4, so this list and the id array
     * must stay at five entries.
     */
    @InjectViews({R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5})
    List<QuickPollButton> mButtons;

    /**
     * Index of the checked button, or -1 when none is checked.
     */
    private int selected = -1;

    /**
     * Store key prefix for a poll's saved choice: "poll:" followed by the poll id.
     */
    protected static final String POLL = "poll:";


    protected PollQuestionTimeLineViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        QuickPollTimeLineItem quickPollTimeLineItem = (QuickPollTimeLineItem) entry;
        mQuickPollEntry = quickPollTimeLineItem.entry;

        mQuestionTextView.setText(quickPollTimeLineItem.entry.question);

        List<String> options = quickPollTimeLineItem.entry.options;
        // Options past the fifth get no button; e.g. with 3 options, buttons 0 to 2 show and 3 and
        // 4 are hidden.
        for (int i = 0; i < 5; i++) {
            QuickPollButton button = mButtons.get(i);
            if (i < options.size()) {
                button.setVisibility(View.VISIBLE);
                button.setText(options.get(i));
            } else {
                mButtons.get(i).setVisibility(View.GONE);
            }
            // Every button is unchecked, visible or not, so a recycled holder never keeps the
            // previous poll's check.
            button.setChecked(false);
        }

        // Reset before restoring, so a poll with no stored choice starts with nothing selected.
        selected = -1;

        Integer pos = (Integer) getBaseSocialContentAdapter().getCustomStore().get(POLL + mQuickPollEntry.id);

        if(pos != null) {
            // Replays a click to check the button and set selected; this also writes the same
            // index back to the store.
            itemClicked(mButtons.get(pos));
        }

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(quickPollTimeLineItem.entry.createdAt.getTime()));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_question, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }

    @SuppressWarnings("unused")
    @OnClick({R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5})
    protected void itemClicked(View view) {
        for (int i = 0; i < mButtons.size(); i++) {
            QuickPollButton button = mButtons.get(i);
            if (view == button) {
                selected = i;
                button.setChecked(true);
                getBaseSocialContentAdapter().getCustomStore().put(POLL + mQuickPollEntry.id, i);
            } else {
                button.setChecked(false);
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.vote)
    protected void submit() {
        getBaseSocialContentAdapter()
                .loginedAction(this::sendVote);
    }

    private void sendVote() {

        // Copied into finals so the callbacks report the poll and choice that were actually sent,
        // even if this holder is rebound to another poll before the reply arrives.
        final QuickPollEntry pollEntry = mQuickPollEntry;
        final int selectedVal = selected;

        getBaseSocialContentAdapter().mSocialProvider.vote(mQuickPollEntry.id, selected)
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(
                        (r) -> onVoteSucceeded(pollEntry, selectedVal, r),
                        (e) -> onVoteFailed(pollEntry, selectedVal, e)
                );
    }

    private void onVoteSucceeded(QuickPollEntry pollEntry, int selectedVal, String[] r) {
        // voted is one-based: choosing the first option (index 0) stores 1.
        pollEntry.voted = selectedVal + 1;

        long currentTimeMillis = System.currentTimeMillis();

        pollEntry.votedAt = currentTimeMillis;

        // PollThanksTimeLineViewHolder.showResults removes this timestamp marker again;
        // requestUpdate runs only after both the entry and the store have changed.
        getBaseSocialContentAdapter().getCustomStore().put(PollThanksTimeLineViewHolder.PREFIX + pollEntry.id, currentTimeMillis);
        getBaseSocialContentAdapter().requestUpdate();
        Timber.d("Submited quick poll item %d for %s", selectedVal, pollEntry.id);
    }

    private void onVoteFailed(QuickPollEntry pollEntry, int selectedVal, Throwable e) {
        Timber.e(e, "Error while voting for %s with selected item %d", pollEntry.id, selectedVal);
        Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Failed");
    }
}
