/*
 * Page of timeline items exposed as a Streamable: getItems hands back the inherited items list,
 * and getCursor hands back the cursor the server returned with the page.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLineResponse extends ListResponse<AbstractTimeLineContentItem> implements Streamable<AbstractTimeLineContentItem> {

    public String cursor;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<AbstractTimeLineContentItem> getItems() {
        return items;
    }
}
