// Stand-in for android-social-networks' OnCheckIsFriendCompleteListener (not served by any registry): told whether a user is a friend.
package com.androidsocialnetworks.lib.listener;

public interface OnCheckIsFriendCompleteListener extends SocialNetworkListener {

    void onCheckIsFriendComplete(int socialNetworkID, String userID, boolean isFriend);
}
