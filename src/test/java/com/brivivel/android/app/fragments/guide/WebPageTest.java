/*
 * Robolectric tests of the left menu's Tickets entry. Opening it shows a WebViewFeatureFragment
 * whose web view loads the feature's URL with JavaScript on, beside a bar whose back and share
 * buttons follow the pages the client reports as finished. When the saved config gives the feature
 * no page, an alert appears instead of the fragment. Robolectric's ShadowWebView renders nothing,
 * so the tests read the URL it recorded and call the WebViewClient's callbacks by hand.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 7, job 8: the web page feature (Tickets) of the shipped config, from the left menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class WebPageTest {

    /**
     * Expected URL of the feature. The second test appends "/buy" to it for the link followed on
     * the page.
     */
    private static final String TICKETS = "https://example.org/lakeside-summit/tickets";

    @Test
    public void theLeftMenusWebPageLoadsTheFeaturesUrl() {
        final MainActivity main = startApp();
        openMenu(main, "Tickets");

        content(main, WebViewFeatureFragment.class);
        assertEquals("Tickets", main.getActionBar().getTitle());
        final WebView page = (WebView) main.findViewById(R.id.web_view);
        // Waited for, because getLastLoadedUrl stays null until the fragment has called loadUrl.
        waitUntil("the page loaded", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(TICKETS, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_bar).getVisibility());
    }

    @Test
    public void theBarsBackFollowsTheHistoryAndShareOpensThePageOutside() {
        final MainActivity main = startApp();
        openMenu(main, "Tickets");
        content(main, WebViewFeatureFragment.class);
        final WebView page = (WebView) main.findViewById(R.id.web_view);
        final ShadowWebView shadowPage = shadowOf(page);
        final WebViewClient client = shadowPage.getWebViewClient();
        // One history entry and a finished page. The bar is refreshed from onPageFinished, and
        // with nothing to go back to, its back button stays disabled.
        shadowPage.pushEntryToHistory(TICKETS);
        client.onPageFinished(page, TICKETS);
        assertFalse(main.findViewById(R.id.go_back).isEnabled());

        // A link on the page: the web view follows it itself.
        assertFalse(client.shouldOverrideUrlLoading(page, TICKETS + "/buy"));
        page.loadUrl(TICKETS + "/buy");
        // A second history entry, reported as finished, is what enables back.
        shadowPage.pushEntryToHistory(TICKETS + "/buy");
        client.onPageFinished(page, TICKETS + "/buy");
        assertTrue(main.findViewById(R.id.go_back).isEnabled());
        click(main, R.id.share);
        // Share starts an activity whose data is the last finished page, the followed link, not
        // the feature's own URL.
        assertEquals(TICKETS + "/buy", shadowOf(main).getNextStartedActivity().getDataString());

        click(main, R.id.go_back);
        // Back is handed to WebView.goBack, which the shadow counts.
        assertEquals(1, shadowPage.getGoBackInvocations());
    }

    @Test
    public void aWebPageFeatureWithoutAPageIsReportedInsteadOfOpened() throws IOException {
        // The saved server config sets the webview field of feature f-tickets to null before the
        // app starts.
        saveServersConfigVersion(data -> feature(data, "f-tickets").putNull("webview"));
        final MainActivity main = startApp();
        openMenu(main, "Tickets");

        assertEquals("WebView is empty!", alertMessage());
        // No web view fragment is shown for it.
        assertFalse(content(main) instanceof WebViewFeatureFragment);
    }
}
