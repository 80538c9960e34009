package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * One social network row of the settings: the network's icon and name (android:src and
 * android:text, or else android:contentDescription, in the layout), the connected account's name
 * and a switch. A click on the row
 * connects or disconnects the network; the switch (shown only where it applies) turns the network
 * on or off. The row is "activated" while the network is active, for state-dependent icons.
 */
public class SocialSwitch extends LinearLayout {

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mAccountNameView;
    private Switch mSwitch;

    public SocialSwitch(Context context) {
        this(context, null);
    }

    public SocialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // attachToRoot adds the layout's children to this row. The four ids below must be in
        // widget_social_switch, or the casts give null views.
        LayoutInflater.from(context).inflate(R.layout.widget_social_switch, this, true);
        mIconView = (ImageView) findViewById(R.id.social_switch_icon);
        mTitleView = (TextView) findViewById(R.id.social_switch_title);
        mAccountNameView = (TextView) findViewById(R.id.social_switch_account);
        mSwitch = (Switch) findViewById(R.id.social_switch_toggle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SocialSwitch);
        try {
            // Without a text the row is named by its content description.
            final CharSequence title = a.getText(R.styleable.SocialSwitch_android_text);
            // The View constructor reads android:contentDescription, so it is already set here and
            // can serve as the title.
            mTitleView.setText(title != null ? title : getContentDescription());
            if (a.hasValue(R.styleable.SocialSwitch_android_src)) {
                mIconView.setImageDrawable(a.getDrawable(R.styleable.SocialSwitch_android_src));
            } else {
                mIconView.setVisibility(GONE);
            }
        } finally {
            // Recycled in finally, so the TypedArray goes back even when reading an attribute
            // throws.
            a.recycle();
        }

        // The row starts with no account name and its view gone.
        setAccountName(null);
    }

    /**
     * Name of the connected account; null or empty hides it.
     */
    public void setAccountName(String accountName) {
        // setText takes null as an empty text; the visibility below treats null and empty alike.
        mAccountNameView.setText(accountName);
        mAccountNameView.setVisibility(TextUtils.isEmpty(accountName) ? GONE : VISIBLE);
    }

    /**
     * Sets the switch without going through a click; a listener that is set is told about a
     * change.
     */
    public void setActive(boolean active) {
        // Switch.setChecked calls its checked-change listener only when the value actually
        // changes.
        mSwitch.setChecked(active);
        // setActivated is passed down to the children, so the icon's drawable can follow the
        // active state.
        setActivated(active);
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Called when the switch changes; null removes the listener.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Called when the row (not the switch) is clicked.
     */
    public void setConnectOnClickListener(View.OnClickListener listener) {
        // This sets the row's own click listener. The switch is a separate child and takes its own
        // touches.
        setOnClickListener(listener);
    }
}
