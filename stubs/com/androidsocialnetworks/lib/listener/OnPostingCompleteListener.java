// Stand-in for android-social-networks' OnPostingCompleteListener (not served by any registry): told when a message or photo has been posted.
package com.androidsocialnetworks.lib.listener;

public interface OnPostingCompleteListener extends SocialNetworkListener {

    void onPostSuccessfully(int socialNetworkID);
}
