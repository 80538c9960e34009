// Stand-in for android-social-networks' OnRequestSocialPersonCompleteListener (not served by any registry): told the signed-in person when a current-person request is over.
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.SocialPerson;

public interface OnRequestSocialPersonCompleteListener extends SocialNetworkListener {

    void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
