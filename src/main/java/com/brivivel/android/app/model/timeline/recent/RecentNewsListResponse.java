/*
 * List response whose items each pair a recent news entry with the feed it came from.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentNewsListResponse extends ListResponse<RecentNewsEntry> {
}
