/*
 * Holds the name, company, position and icon URL that prefill a new badge, built from a social
 * network person or an Eventbrite attendee. Being Parcelable, it can be put into Intents and
 * Bundles.
 */
package com.brivivel.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Values to prefill a new badge with, taken from a social network person or an Eventbrite
 * attendee.
 */
public class ProfileDataBundle implements Parcelable {

    public String name;
    public String company;
    public String position;
    public String iconUrl;

    public ProfileDataBundle() {

    }

    public ProfileDataBundle(String name, String company, String position, String iconUrl) {
        this.name = name;
        this.company = company;
        this.position = position;
        this.iconUrl = iconUrl;
    }

    /**
     * A social person gives only a name and an avatar URL, so company and position stay null.
     */
    public static ProfileDataBundle fromSocialPerson(SocialPerson person) {
        return new ProfileDataBundle(person.name, null, null, person.avatarURL);
    }

    /**
     * The attendee's jobTitle becomes position; there is no picture, so iconUrl stays null.
     */
    public static ProfileDataBundle fromEventbriteAttendee(EventbriteAttendee attendee) {
        return new ProfileDataBundle(attendee.name, attendee.company, attendee.jobTitle, null);
    }

    protected ProfileDataBundle(Parcel in) {
        name = in.readString();
        company = in.readString();
        position = in.readString();
        iconUrl = in.readString();
    }

    /**
     * The Parcel constructor reads the strings back in this exact order, so a field added or moved
     * here must change there too, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(company);
        dest.writeString(position);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProfileDataBundle> CREATOR = new Creator<ProfileDataBundle>() {
        @Override
        public ProfileDataBundle createFromParcel(Parcel in) {
            return new ProfileDataBundle(in);
        }

        @Override
        public ProfileDataBundle[] newArray(int size) {
            return new ProfileDataBundle[size];
        }
    };
}
