/*
 * A server list of briefcase entries, typed by the raw Briefcase class; unknown properties are
 * ignored.
 */
package com.brivivel.android.app.model.briefcase;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BriefcaseListResponse extends ListResponse<Briefcase> {
}
