package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an icon before its text and a background whose color can be changed in code.
 */
public class BrivivelButton extends Button {

    public BrivivelButton(Context context) {
        super(context);
    }

    public BrivivelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrivivelButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the drawable at its own size before the text; null removes the icon.
     */
    public void setImageDrawable(Drawable drawable) {
        // Start position, so the icon is placed before the text.
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Recolors a shape background (keeping its corners and stroke); any other background is
     * replaced by the plain color.
     */
    public void setBackgroundDrawableColor(int color) {
        final Drawable background = getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
            // Redraws the view with the recoloured background.
            invalidate();
        } else {
            setBackgroundColor(color);
        }
    }
}
