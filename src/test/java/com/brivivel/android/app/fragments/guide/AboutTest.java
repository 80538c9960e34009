package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 7, job 5: the about pages of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void anAboutEntryOpensWithItsTitleAndText() {
        MainActivity main = startApp();
        tap(aboutText(main, "About"));
        assertEquals(Arrays.asList("About the summit", "Getting there", "Code of conduct"), rows(main));

        tap(aboutText(main, "Getting there"));

        assertTrue(content(main) instanceof AboutDetailsFragment);
        assertEquals("Getting there", main.getActionBar().getTitle());
        assertEquals("<p>Take tram 26 to Oeverweg; the venue is a two-minute walk.</p>",
                shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void entriesGoByPriorityTheSearchLooksInTheirTextAndLinksOpenOutside() {
        MainActivity main = startApp();
        AppStageConfig config = main.getHoustonProvider().getApplicationConfig().toBlocking().first();
        config.data.getFeaturesByClass(AboutFeature.class).get(0).items.get(0).priority.put("manual", 4.0);
        tap(aboutText(main, "About"));
        assertEquals(Arrays.asList("Getting there", "Code of conduct", "About the summit"), rows(main));

        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView())
                .setQuery("tram", false);
        idle();
        assertEquals(Arrays.asList("Getting there"), rows(main));

        tap(aboutText(main, "Getting there"));
        WebView page = (WebView) main.findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/tram"));
        assertEquals("https://example.org/tram", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static List<String> rows(MainActivity main) {
        ListView listView = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            texts.add(((TextView) listView.getChildAt(i).findViewById(R.id.title_text_view)).getText().toString());
        }
        return texts;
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

    private static TextView aboutText(MainActivity main, String text) {
        TextView view = find(main.findViewById(R.id.content_frame), text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        return view;
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view) {
        View v = view;
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        idle();
    }
}
