// Stand-in for android-social-networks' SocialNetworkException (not served by any registry): a request a network refuses.
package com.androidsocialnetworks.lib;

public class SocialNetworkException extends RuntimeException {

    public SocialNetworkException(String message) {
        super(message);
    }
}
