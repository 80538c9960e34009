// Stand-in for appcompat-v7's ActionBar (not served by any registry): hands each call on to the platform's android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * appcompat's ActionBar is abstract with many more members; this stub is concrete and offers only
 * these.
 */
public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    boolean wraps(android.app.ActionBar actionBar) {
        return mActionBar == actionBar;
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        mActionBar.setSubtitle(subtitle);
    }

    public void setIcon(Drawable icon) {
        mActionBar.setIcon(icon);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void show() {
        mActionBar.show();
    }

    public void hide() {
        mActionBar.hide();
    }
}
