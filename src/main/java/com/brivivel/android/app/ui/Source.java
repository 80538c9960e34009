package com.brivivel.android.app.ui;

/**
 * Where a content switch was started from: an ordinary fragment or the left (sliding) menu.
 */
public enum Source {
    FRAGMENT,
    LEFT_MENU
}
