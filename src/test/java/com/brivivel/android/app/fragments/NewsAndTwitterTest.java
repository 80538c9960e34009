/*
 * Tests the news and Twitter screens, each a ViewPager opened from the left menu, against a
 * StandInServer started for each test. One test swaps the server for one with an edited seed, and
 * another points the feed and Twitter URLs at a closed port through system properties. Pages are
 * fragments inside the pager; the helpers reach a page's view through the adapter, poll until a
 * text shows, and read texts from the list's child views. Moving between pages uses the next
 * button in the pager's parent, whose title view names the current page.
 */
package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.Screens;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The news and Twitter pages, opened from the left menu, against the stand-in server (whose
 * config holds the bundled one's feeds and queries).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndTwitterTest {

    /**
     * Per test, since one test stops it and puts another in its place.
     */
    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.startForApp();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void newsHasAPagePerFeedAndAnEntryOpensItsText() {
        final MainActivity main = startSettled();
        final ViewPager pager = openPager(main, "News");

        // Feed pages load asynchronously; waiting for one title means the list is filled before
        // all titles are read.
        waitForPage(pager, 0, "Day 1 wrap-up");
        assertEquals("Summit news", navigatorTitle(pager));
        // titles reads the laid-out rows, so this is what the page shows, in its order.
        assertEquals(Arrays.asList("Day 1 wrap-up", "Doors open at 8:00"), titles(page(pager, 0)));

        // The next button and the title view sit in the pager's parent, not in the pages.
        click(((View) pager.getParent()).findViewById(R.id.next_button));
        assertEquals("Speaker blog", navigatorTitle(pager));
        waitForPage(pager, 1, "Notes on the keynote");

        // An entry with text opens a details screen that loads the text as HTML through
        // loadDataWithBaseURL.
        tapRow(list(page(pager, 1)), "Notes on the keynote");
        final WebView text = content(main, AboutDetailsFragment.class).getView().findViewById(R.id.web_view);
        assertEquals("Notes on the keynote", main.getActionBar().getTitle());
        assertEquals("<p>What the engine can do beyond numbers.</p>", shadowOf(text).getLastLoadDataWithBaseURL().data);
        // The feed came through the server's feed-load endpoint.
        assertTrue(mServer.log().contains("GET /ajax/services/feed/load 200"));
    }

    @Test
    public void anEntrysImageShowsThoughTheMemoryIsCollectedWhileItLoads() throws Exception {
        // The field is reassigned, so @After stops the replacement server.
        mServer.stop();
        // Edits the seed's first entry of the first feed so its content holds an image from the
        // app's own resources.
        mServer = Screens.startServer(seed -> ((ObjectNode) seed.path("feeds").get(0).path("entries").get(0)).put("content",
                "<p>Thank you.</p><img src=\"android.resource://com.brivivel.android.app/drawable/ic_launcher\">"));
        final MainActivity main = startSettled();
        final ViewPager pager = openPager(main, "News");
        waitForPage(pager, 0, "Day 1 wrap-up");

        // Asks the JVM to collect garbage while the image may still be loading; the image view
        // must still turn visible afterwards.
        System.gc();
        // The first laid-out row is the entry whose content was edited.
        final View image = list(page(pager, 0)).getChildAt(0).findViewById(R.id.photo_image_view);
        waitUntil("the image", () -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anEntryWithoutTextOpensItsLink() {
        final MainActivity main = startSettled();
        final ViewPager pager = openPager(main, "News");
        click(((View) pager.getParent()).findViewById(R.id.next_button));
        waitForPage(pager, 1, "Slides of the keynote");

        tapRow(list(page(pager, 1)), "Slides of the keynote");
        // With no text, the entry opens a web view screen that loads the entry's link.
        final WebView link = content(main, WebViewFeatureFragment.class).getView().findViewById(R.id.web_view);
        assertEquals("Slides of the keynote", main.getActionBar().getTitle());
        assertEquals("https://example.org/lakeside-summit/blog/slides", shadowOf(link).getLastLoadedUrl());
    }

    @Test
    public void twitterHasAPagePerQueryListingWhatTheServerReturns() {
        final MainActivity main = startSettled();
        final ViewPager pager = openPager(main, "Twitter");

        // a search for the hashtag
        waitForPage(pager, 0, "Doors are open! Welcome to #lakesidesummit");
        // The first page is titled with its search query.
        assertEquals("#lakesidesummit", navigatorTitle(pager));
        assertEquals(Arrays.asList("Grace Hopper @gracehopper: Loved the opening keynote at #lakesidesummit",
                "Lakeside Summit @lakesidesummit: Doors are open! Welcome to #lakesidesummit"), tweets(page(pager, 0)));

        // the account's own timeline
        click(((View) pager.getParent()).findViewById(R.id.next_button));
        assertEquals("@lakesidesummit", navigatorTitle(pager));
        waitForPage(pager, 1, "Lunch is served on the terrace.");
        // The account's timeline also holds the welcome tweet that the hashtag search found.
        assertEquals(Arrays.asList("Lakeside Summit @lakesidesummit: Lunch is served on the terrace.",
                "Lakeside Summit @lakesidesummit: Doors are open! Welcome to #lakesidesummit"), tweets(page(pager, 1)));
        // Each page came from its own endpoint: the search for the first, the user timeline for
        // the second.
        assertTrue(mServer.log().contains("GET /twitter/1.1/search/tweets.json 200"));
        assertTrue(mServer.log().contains("GET /twitter/1.1/statuses/user_timeline.json 200"));
    }

    @Test
    public void theSearchTextFiltersTheTweetsOfEachPage() {
        final MainActivity main = startSettled();
        final ViewPager pager = openPager(main, "Twitter");
        waitForPage(pager, 0, "Doors are open! Welcome to #lakesidesummit");

        final SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // An upper-case query finds the lower-case "keynote", so the filter ignores case.
        search.setQuery("KEYNOTE", false);
        waitUntil("one tweet", () -> tweets(page(pager, 0)).size() == 1);
        assertEquals(Arrays.asList("Grace Hopper @gracehopper: Loved the opening keynote at #lakesidesummit"),
                tweets(page(pager, 0)));

        search.setQuery("", false);
        // Clearing the query brings both tweets back.
        waitUntil("both tweets", () -> tweets(page(pager, 0)).size() == 2);
    }

    @Test
    public void pagesWhoseServiceCanNotBeReachedSayNoConnection() throws Exception {
        // A port that was just free and is closed again, so connections to it are refused.
        final String closed = "http://127.0.0.1:" + closedPort();
        // Set before the app starts, so both services are reached through the closed address.
        System.setProperty(StandInServer.RSS_URL_PROPERTY, closed);
        System.setProperty(StandInServer.TWITTER_URL_PROPERTY, closed + "/twitter/1.1/");
        final MainActivity main = startSettled();

        final ViewPager news = openPager(main, "News");
        waitForPage(news, 0, "No internet connection");
        // The failure page shows the note but no entries.
        assertTrue(titles(page(news, 0)).isEmpty());

        final ViewPager twitter = openPager(main, "Twitter");
        waitForPage(twitter, 0, "No internet connection");
        assertTrue(list(page(twitter, 0)).getAdapter().isEmpty());
    }

    // helpers //

    /** Picks the feature in the left menu and gives the pager of the screen it opens. */
    private static ViewPager openPager(MainActivity main, String name) {
        openMenu(main, name);
        return content(main, PagerFragment.class).getView().findViewById(R.id.pager);
    }

    /** The view of the pager's page at the position. */
    private static View page(ViewPager pager, int position) {
        // The page's fragment may have no view yet, so this can give null; waitForPage checks for
        // that.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Waits until the pager's page at the position shows the text. */
    private static void waitForPage(ViewPager pager, int position, String text) {
        // page is read anew on each poll, since its view may appear only later.
        waitUntil("\"" + text + "\" on page " + position, () -> page(pager, position) != null
                && find(page(pager, position), text) != null);
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.list);
    }

    private static String navigatorTitle(ViewPager pager) {
        return ((TextView) ((View) pager.getParent()).findViewById(R.id.title_text_view)).getText().toString();
    }

    /** The entry titles a news page shows. */
    private static List<String> titles(View page) {
        final List<String> titles = new ArrayList<>();
        final ListView list = list(page);
        // getChildCount counts only the rows that are laid out, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text_view)).getText().toString());
        }
        return titles;
    }

    /** The tweets a Twitter page shows, as "name @handle: text". */
    private static List<String> tweets(View page) {
        final List<String> tweets = new ArrayList<>();
        final ListView list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // Builds "name @handle: text" from the three text views of a row.
            tweets.add(((TextView) row.findViewById(R.id.name_text_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.source_text_view)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return tweets;
    }

    private static int closedPort() throws Exception {
        // Port 0 makes the system pick a free port on loopback; try-with-resources closes the
        // socket before the port is returned, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
