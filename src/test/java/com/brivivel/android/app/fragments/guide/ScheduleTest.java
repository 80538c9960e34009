/*
 * Drives the schedule from the guide dashboard: the day pager, a session's speakers and documents,
 * how times are formatted, and the tracks filter. Each test starts a fresh MainActivity on the
 * shipped config, except the last, which first empties the schedule's days through
 * saveServersConfigVersion. A single menu item id opens the tracks filter from the pager and also
 * confirms it from the filter, so chooseTracks and the done steps share one constant.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.ScheduleTracksFragment;

import java.io.IOException;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 1: the schedule of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScheduleTest {

    /**
     * The same item id serves as "tracks" on the pager and as "done" on the tracks filter.
     */
    private static final int MENU_TRACKS_OR_DONE = 1;

    private static final String KEYNOTE = "Opening keynote: Apps by the lake";

    @Test
    public void theScheduleShowsADayPerPageAndASessionOpensWithItsSpeakersAndDocuments() {
        final MainActivity main = startApp();
        tap(shown(main, "Schedule"));

        // Only the title container is searched for the date, so a match elsewhere on screen cannot
        // satisfy it.
        shown(main.findViewById(R.id.title_container), "September 23, 2025");
        shown(main, "08.00 AM");
        shown(main, "Type that reads well on small screens");
        tap(shown(main, KEYNOTE));

        content(main, SessionFragment.class);
        // The expected range has a narrow no-break space (U+202F) before each AM, so a plain space
        // would not match.
        shown(main, "8:00\u202fAM - 9:00\u202fAM");
        tap(shown(main, "Speakers"));
        shown(main, "Ada Lindqvist");
        tap(shown(main, "Documents"));
        tap(shown(main, "opening-keynote.pdf"));

        final Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/lakeside-summit/files/opening-keynote.pdf", opened.getDataString());
    }

    @Test
    public void timesFollowTheDevices24HourSettingAndStayInTheEventsOwnTime() {
        // Forces the 24-hour setting and a device zone different from the event's.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
        final TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            final MainActivity main = startApp();
            tap(shown(main, "Schedule"));

            // The session still shows 08:00 - 09:00, unshifted by the device zone, so times are
            // shown in the event's own time. The default zone is restored in finally so later
            // tests in the same JVM keep their zone.
            shown(main, "09.00");
            shown(main, "08:00 - 09:00");
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void theTracksFilterKeepsAllExclusiveAndShowsOnlyTheChosenTracksSessions() {
        final MainActivity main = startApp();
        tap(shown(main, "Schedule"));
        // All is exclusive: ticking a track unticks All, and tapping All unticks the tracks.
        chooseTracks(main, "Web");
        waitUntil("All unticked", () -> !ticked(main, "All"));
        tap(shown(main, "All"));
        waitUntil("Web unticked", () -> !ticked(main, "Web"));
        tap(shown(main, "Design"));
        waitUntil("All unticked", () -> !ticked(main, "All"));
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);

        content(main, ScheduleFilteredByTracksFragment.class);
        shown(main, "Type that reads well on small screens");
        shown(main, "Accessible by default");
        // find must give null for a session of a track that was not chosen.
        assertNull(find(main.findViewById(R.id.content_frame), "Offline first in practice"));

        // The keynote is of both tracks chosen now: it is listed once.
        main.onBackPressed();
        content(main, SchedulePagerFragment.class);
        chooseTracks(main, "Mobile", "Web");
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        content(main, ScheduleFilteredByTracksFragment.class);
        shown(main, KEYNOTE);
        // The keynote is counted across all rows: it matches two chosen tracks but must appear
        // only once.
        assertEquals(1, rows((ListView) main.findViewById(R.id.list)).stream()
                .filter(row -> row.contains(KEYNOTE)).count());
    }

    @Test
    public void aSessionWithoutFilesHasNoDocumentsTab() {
        final MainActivity main = startApp();
        tap(shown(main, "Schedule"));
        tap(shown(main, "Offline first in practice"));

        content(main, SessionFragment.class);
        // A session without files hides its documents tab and keeps its speakers tab.
        assertEquals(View.VISIBLE, main.findViewById(R.id.speakers_text_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.documents_text_view).getVisibility());
    }

    @Test
    public void theTracksOfAScheduleWithoutDaysCloseOnDone() throws IOException {
        // the tracks are set, the days not yet
        saveServersConfigVersion(data -> feature(data, "f-schedule").putArray("days"));
        final MainActivity main = startApp();
        tap(shown(main, "Schedule"));
        waitUntil("the tracks in the bar", () -> shadowOf(main).getOptionsMenu().findItem(MENU_TRACKS_OR_DONE) != null);
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        content(main, ScheduleTracksFragment.class);
        // The tracks filter shows an "Empty" alert, yet done still returns to the pager.
        assertEquals("Empty", alertMessage());

        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        content(main, SchedulePagerFragment.class);
    }

    /** Opens the schedule's tracks filter and taps the tracks. */
    private static void chooseTracks(MainActivity main, String... tracks) {
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        for (String track : tracks) {
            tap(shown(main, track));
        }
    }
}
