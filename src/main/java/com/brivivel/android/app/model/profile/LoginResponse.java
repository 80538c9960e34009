package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of a login: register when the server had to create a new profile for the credentials.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    /**
     * The constant names must match the server's lowercase values exactly, so renaming one breaks
     * reading.
     */
    public enum Action {
        login,
        register
    }

    public Action action;
}
