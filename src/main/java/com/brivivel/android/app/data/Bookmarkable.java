package com.brivivel.android.app.data;

import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An item the user can follow; the follow is stored as a FollowBriefcase on its id.
 */
public interface Bookmarkable extends Identifiable {

    /**
     * Fixed per item class, so it is never written to JSON.
     */
    @JsonIgnore
    FollowBriefcase.FollowType getBookmarkType();
}
