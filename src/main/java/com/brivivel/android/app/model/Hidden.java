package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Hidden state of a server entry. status true means hidden; by tells who hid it ("owner" when the
 * entry's author hid it, who alone still sees it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hidden {

    public static final String BY_OWNER = "owner";

    public boolean status;
    public String by;

    /**
     * Jackson needs the no-argument constructor to create the object before it fills the public
     * fields.
     */
    public Hidden() {

    }

    public Hidden(boolean status, String by) {
        this.status = status;
        this.by = by;
    }

    /**
     * A shown entry has no "by".
     */
    public static Hidden shown() {
        return new Hidden(false, null);
    }

    public static Hidden hidden(String by) {
        return new Hidden(true, by);
    }

    @Override
    public String toString() {
        return "Hidden{status=" + status + ", by='" + by + '\'' + '}';
    }
}
