/*
 * Opens the About section from the guide dashboard of the shipped config and checks its list,
 * detail page, search and links. The first test checks the default order of three entries and the
 * title and HTML of one of them. The second raises the manual priority of one entry before the app
 * starts, then checks the new order, that search narrows the list by text, and that a link in the
 * page is handed to a new activity.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.SearchView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7, job 5: the about pages of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void anAboutEntryOpensWithItsTitleAndText() {
        final MainActivity main = startApp();
        tap(shown(main, "About"));
        // The default order lists About the summit first.
        waitForRows(main, "About the summit", "Getting there", "Code of conduct");

        tap(shown(main, "Getting there"));

        content(main, AboutDetailsFragment.class);
        assertEquals("Getting there", main.getActionBar().getTitle());
        // webData answers the HTML the web view was given, here a single paragraph.
        assertEquals("<p>Take tram 26 to Oeverweg; the venue is a two-minute walk.</p>", webData(main, R.id.web_view));
    }

    @Test
    public void entriesGoByPriorityTheSearchLooksInTheirTextAndLinksOpenOutside() throws IOException {
        // The config is edited before startApp: the feature's first item gets manual priority 4.0,
        // and the list below then shows About the summit last instead of first.
        saveServersConfigVersion(data -> ((ObjectNode) feature(data, "f-about").path("items").get(0))
                .with("priority").put("manual", 4.0));
        final MainActivity main = startApp();
        tap(shown(main, "About"));
        waitForRows(main, "Getting there", "Code of conduct", "About the summit");

        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView())
                .setQuery("tram", false);
        // The query matches entry text, not only titles, leaving the one entry that mentions tram.
        waitForRows(main, "Getting there");

        tap(shown(main, "Getting there"));
        final WebView page = (WebView) main.findViewById(R.id.web_view);
        // A true answer means the web view does not load the link itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/tram"));
        // The link goes out as the data of the next started activity.
        assertEquals("https://example.org/tram", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
