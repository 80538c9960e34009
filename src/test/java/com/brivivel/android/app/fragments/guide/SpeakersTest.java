package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.brivivel.android.app.model.briefcase.FollowBriefcase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 3: the speakers of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SpeakersTest {

    @Test
    public void aSpeakerOpensWithTheirDescriptionContactsAndSessions() {
        MainActivity main = startApp();
        tap(speakerText(main, "Speakers"));
        tap(speakerText(main, "Chioma Okafor"));

        assertTrue(content(main) instanceof SpeakerDetailsFragment);
        assertEquals("Chioma Okafor", main.getActionBar().getTitle());
        assertNotNull(speakerText(main, "Design director"));
        assertEquals("<p>Chioma leads design for apps used by millions.</p>",
                shadowOf((WebView) main.findViewById(R.id.description_web_view)).getLastLoadDataWithBaseURL().data);
        tap(speakerText(main, "+31 20 555 0103"));
        assertEquals("tel:+31 20 555 0103", shadowOf(main).getNextStartedActivity().getDataString());

        tap(speakerText(main, "Sessions"));
        assertNotNull(speakerText(main, "Accessible by default"));
        tap(speakerText(main, "Type that reads well on small screens"));
        assertTrue(content(main) instanceof SessionFragment);
    }

    @Test
    public void speakersAreListedInTheirGroupsByPriorityAndTheSearchNarrowsThem() {
        MainActivity main = startApp();
        tap(speakerText(main, "Speakers"));
        assertEquals(list("Keynote", "Ada Lindqvist", "Speakers", "Bram de Wit", "Chioma Okafor"), rows(main));

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("polder", false);
        idle();
        assertEquals(list("Speakers", "Bram de Wit"), rows(main));

        search.setQuery("", false);
        idle();
        assertEquals(5, rows(main).size());
    }

    @Test
    public void followingASpeakerMarksThemAndFollowingAgainUnfollows() {
        MainActivity main = startApp();
        tap(speakerText(main, "Speakers"));

        longPress(speakerText(main, "Ada Lindqvist"));
        FollowBriefcase follow = main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class).get(0);
        assertEquals("sp-ada", follow.attrs.targetId);
        assertEquals(FollowBriefcase.FollowType.speaker, follow.attrs.targetType);
        assertFalse(follow.isBriefcaseHidden());
        assertNotNull(speakerText(main, "Ada Lindqvist").getCompoundDrawables()[0]);

        tap(speakerText(main, "Ada Lindqvist"));
        assertNotNull(speakerText(main, "Ada Lindqvist").getCompoundDrawables()[0]);
        longPress(speakerText(main, "Ada Lindqvist"));

        assertTrue(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class).get(0).isBriefcaseHidden());
        assertNull(speakerText(main, "Ada Lindqvist").getCompoundDrawables()[0]);
    }

    /** The texts of the list's rows: group titles and speaker names. */
    private static List<String> rows(MainActivity main) {
        ListView listView = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            View name = row.findViewById(R.id.name_text_view);
            texts.add(((TextView) (name != null ? name : row)).getText().toString());
        }
        return texts;
    }

    private static List<String> list(String... texts) {
        List<String> result = new ArrayList<>();
        for (String text : texts) {
            result.add(text);
        }
        return result;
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

    /** Runs the main looper, the bookmark panes' fades and one-second pauses included. */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static TextView speakerText(MainActivity main, String text) {
        for (int i = 0; i < 20; i++) {
            TextView view = find(main.findViewById(R.id.content_frame), text);
            if (view != null) {
                return view;
            }
            idle();
        }
        throw new AssertionError("not shown: " + text);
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

    private static void longPress(View view) {
        View v = view;
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle();
    }
}
