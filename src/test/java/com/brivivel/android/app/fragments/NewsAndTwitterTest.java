package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.model.features.base.Feature;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The news and Twitter pages, opened from the left menu, against the stand-in server (whose
 * config has the same feeds and queries as the bundled one).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAndTwitterTest {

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
    public void newsHasAPagePerFeedAndAnEntryOpensItsText() throws Exception {
        final MainActivity main = startApp();
        final ViewPager pager = openPager(main, "News");

        waitUntil(() -> texts(page(pager, 0)).contains("Day 1 wrap-up"));
        assertEquals("Summit news", navigatorTitle(pager));
        assertEquals(Arrays.asList("Day 1 wrap-up", "Doors open at 8:00"), titles(page(pager, 0)));

        ((View) pager.getParent()).findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Speaker blog", navigatorTitle(pager));
        waitUntil(() -> texts(page(pager, 1)).contains("Notes on the keynote"));

        list(page(pager, 1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof AboutDetailsFragment);
        assertEquals("Notes on the keynote", main.getActionBar().getTitle());
        assertEquals("<p>What the engine can do beyond numbers.</p>",
                shadowOf(webView(main)).getLastLoadDataWithBaseURL().data);
        assertTrue(mServer.log().contains("GET /ajax/services/feed/load 200"));
    }

    @Test
    public void anEntryWithoutTextOpensItsLink() throws Exception {
        final MainActivity main = startApp();
        final ViewPager pager = openPager(main, "News");
        ((View) pager.getParent()).findViewById(R.id.next_button).performClick();
        waitUntil(() -> texts(page(pager, 1)).contains("Slides of the keynote"));

        list(page(pager, 1)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof WebViewFeatureFragment);
        assertEquals("Slides of the keynote", main.getActionBar().getTitle());
        assertEquals("https://example.org/lakeside-summit/blog/slides", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void twitterHasAPagePerQueryListingWhatTheServerReturns() throws Exception {
        final MainActivity main = startApp();
        final ViewPager pager = openPager(main, "Twitter");

        // a search for the hashtag
        waitUntil(() -> texts(page(pager, 0)).contains("Doors are open! Welcome to #lakesidesummit"));
        assertEquals("#lakesidesummit", navigatorTitle(pager));
        assertEquals(Arrays.asList("Grace Hopper @gracehopper: Loved the opening keynote at #lakesidesummit",
                "Lakeside Summit @lakesidesummit: Doors are open! Welcome to #lakesidesummit"), tweets(page(pager, 0)));

        // the account's own timeline
        ((View) pager.getParent()).findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@lakesidesummit", navigatorTitle(pager));
        waitUntil(() -> texts(page(pager, 1)).contains("Lunch is served on the terrace."));
        assertEquals(Arrays.asList("Lakeside Summit @lakesidesummit: Lunch is served on the terrace.",
                "Lakeside Summit @lakesidesummit: Doors are open! Welcome to #lakesidesummit"), tweets(page(pager, 1)));
        assertTrue(mServer.log().contains("GET /twitter/1.1/search/tweets.json 200"));
        assertTrue(mServer.log().contains("GET /twitter/1.1/statuses/user_timeline.json 200"));
    }

    @Test
    public void theSearchTextFiltersTheTweetsOfEachPage() throws Exception {
        final MainActivity main = startApp();
        final ViewPager pager = openPager(main, "Twitter");
        waitUntil(() -> texts(page(pager, 0)).contains("Doors are open! Welcome to #lakesidesummit"));

        final SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("KEYNOTE", false);
        waitUntil(() -> tweets(page(pager, 0)).size() == 1);
        assertEquals(Arrays.asList("Grace Hopper @gracehopper: Loved the opening keynote at #lakesidesummit"),
                tweets(page(pager, 0)));

        search.setQuery("", false);
        waitUntil(() -> tweets(page(pager, 0)).size() == 2);
    }

    @Test
    public void pagesWhoseServiceCanNotBeReachedSayNoConnection() throws Exception {
        final String closed = "http://127.0.0.1:" + closedPort();
        System.setProperty(StandInServer.RSS_URL_PROPERTY, closed);
        System.setProperty(StandInServer.TWITTER_URL_PROPERTY, closed + "/twitter/1.1/");
        final MainActivity main = startApp();

        final ViewPager news = openPager(main, "News");
        waitUntil(() -> texts(page(news, 0)).contains("No internet connection"));
        assertTrue(titles(page(news, 0)).isEmpty());

        final ViewPager twitter = openPager(main, "Twitter");
        waitUntil(() -> texts(page(twitter, 0)).contains("No internet connection"));
        assertTrue(list(page(twitter, 0)).getAdapter().isEmpty());
    }

    // helpers //

    private static MainActivity startApp() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the feature in the left menu and gives the pager of the screen it opens. */
    private static ViewPager openPager(MainActivity main, String name) {
        final ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            final Object item = menu.getAdapter().getItem(i);
            if (item instanceof Feature && name.equals(((Feature) item).name)) {
                menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (ViewPager) content(main).getView().findViewById(R.id.pager);
            }
        }
        throw new AssertionError(name + " is not in the menu");
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the pager's page at the position. */
    private static View page(ViewPager pager, int position) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static ListView list(View page) {
        return (ListView) page.findViewById(R.id.list);
    }

    private static String navigatorTitle(ViewPager pager) {
        return ((TextView) ((View) pager.getParent()).findViewById(R.id.title_text_view)).getText().toString();
    }

    private static WebView webView(MainActivity main) {
        return (WebView) content(main).getView().findViewById(R.id.web_view);
    }

    /** The entry titles a news page shows. */
    private static List<String> titles(View page) {
        final List<String> titles = new ArrayList<>();
        final ListView list = list(page);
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
            tweets.add(((TextView) row.findViewById(R.id.name_text_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.source_text_view)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return tweets;
    }

    /** The texts of the visible text views under the view, in layout order. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Answers come on network threads and reach the screen through the main looper. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("not within 20 s", condition.getAsBoolean());
    }
}
