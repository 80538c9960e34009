// Stand-in for android-social-networks' SocialPerson (not served by any registry): a person's account on a social network.
package com.androidsocialnetworks.lib;

/**
 * Fields are null when the network does not know them.
 */
public class SocialPerson {

    /** The account's id on its network. */
    public String id;
    public String name;
    public String nickname;
    public String profileURL;
    public String avatarURL;

    @Override
    public String toString() {
        return "SocialPerson{id='" + id + "', name='" + name + "', nickname='" + nickname + "'}";
    }
}
