package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 4: the exhibitors and sponsors of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ExhibitorsAndSponsorsTest {

    @Test
    public void exhibitorsAreListedByCategoryAndOneOpensWithItsBoothProfileAndFollow() {
        MainActivity main = startApp();
        tap(exhibitorText(main, "Exhibitors"));
        assertEquals(Arrays.asList("Developer tools", "Gullwing CI", "Tidal Crash Reports", "Services", "Reedwork Agency"),
                rows(main, R.id.name));

        tap(exhibitorText(main, "Tidal Crash Reports"));
        assertTrue(content(main) instanceof ExhibitorDetailsFragment);
        assertNotNull(exhibitorText(main, "A2"));
        assertEquals("<p>Crash reporting and app performance monitoring.</p>",
                shadowOf((WebView) main.findViewById(R.id.description_web_view)).getLastLoadDataWithBaseURL().data);
        tap(exhibitorText(main, "https://example.org/tidal"));
        assertEquals("https://example.org/tidal", shadowOf(main).getNextStartedActivity().getDataString());

        longPress(exhibitorText(main, "Tidal Crash Reports"));
        FollowBriefcase follow = main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class).get(0);
        assertEquals("ex-tidal", follow.attrs.targetId);
        assertEquals(FollowBriefcase.FollowType.exhibitor, follow.attrs.targetType);
        assertNotNull(exhibitorText(main, "Tidal Crash Reports").getCompoundDrawables()[0]);
    }

    @Test
    public void sponsorsAreListedByLevelAndOneOpensWithItsContactsAndFollow() {
        MainActivity main = startApp();
        tap(exhibitorText(main, "Sponsors"));
        assertEquals(Arrays.asList("Gold", "Lighthouse Cloud", "Silver", "Marram Payments", "Heron Analytics"),
                rows(main, R.id.name_text_view));

        longPress(exhibitorText(main, "Heron Analytics"));
        FollowBriefcase follow = main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class).get(0);
        assertEquals(FollowBriefcase.FollowType.sponsor, follow.attrs.targetType);
        assertFalse(follow.isBriefcaseHidden());

        tap(exhibitorText(main, "Heron Analytics"));
        assertTrue(content(main) instanceof SponsorDetailsFragment);
        assertEquals("Sponsor", main.getActionBar().getTitle());
        assertNotNull(exhibitorText(main, "Heron Analytics").getCompoundDrawables()[0]);
        tap(exhibitorText(main, "events@heron.example.org"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("events@heron.example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void levelsGoInTheirPriorityOrderSponsorsByLevelPriorityAndEmptyLevelsAreLeftOut() {
        SponsorsFeature feature = new SponsorsFeature();
        feature.sorting = "level";
        feature.levels = new ArrayList<>(Arrays.asList(level("l-b", "Bronze", 3), level("l-g", "Gold", 1),
                level("l-s", "Silver", 2)));
        // Without a level priority the manual one counts.
        List<Sponsor> sponsors = Arrays.asList(sponsor("Late", 9.0, null, "l-g"), sponsor("Early", 1.0, 5.0, "l-g", "l-s"),
                sponsor("Second", 2.0, 2.0, "l-g"));

        DataUtils.SortedData<Sponsor> sorted = DataUtils.sortSponsors(sponsors, feature);

        assertEquals(Arrays.asList("Gold", "Silver"), sorted.groups);
        assertEquals("[Second, Early, Late]", sorted.data.get("Gold").toString());
        assertEquals("[Early]", sorted.data.get("Silver").toString());
    }

    @Test
    public void exhibitorsByCompanyGoUnderTheirInitialsAndOtherSortingsInOneManualGroup() {
        ExhibitorsFeature feature = new ExhibitorsFeature();
        feature.sorting = "company";
        List<Exhibitor> exhibitors = Arrays.asList(exhibitor("tidal", 2.0), exhibitor(null, 1.0), exhibitor("Gullwing", 3.0),
                exhibitor("Tern", 1.0));

        DataUtils.SortedData<Exhibitor> byCompany = DataUtils.sortExhibitors(exhibitors, feature);
        assertEquals(Arrays.asList("<None>", "G", "T"), byCompany.groups);
        assertEquals(Arrays.asList("Tern", "tidal"), companies(byCompany.data.get("T")));

        feature.sorting = "manual";
        DataUtils.SortedData<Exhibitor> manual = DataUtils.sortExhibitors(exhibitors, feature);
        assertEquals(Arrays.asList(DataUtils.MANUAL), manual.groups);
        assertEquals(Arrays.asList(null, "Tern", "tidal", "Gullwing"), companies(manual.data.get(DataUtils.MANUAL)));
    }

    private static SponsorsFeature.Level level(String id, String name, double manual) {
        SponsorsFeature.Level level = new SponsorsFeature.Level();
        level.id = id;
        level.name = name;
        level.priority = priorities("manual", manual, null, null);
        return level;
    }

    private static Sponsor sponsor(String company, Double manual, Double byLevel, String... levels) {
        Sponsor sponsor = new Sponsor();
        sponsor.company = company;
        sponsor.level = levels;
        sponsor.priority = priorities("manual", manual, "level", byLevel);
        return sponsor;
    }

    private static Exhibitor exhibitor(String company, double manual) {
        Exhibitor exhibitor = new Exhibitor();
        exhibitor.company = company;
        exhibitor.priority = priorities("manual", manual, null, null);
        return exhibitor;
    }

    private static Map<String, Double> priorities(String key, Double value, String otherKey, Double other) {
        Map<String, Double> priority = new HashMap<>();
        priority.put(key, value);
        if (other != null) {
            priority.put(otherKey, other);
        }
        return priority;
    }

    private static List<String> companies(List<Exhibitor> exhibitors) {
        List<String> names = new ArrayList<>();
        for (Exhibitor exhibitor : exhibitors) {
            names.add(exhibitor.company);
        }
        return names;
    }

    /** The texts of the list's rows: group titles, and the names (the given view) of the rest. */
    private static List<String> rows(MainActivity main, int nameId) {
        ListView listView = (ListView) main.findViewById(R.id.content_frame).findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            View name = row.findViewById(nameId);
            texts.add(((TextView) (name != null ? name : row)).getText().toString());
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

    private static TextView exhibitorText(MainActivity main, String text) {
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
