/*
 * Maps the feed service's nested JSON reply onto plain fields, and getEntries flattens
 * responseData.feed.entries into one list that is never null. Each entry takes its first image URL
 * while its content is being set. Its publishedDate goes through a lenient deserializer that tries
 * several RFC 822 patterns, then Jackson's own date parsing, and falls back to null.
 */
package com.brivivel.android.app.model.rss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RSS feed loaded through the feed service:
 * {"responseData": {"feed": {..., "entries": [...]}}, "responseDetails": ..., "responseStatus": 200}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RssFeed {

    public ResponseData responseData;
    public String responseDetails;
    public int responseStatus;

    /**
     * The feed's entries in feed order; empty when the service returned no feed.
     */
    public List<RssEntry> getEntries() {
        // A missing level anywhere in the envelope gives the immutable empty list, so callers need
        // no null checks but must not add to the result.
        if (responseData == null || responseData.feed == null || responseData.feed.entries == null) {
            return Collections.emptyList();
        }
        return responseData.feed.entries;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseData {
        public Feed feed;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Feed {
        public String feedUrl;
        public String title;
        public String link;
        public String author;
        public String description;
        public String type;
        public List<RssEntry> entries;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RssEntry {

        /**
         * Captures the quoted src value of an img tag, ignoring case so IMG and SRC also match;
         * for example <img class="a" src='x.jpg'> yields x.jpg.
         */
        private static final Pattern IMAGE_PATTERN =
                Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

        public String title;
        public String link;
        public String author;
        public String contentSnippet;
        public String content;
        public List<String> categories;

        /** Null when the service sent no date or one that can not be read. */
        @JsonDeserialize(using = FeedDateDeserializer.class)
        public Date publishedDate;

        /** The first image of the content, if any. */
        public String imageURL;

        /**
         * Jackson routes the content property through this setter, so the image is found during
         * deserialization; an imageURL already set, such as from an imageURL property earlier in
         * the JSON, is not overwritten.
         */
        @JsonProperty("content")
        public void setContent(String content) {
            this.content = content;
            if (imageURL == null) {
                imageURL = findImage(content);
            }
        }

        private static String findImage(String html) {
            if (html == null) {
                return null;
            }
            final Matcher matcher = IMAGE_PATTERN.matcher(html);
            // find, not matches, so the tag may sit anywhere in the HTML; only the first match is
            // used.
            return matcher.find() ? matcher.group(1) : null;
        }

        @Override
        public String toString() {
            return "RssEntry{title='" + title + "', publishedDate=" + publishedDate + '}';
        }
    }

    /**
     * Feed dates come as RFC 822 text ("Tue, 13 Jan 2015 08:00:00 -0800"); ISO 8601 text and
     * epoch milliseconds are read too. Anything else gives null.
     */
    public static class FeedDateDeserializer extends JsonDeserializer<Date> {

        private static final String[] RFC_822_FORMATS = {
                "EEE, dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                "dd MMM yyyy HH:mm:ss Z",
                "EEE, dd MMM yyyy HH:mm Z"
        };

        @Override
        public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final JsonToken token = parser.getCurrentToken();
            // A JSON integer is taken as milliseconds since the epoch.
            if (token == JsonToken.VALUE_NUMBER_INT) {
                return new Date(parser.getLongValue());
            }
            final String text = parser.getValueAsString();
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            // Patterns are tried in order and the first that parses wins; a fresh SimpleDateFormat
            // per attempt avoids sharing that non-thread-safe class, and Locale.US keeps day and
            // month names English on any device locale.
            for (String format : RFC_822_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text.trim());
                } catch (ParseException ignored) {
                    // try the next format
                }
            }
            // As a last resort the context's own date parsing covers ISO 8601; its
            // IllegalArgumentException on unreadable text becomes null rather than failing the
            // whole feed.
            try {
                return context.parseDate(text.trim());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
