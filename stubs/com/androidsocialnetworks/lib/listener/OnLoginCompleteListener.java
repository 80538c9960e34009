// Stand-in for android-social-networks' OnLoginCompleteListener (not served by any registry): told when a login request is over.
package com.androidsocialnetworks.lib.listener;

public interface OnLoginCompleteListener extends SocialNetworkListener {

    void onLoginSuccess(int socialNetworkID);
}
