package com.brivivel.android.app.utils;

/**
 * Marker for fragments that the activity's object graph injects when they are attached.
 */
public interface Injectable {
}
