package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The user account. social maps a network name to the account id connected on it; settings holds
 * string values such as "<network>_metadata" (JSON) and "disable_messaging".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {
    public String id;
    public String rev;
    public boolean isBanned;
    /**
     * The maps start empty so lookups work when the server omits them. An explicit JSON null still
     * replaces them.
     */
    public Map<String, String> social = new HashMap<>();
    public Map<String, String> settings = new HashMap<>();
}
