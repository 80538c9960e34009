/*
 * Reads a list response whose items are raw tweet JSON. The items setter installs a per-element
 * deserializer that turns each item's tree back into text and hands it to twitter4j to build a
 * Status.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.List;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

/**
 * Recent tweets of the app's Twitter query; each item is a tweet in Twitter's own JSON form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentTweetsListResponse extends ListResponse<Status> {

    /**
     * contentUsing applies the deserializer to each element rather than to the list itself.
     */
    @JsonProperty("items")
    @JsonDeserialize(contentUsing = StatusDeserializer.class)
    public void setItems(List<Status> items) {
        this.items = items;
    }

    public static class StatusDeserializer extends JsonDeserializer<Status> {
        @Override
        public Status deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final JsonNode node = parser.readValueAsTree();
            try {
                // The tree is written back to a JSON string because the twitter4j factory parses
                // text.
                return TwitterObjectFactory.createStatus(node.toString());
            } catch (TwitterException e) {
                // A twitter4j parse failure becomes a Jackson mapping exception, which fails the
                // whole response.
                throw context.mappingException("not a tweet: " + e.getMessage());
            }
        }
    }
}
