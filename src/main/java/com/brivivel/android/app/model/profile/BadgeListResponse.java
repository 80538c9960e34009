/*
 * Typed list response whose items are read as Badge; unknown fields are skipped.
 */
package com.brivivel.android.app.model.profile;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BadgeListResponse extends ListResponse<Badge> {
}
