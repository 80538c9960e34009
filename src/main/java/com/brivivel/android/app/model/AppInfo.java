package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Metadata of the built app: its name, images, mode, and the access settings checked on the
 * splash screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfo {

    public String id;
    public String name;
    public String splashUrl;
    public String iconUrl;

    /** One event app (no event list). */
    public boolean isSingle;
    /** Social features (login, timeline, chat) are on. */
    public boolean isSocial;

    /**
     * Null when the server sends no settings. Unknown fields are ignored here and in AppInfo, so
     * new server fields do not break parsing.
     */
    public Settings settings;

    /**
     * With passwordProtection on, the app opens only after the password (and the username, when
     * an email is set) is entered; email is also where users ask for access.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {
        public boolean passwordProtection;
        public String username;
        public String password;
        public String email;
    }
}
