// Stand-in for android-social-networks' OnRequestRemoveFriendCompleteListener (not served by any registry): told when a user has been removed from the friends.
package com.androidsocialnetworks.lib.listener;

public interface OnRequestRemoveFriendCompleteListener extends SocialNetworkListener {

    void onRequestRemoveFriendComplete(int socialNetworkID, String userID);
}
