// Stand-in for android-social-networks' base listener (not served by any registry): the failure callback every request listener has.
package com.androidsocialnetworks.lib.listener;

public interface SocialNetworkListener {

    /**
     * @param requestID one of the {@code SocialNetwork.REQUEST_*} ids
     */
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
