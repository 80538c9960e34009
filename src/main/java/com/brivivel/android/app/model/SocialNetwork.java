package com.brivivel.android.app.model;

/**
 * The networks a profile can be connected to, in the order of the social panel's switches; the
 * names are the keys the server uses ("brivivel" is the app's own e-mail account).
 */
public enum SocialNetwork {
    /**
     * Renaming a constant changes its server key; reordering changes its switch position.
     */
    brivivel, twitter, facebook, google, linkedin
}
