// Stand-in for android-social-networks' OnRequestAddFriendCompleteListener (not served by any registry): told when a user has been added as a friend.
package com.androidsocialnetworks.lib.listener;

public interface OnRequestAddFriendCompleteListener extends SocialNetworkListener {

    void onRequestAddFriendComplete(int socialNetworkID, String userID);
}
