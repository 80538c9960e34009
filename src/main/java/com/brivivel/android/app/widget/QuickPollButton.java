package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Checkable;

/**
 * An answer button of a quick poll. Its checked state is set by the poll (a click does not toggle
 * it) and is exposed as the drawable state {@code state_checked}, so backgrounds and text colors
 * can mark the chosen answer.
 */
public class QuickPollButton extends Button implements Checkable {

    /**
     * The attribute that onCreateDrawableState adds while the button is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public QuickPollButton(Context context) {
        super(context);
    }

    public QuickPollButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickPollButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshes the drawable state only on an actual change.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked. mergeDrawableStates writes it into that
        // slot, which must exist.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
