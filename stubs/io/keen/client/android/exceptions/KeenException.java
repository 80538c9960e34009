// Stand-in for Keen IO's Android client KeenException (not served by any registry): a failure of the analytics client.
package io.keen.client.android.exceptions;

public class KeenException extends Exception {

    public KeenException(String message) {
        super(message);
    }
}
