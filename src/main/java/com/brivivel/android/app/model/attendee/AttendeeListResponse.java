/*
 * A server list of attendees; properties it does not know are ignored, not errors.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttendeeListResponse extends ListResponse<Attendee> {
}
