package com.brivivel.android.app.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * Items placed or sorted by a point in time.
 */
public interface Timestamped {

    /**
     * The moment the item is ordered by. It is derived from the item's own fields, so it is
     * never written to JSON.
     */
    @JsonIgnore
    Date getTimeStamp();
}
