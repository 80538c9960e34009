/*
 * Drives the app from launch through the exhibitors and sponsors lists and their detail screens,
 * and checks the DataUtils sorting helpers directly on hand-built items. The two screen tests each
 * start a fresh MainActivity on the shipped config and use the static Screens helpers to tap, wait
 * for rows and fetch the FollowBriefcase the app saved. The two sorting tests build features and
 * items with level, sponsor, exhibitor and priorities, then compare the group order and the
 * contents of each group that DataUtils returns.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 4: the exhibitors and sponsors of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ExhibitorsAndSponsorsTest {

    /**
     * Expected rows come in list order: category headers stand alone, and each exhibitor row pairs
     * its name with its booth.
     */
    @Test
    public void exhibitorsAreListedByCategoryAndOneOpensWithItsBoothProfileAndFollow() {
        final MainActivity main = startApp();
        tap(shown(main, "Exhibitors"));
        waitForRows(main, "Developer tools", "Gullwing CI | A1", "Tidal Crash Reports | A2", "Services",
                "Reedwork Agency | B1");

        // The detail screen must show the booth, hold the exact HTML description in its web view,
        // and start an activity whose data is the tapped link.
        tap(shown(main, "Tidal Crash Reports"));
        content(main, ExhibitorDetailsFragment.class);
        shown(main, "A2");
        assertEquals("<p>Crash reporting and app performance monitoring.</p>",
                webData(main, R.id.description_web_view));
        tap(shown(main, "https://example.org/tidal"));
        assertEquals("https://example.org/tidal", shadowOf(main).getNextStartedActivity().getDataString());

        // A long press on the name follows the exhibitor. The one saved entry must carry the
        // exhibitor's id and type, and the name then gets a left compound drawable as the followed
        // mark.
        longPress(shown(main, "Tidal Crash Reports"));
        final FollowBriefcase follow = saved(main, FollowBriefcase.class, any -> true);
        assertEquals("ex-tidal", follow.attrs.targetId);
        assertEquals(FollowBriefcase.FollowType.exhibitor, follow.attrs.targetType);
        shown(main, "Tidal Crash Reports", name -> name.getCompoundDrawables()[0] != null);
    }

    /**
     * Level headers precede their sponsors in level order.
     */
    @Test
    public void sponsorsAreListedByLevelAndOneOpensWithItsContactsAndFollow() {
        final MainActivity main = startApp();
        tap(shown(main, "Sponsors"));
        waitForRows(main, "Gold", "Lighthouse Cloud", "Silver", "Marram Payments", "Heron Analytics");

        // Following works straight from the list row. A not-hidden entry is an active follow.
        longPress(shown(main, "Heron Analytics"));
        final FollowBriefcase follow = saved(main, FollowBriefcase.class, any -> true);
        assertEquals(FollowBriefcase.FollowType.sponsor, follow.attrs.targetType);
        assertFalse(follow.isBriefcaseHidden());

        tap(shown(main, "Heron Analytics"));
        content(main, SponsorDetailsFragment.class);
        assertEquals("Sponsor", main.getActionBar().getTitle());
        shown(main, "Heron Analytics", name -> name.getCompoundDrawables()[0] != null);
        // Tapping the address starts a chooser, not the mail intent itself. The mail intent is
        // read from its EXTRA_INTENT, and the address must be the first entry of its EXTRA_EMAIL
        // array.
        tap(shown(main, "events@heron.example.org"));
        final Intent chooser = shadowOf(main).getNextStartedActivity();
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("events@heron.example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Levels are given out of order: Bronze 3, Gold 1, Silver 2. Only Gold and Silver have
     * sponsors.
     */
    @Test
    public void levelsGoInTheirPriorityOrderSponsorsByLevelPriorityAndEmptyLevelsAreLeftOut() {
        SponsorsFeature feature = new SponsorsFeature();
        feature.sorting = "level";
        feature.levels = new ArrayList<>(Arrays.asList(level("l-b", "Bronze", 3), level("l-g", "Gold", 1),
                level("l-s", "Silver", 2)));
        // Without a level priority the manual one counts.
        List<Sponsor> sponsors = Arrays.asList(sponsor("Late", 9.0, null, "l-g"), sponsor("Early", 1.0, 5.0, "l-g", "l-s"),
                sponsor("Second", 2.0, 2.0, "l-g"));

        // Expected trace. Gold gets Second (level priority 2), then Early (level 5), then Late,
        // which has no level priority and falls back to manual 9. Early also belongs to Silver and
        // is listed there as well. Bronze has no sponsors, so it gets no group.
        DataUtils.SortedData<Sponsor> sorted = DataUtils.sortSponsors(sponsors, feature);

        assertEquals(Arrays.asList("Gold", "Silver"), sorted.groups);
        assertEquals("[Second, Early, Late]", sorted.data.get("Gold").toString());
        assertEquals("[Early]", sorted.data.get("Silver").toString());
    }

    /**
     * With sorting "company", the groups are the company initials. A null company goes under
     * "<None>", which comes first. "tidal" shares the "T" group with "Tern" despite its lower-case
     * initial, and "Tern" (manual 1) is listed before "tidal" (manual 2).
     */
    @Test
    public void exhibitorsByCompanyGoUnderTheirInitialsAndOtherSortingsInOneManualGroup() {
        ExhibitorsFeature feature = new ExhibitorsFeature();
        feature.sorting = "company";
        List<Exhibitor> exhibitors = Arrays.asList(exhibitor("tidal", 2.0), exhibitor(null, 1.0), exhibitor("Gullwing", 3.0),
                exhibitor("Tern", 1.0));

        DataUtils.SortedData<Exhibitor> byCompany = DataUtils.sortExhibitors(exhibitors, feature);
        assertEquals(Arrays.asList("<None>", "G", "T"), byCompany.groups);
        assertEquals(Arrays.asList("Tern", "tidal"), companies(byCompany.data.get("T")));

        // The same items re-sorted with sorting "manual" fall into the single DataUtils.MANUAL
        // group by manual priority: null and "Tern" (both 1, kept in input order), then "tidal"
        // (2), then "Gullwing" (3).
        feature.sorting = "manual";
        DataUtils.SortedData<Exhibitor> manual = DataUtils.sortExhibitors(exhibitors, feature);
        assertEquals(Arrays.asList(DataUtils.MANUAL), manual.groups);
        assertEquals(Arrays.asList(null, "Tern", "tidal", "Gullwing"), companies(manual.data.get(DataUtils.MANUAL)));
    }

    /**
     * A level carries only a manual priority, which decides the order of the level groups.
     */
    private static SponsorsFeature.Level level(String id, String name, double manual) {
        SponsorsFeature.Level level = new SponsorsFeature.Level();
        level.id = id;
        level.name = name;
        level.priority = priorities("manual", manual, null, null);
        return level;
    }

    /**
     * The level ids go into the sponsor's level array, so one sponsor can sit in several levels. A
     * null byLevel leaves the "level" key out entirely, because priorities skips a null second
     * value.
     */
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

    /**
     * Builds a new HashMap each call. The first key is always put, even with a null value; the
     * second is put only when its value is non-null, so a missing priority means an absent key
     * rather than a null entry.
     */
    private static Map<String, Double> priorities(String key, Double value, String otherKey, Double other) {
        Map<String, Double> priority = new HashMap<>();
        priority.put(key, value);
        if (other != null) {
            priority.put(otherKey, other);
        }
        return priority;
    }

    /**
     * Keeps the list's order and any null company, so the assertions check the exact order and the
     * null entry.
     */
    private static List<String> companies(List<Exhibitor> exhibitors) {
        List<String> names = new ArrayList<>();
        for (Exhibitor exhibitor : exhibitors) {
            names.add(exhibitor.company);
        }
        return names;
    }
}
