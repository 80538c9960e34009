package com.brivivel.android.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivivel.android.app.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A frame that shows either its own children (the content), a progress spinner or an error
 * message. It starts with the content shown.
 */
public class ProgressLayout extends FrameLayout {

    public enum State {
        CONTENT,
        PROGRESS,
        ERROR
    }

    /**
     * How the content is hidden while progress or an error is shown. INVISIBLE keeps the content
     * laid out, so views that need their size (e.g. an image loaded to fit) can still measure.
     */
    public enum HideMode {
        GONE,
        INVISIBLE
    }

    private static final int ERROR_PADDING_DP = 16;

    private final ProgressBar mProgressView;
    private final TextView mErrorView;

    /**
     * Visibility of each hidden content child from before it was hidden.
     */
    private final Map<View, Integer> mContentVisibility = new WeakHashMap<>();

    private State mState = State.CONTENT;
    private HideMode mHideMode = HideMode.GONE;

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mProgressView = new ProgressBar(context);
        mProgressView.setIndeterminate(true);
        mProgressView.setVisibility(GONE);

        mErrorView = new TextView(context);
        mErrorView.setGravity(Gravity.CENTER);
        // Example: 16 dp at density 1.5 gives 24 px; the cast drops any fraction.
        final int padding = (int) (ERROR_PADDING_DP * getResources().getDisplayMetrics().density);
        mErrorView.setPadding(padding, padding, padding, padding);
        mErrorView.setVisibility(GONE);

        // super.addView skips this class's addView. That override would call bringChildToFront on
        // mErrorView before it is added and treat both views as content.
        super.addView(mProgressView, -1, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        super.addView(mErrorView, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Content added later (from XML or in code) follows the current state.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A child added while progress or an error shows is hidden at once and stays hidden until
        // CONTENT is applied.
        if (mState != State.CONTENT) {
            hideContent(child);
        }
        // The progress and error views stay on top of the content.
        bringChildToFront(mProgressView);
        bringChildToFront(mErrorView);
    }

    public void setHideMode(HideMode hideMode) {
        mHideMode = hideMode;
        // Applied at once, so content already hidden switches between GONE and INVISIBLE.
        applyState();
    }

    public void switchState(State state) {
        switchState(state, null);
    }

    /**
     * The message is shown in the error state; without one a generic text is shown.
     */
    public void switchState(State state, String message) {
        mState = state;
        // Only the error state sets the text. In other states the last message stays in the hidden
        // error view.
        if (state == State.ERROR) {
            mErrorView.setText(TextUtils.isEmpty(message)
                    ? getResources().getString(R.string.progress_layout_error) : message);
        }
        applyState();
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // The progress and error views are never treated as content, whatever their position
            // among the children.
            if (child == mProgressView || child == mErrorView) {
                continue;
            }
            if (mState == State.CONTENT) {
                showContent(child);
            } else {
                hideContent(child);
            }
        }
        mProgressView.setVisibility(mState == State.PROGRESS ? VISIBLE : GONE);
        mErrorView.setVisibility(mState == State.ERROR ? VISIBLE : GONE);
    }

    /**
     * The child's own visibility is kept, so a child that was gone stays gone when the content
     * comes back.
     */
    private void hideContent(View child) {
        // Only the first hide records the child's visibility. Hiding again (PROGRESS then ERROR,
        // or a new hide mode) must not record the GONE or INVISIBLE this class set.
        Integer visibility = mContentVisibility.get(child);
        if (visibility == null) {
            visibility = child.getVisibility();
            mContentVisibility.put(child, visibility);
        }
        // A child that was GONE stays GONE. Any other child gets the visibility of the current
        // hide mode.
        child.setVisibility(visibility == GONE ? GONE : hiddenVisibility());
    }

    private void showContent(View child) {
        // Removing the entry lets the next hide record the child's visibility anew. A child that
        // was never hidden keeps whatever it has.
        final Integer visibility = mContentVisibility.remove(child);
        if (visibility != null) {
            child.setVisibility(visibility);
        }
    }

    private int hiddenVisibility() {
        return mHideMode == HideMode.INVISIBLE ? INVISIBLE : GONE;
    }
}
