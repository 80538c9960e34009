// Stand-in for Keen IO's Android client KeenInitializationException (not served by any registry): the client was set up with unusable settings.
package io.keen.client.android.exceptions;

public class KeenInitializationException extends KeenException {

    public KeenInitializationException(String message) {
        super(message);
    }
}
