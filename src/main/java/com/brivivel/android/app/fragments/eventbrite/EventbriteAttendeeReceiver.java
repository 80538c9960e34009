package com.brivivel.android.app.fragments.eventbrite;

import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Implemented by the target fragment of the Eventbrite screens (login, order, barcode scanner);
 * it receives the attendee those screens verified.
 */
public interface EventbriteAttendeeReceiver {

    void onEventbriteResponse(EventbriteAttendee attendee);
}
