/*
 * Turns backend date values into java.util.Date for Jackson: integer tokens become epoch
 * milliseconds, and strings are matched against one ISO-8601 pattern whose groups fill a calendar
 * set to the parsed zone. Non-blank text that does not match the pattern raises Jackson's
 * weird-string error instead of returning null.
 */
package com.brivivel.android.app.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads full ISO-8601 timestamps as the backend writes them, with any number of fraction
     * digits and an optional zone, e.g. "2015-03-12T10:22:33.123456+01:00",
     * "2015-03-12T10:22:33Z" or "2015-03-12 10:22:33" (no zone means UTC). A plain date
     * ("2015-03-12") is midnight UTC, and a number is taken as epoch milliseconds. Empty text
     * gives null.
     */
    public static class FullDateDeserializer extends JsonDeserializer<Date> {

        /**
         * Groups 1-3 are the date, 4-6 the time (minutes needed with hours, seconds optional), 7
         * the fraction digits and 8 the zone.
         */
        private static final Pattern ISO_DATE = Pattern.compile(
                "(\\d{4})-(\\d{2})-(\\d{2})"
                        + "(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
                        + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

        @Override
        public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            final JsonToken token = parser.getCurrentToken();
            // Checked before reading text, so a numeric token never reaches the pattern.
            if (token == JsonToken.VALUE_NUMBER_INT) {
                return new Date(parser.getLongValue());
            }
            final String text = parser.getValueAsString();
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            final Date date = parse(text.trim());
            if (date == null) {
                throw context.weirdStringException(text, Date.class, "not an ISO-8601 date");
            }
            return date;
        }

        /**
         * Returns null only when the whole text fails the pattern; callers turn that into an
         * error.
         */
        static Date parse(String text) {
            final Matcher m = ISO_DATE.matcher(text);
            if (!m.matches()) {
                return null;
            }

            final Calendar calendar = new GregorianCalendar(zone(m.group(8)));
            // Clears every field first so fields that are not set below, such as milliseconds when
            // there is no fraction, are zero rather than the current time.
            calendar.clear();
            // Calendar months are zero-based, so "03" becomes 2.
            calendar.set(Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)),
                    intOrZero(m.group(4)),
                    intOrZero(m.group(5)),
                    intOrZero(m.group(6)));

            // Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
            final String fraction = m.group(7);
            if (fraction != null) {
                final String millis = (fraction + "00").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
            }
            return calendar.getTime();
        }

        /**
         * "+01:00" loses its colon to "+0100" and becomes "GMT+01:00"; a bare "+05" is padded to
         * "+0500", giving "GMT+05:00".
         */
        private static TimeZone zone(String zone) {
            if (zone == null || zone.equals("Z")) {
                return TimeZone.getTimeZone("UTC");
            }
            String offset = zone.replace(":", "");
            if (offset.length() == 3) {
                offset = offset + "00";
            }
            return TimeZone.getTimeZone("GMT" + offset.substring(0, 3) + ":" + offset.substring(3));
        }

        /**
         * Absent time groups count as zero, so "2015-03-12" gives 00:00:00.
         */
        private static int intOrZero(String value) {
            return value == null ? 0 : Integer.parseInt(value);
        }
    }
}
