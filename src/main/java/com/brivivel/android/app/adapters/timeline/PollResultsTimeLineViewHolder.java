package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Results of a public quick poll the user voted in: every option with its share of the votes as
 * a bar and a percentage; the user's own choice is in bold.
 */
public class PollResultsTimeLineViewHolder extends TimelineViewHolder {

    @InjectView(R.id.question)
    TextView mQuestionTextView;

    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    @InjectView(R.id.options_container)
    LinearLayout mOptionsContainer;

    protected PollResultsTimeLineViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem item, Context context) {
        // Throws ClassCastException for any other item type, so this holder must only get quick
        // poll items.
        QuickPollEntry entry = ((QuickPollTimeLineItem) item).entry;

        mQuestionTextView.setText(entry.question);
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(entry.createdAt.getTime()));

        List<String> options = entry.options;
        List<Integer> results = entry.results;

        // The total counts only the shown options; result entries past the last option are left
        // out.
        int total = 0;
        for (int i = 0; i < options.size(); i++) {
            total += votesAt(results, i);
        }

        // The option rows are rebuilt on every bind, since a recycled row may have shown a poll
        // with another number of options.
        mOptionsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < options.size(); i++) {
            // Not attached here, so the container's layout params apply; the row is added at the
            // end of the loop.
            View row = inflater.inflate(R.layout.timeline_poll_result_option, mOptionsContainer, false);
            TextView optionTextView = (TextView) row.findViewById(R.id.text);
            TextView percentTextView = (TextView) row.findViewById(R.id.percent_text_view);
            ProgressBar bar = (ProgressBar) row.findViewById(R.id.progress_bar);

            // With no votes at all every option shows 0%.
            int percent = total > 0 ? Math.round(votesAt(results, i) * 100f / total) : 0;

            optionTextView.setText(options.get(i));
            // voted counts options from 1.
            optionTextView.setTypeface(null, entry.voted == i + 1 ? Typeface.BOLD : Typeface.NORMAL);
            percentTextView.setText(context.getString(R.string.poll_result_percent, percent));
            // With a maximum of 100 the bar length equals the percentage. Example: 1 vote of 3
            // gives round(33.33) = 33, so three equal options add up to 99.
            bar.setMax(100);
            bar.setProgress(percent);

            mOptionsContainer.addView(row);
        }
    }

    /**
     * Votes for the option at the index; options the results do not cover have none.
     */
    private static int votesAt(List<Integer> results, int index) {
        // A null list, a list shorter than the options, and a null entry all count as zero votes.
        if (results == null || index >= results.size() || results.get(index) == null) {
            return 0;
        }
        return results.get(index);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_result, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }
}
