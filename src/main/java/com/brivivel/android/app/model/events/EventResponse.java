/*
 * Deserializes a list response whose items are Event entries, skipping unknown JSON properties.
 */
package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventResponse extends ListResponse<Event> {
}
