package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.WebViewFeature;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 7, job 8: the web page feature (Tickets) of the shipped config, from the left menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class WebPageTest {

    private static final String TICKETS = "https://example.org/lakeside-summit/tickets";

    @Test
    public void theLeftMenusWebPageLoadsTheFeaturesUrl() {
        MainActivity main = startApp();
        openFromLeftMenu(main, "Tickets");

        assertTrue(content(main) instanceof WebViewFeatureFragment);
        assertEquals("Tickets", main.getActionBar().getTitle());
        WebView page = (WebView) main.findViewById(R.id.web_view);
        assertEquals(TICKETS, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_bar).getVisibility());
    }

    @Test
    public void theBarsBackFollowsTheHistoryAndShareOpensThePageOutside() {
        MainActivity main = startApp();
        openFromLeftMenu(main, "Tickets");
        WebView page = (WebView) main.findViewById(R.id.web_view);
        ShadowWebView shadowPage = shadowOf(page);
        WebViewClient client = shadowPage.getWebViewClient();
        shadowPage.pushEntryToHistory(TICKETS);
        client.onPageFinished(page, TICKETS);
        assertFalse(main.findViewById(R.id.go_back).isEnabled());

        // A link on the page: the web view follows it itself.
        assertFalse(client.shouldOverrideUrlLoading(page, TICKETS + "/buy"));
        page.loadUrl(TICKETS + "/buy");
        shadowPage.pushEntryToHistory(TICKETS + "/buy");
        client.onPageFinished(page, TICKETS + "/buy");
        assertTrue(main.findViewById(R.id.go_back).isEnabled());
        main.findViewById(R.id.share).performClick();
        idle();
        assertEquals(TICKETS + "/buy", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.go_back).performClick();
        idle();
        assertEquals(1, shadowPage.getGoBackInvocations());
    }

    @Test
    public void aWebPageFeatureWithoutAPageIsReportedInsteadOfOpened() {
        MainActivity main = startApp();
        AppStageConfig config = main.getHoustonProvider().getApplicationConfig().toBlocking().first();
        ((WebViewFeature) config.data.getFeatureById("f-tickets")).webview = null;
        openFromLeftMenu(main, "Tickets");

        assertFalse(content(main) instanceof WebViewFeatureFragment);
        assertEquals("WebView is empty!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void openFromLeftMenu(MainActivity main, String feature) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (hasText(row, feature)) {
                int position = menu.getPositionForView(row);
                menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("not in the left menu: " + feature);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
