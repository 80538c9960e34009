package com.brivivel.android.app.model.exceptions;

/**
 * An error whose message is written for the user and can be shown as is.
 */
public class ExplainedException extends RuntimeException {

    /**
     * The message reaches the user as is, so internal details do not belong in it.
     */
    public ExplainedException(String userMessage) {
        super(userMessage);
    }

    public ExplainedException(String userMessage, Throwable cause) {
        super(userMessage, cause);
    }
}
