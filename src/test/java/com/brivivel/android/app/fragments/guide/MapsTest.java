/*
 * Drives the map feature from the guide dashboard and checks the markers drawn, the camera bounds,
 * the places list and the group filter. Several tests first rewrite the saved config through
 * saveServersConfigVersion and feature, then start the app, so each scenario starts from an edited
 * copy of the shipped config. The helpers work on the content fragment: map finds the
 * SupportMapFragment child, markers polls its GoogleMap, and cameraBounds reads the last camera
 * update by reflection. The filter is opened from the action bar, groups are toggled by tapping
 * their rows, and the menu item with id MENU_DONE closes it.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.MapFiltersFragment;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 6: the map feature of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MapsTest {

    /**
     * Id of the menu item that confirms the filter and closes it.
     */
    private static final int MENU_DONE = 1;

    @Test
    public void theMapMarksEveryPlaceWithinItsBoundsAndTheListOpensAPlace() throws Exception {
        final MainActivity main = startApp();
        tap(shown(main, "Venue & City"));

        // Markers appear in config order. The bounds are the corner values of those positions:
        // southwest is the lowest latitude and longitude (52.3771, 4.8978), and northeast is the
        // highest (52.3795, 4.9032).
        assertEquals(Arrays.asList("lat/lng: (52.378,4.9)", "lat/lng: (52.3795,4.9032)", "lat/lng: (52.3771,4.8978)"),
                markers(main));
        assertEquals("LatLngBounds{southwest=lat/lng: (52.3771,4.8978), northeast=lat/lng: (52.3795,4.9032)}",
                cameraBounds(main));

        tap(shown(main, "List"));
        content(main, MapListFragment.class);
        waitForRows(main, "Lakeside Conference Centre | Oeverweg 1, Amsterdam",
                "Hotel Waterfront | Oeverweg 20, Amsterdam", "Dockside Coffee | Kade 5, Amsterdam");
        tap(shown(main, "Hotel Waterfront"));

        // A place's own screen shows a single marker at that place's position, and Directions
        // starts a geo: intent with the place's coordinates and its URL-encoded address as the
        // query.
        content(main, PlaceFragment.class);
        shown(main, "Oeverweg 20, Amsterdam");
        assertEquals(Arrays.asList("lat/lng: (52.3795,4.9032)"), markers(main));
        tap(shown(main, "Directions"));
        assertEquals("geo:52.3795,4.9032?q=Oeverweg+20,+Amsterdam", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFilterNarrowsTheMapAndTheListToTheChosenGroups() throws IOException {
        // The coffee bar is in the hotel too: a place of two chosen groups is shown once.
        saveServersConfigVersion(data -> ((ObjectNode) feature(data, "f-map").withArray("places").get(2))
                .withArray("group").add("pg-hotel"));
        final MainActivity main = startApp();
        tap(shown(main, "Venue & City"));
        waitUntil("the filter in the bar",
                () -> shadowOf(main).getOptionsMenu().findItem(R.id.action_map_filter).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_map_filter);

        content(main, MapFiltersFragment.class);
        waitForRows(main, "All", "Coffee", "Hotels", "Venue");
        // All is exclusive: tapping it unticks Venue, and ticking a group unticks All again.
        tap(shown(main, "Venue"));
        tap(shown(main, "All"));
        waitUntil("Venue unticked", () -> !ticked(main, "Venue"));
        chooseGroups(main, "Coffee", "Hotels");
        waitUntil("All unticked", () -> !ticked(main, "All"));
        shadowOf(main).clickMenuItem(MENU_DONE);

        content(main, MapFragment.class);
        // Two markers, not three, because the coffee bar counts once although it matches both
        // groups.
        assertEquals(Arrays.asList("lat/lng: (52.3795,4.9032)", "lat/lng: (52.3771,4.8978)"), markers(main));

        tap(shown(main, "List"));
        // The list opens its own filter, and the groups are chosen again there.
        shadowOf(main).clickMenuItem(R.id.action_map_filter);
        chooseGroups(main, "Coffee", "Hotels");
        shadowOf(main).clickMenuItem(MENU_DONE);
        content(main, MapListFragment.class);
        waitForRows(main, "Hotel Waterfront | Oeverweg 20, Amsterdam", "Dockside Coffee | Kade 5, Amsterdam");

        shadowOf(main).clickMenuItem(R.id.action_map_filter);
        // Taps toggle from the ticks the previous filter left. Tapping Hotels here unticks it,
        // which leaves only Coffee and so only the coffee bar.
        chooseGroups(main, "Hotels");
        shadowOf(main).clickMenuItem(MENU_DONE);
        content(main, MapListFragment.class);
        waitForRows(main, "Dockside Coffee | Kade 5, Amsterdam");
    }

    @Test
    public void aSortedListHasASectionPerGroupByNameAndPlacesOutsideThemUnderNoType() throws IOException {
        saveServersConfigVersion(data -> {
            // Sorting by group, with the first place's groups emptied, so that place has no group
            // at all.
            final ObjectNode map = feature(data, "f-map").put("sorting", "group");
            ((ObjectNode) map.withArray("places").get(0)).putArray("group");
        });
        final MainActivity main = startApp();
        tap(shown(main, "Venue & City"));
        tap(shown(main, "List"));

        // Sections follow group names alphabetically, and the groupless place comes last under "No
        // type".
        waitForRows(main, "Coffee", "Dockside Coffee | Kade 5, Amsterdam", "Hotels",
                "Hotel Waterfront | Oeverweg 20, Amsterdam", "No type", "Lakeside Conference Centre | Oeverweg 1, Amsterdam");
    }

    @Test
    public void aFilterLeftWithAllTickedReopensWithTheChosenGroupsOnly() {
        final MainActivity main = startApp();
        tap(shown(main, "Venue & City"));
        openFilter(main);
        chooseGroups(main, "Coffee");
        shadowOf(main).clickMenuItem(MENU_DONE);
        content(main, MapFragment.class);

        // Coffee tapped off, which ticks All, and the filter left with back
        openFilter(main);
        chooseGroups(main, "Coffee");
        // Unticking the only chosen group ticks All again.
        waitUntil("All ticked", () -> ticked(main, "All"));
        back(main);

        // Leaving with back discards that change, so on reopening Coffee is ticked, All is not,
        // and the map still shows only the coffee bar's marker.
        openFilter(main);
        waitUntil("Coffee ticked", () -> ticked(main, "Coffee"));
        assertFalse(ticked(main, "All"));
        shadowOf(main).clickMenuItem(MENU_DONE);
        content(main, MapFragment.class);
        assertEquals(Arrays.asList("lat/lng: (52.3771,4.8978)"), markers(main));
    }

    @Test
    public void theFilterOfAMapWithoutGroupsClosesOnDone() throws IOException {
        // Removes the groups from the map feature, so its action bar offers no filter.
        saveServersConfigVersion(data -> feature(data, "f-map").remove("groups"));
        final MainActivity main = startApp();
        tap(shown(main, "Venue & City"));
        content(main, MapFragment.class);
        // a map without groups offers no filter, so it is opened as the map's filter opens it
        main.switchContent(MapFiltersFragment.newInstance("f-map", "Venue & City", null, false));
        content(main, MapFiltersFragment.class);

        shadowOf(main).clickMenuItem(MENU_DONE);
        content(main, MapFragment.class);
    }

    /** The filter, from the action bar once it offers it. */
    private static void openFilter(MainActivity main) {
        // Checks the item for null before calling isVisible, because the menu may not hold the
        // filter item yet while the map screen is being built.
        waitUntil("the filter in the bar", () -> shadowOf(main).getOptionsMenu().findItem(R.id.action_map_filter) != null
                && shadowOf(main).getOptionsMenu().findItem(R.id.action_map_filter).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_map_filter);
        content(main, MapFiltersFragment.class);
    }

    /** Taps the groups in the open filter. */
    private static void chooseGroups(MainActivity main, String... groups) {
        // Each tap toggles a group, so passing a group already ticked unticks it.
        for (String group : groups) {
            tap(shown(main, group));
        }
    }

    /** The positions of the markers on the map shown, once it has drawn them (100 ms after it gets its places). */
    private static List<String> markers(MainActivity main) {
        // Cleared on each poll so that positions from a poll where the map was not ready do not
        // add up. The wait ends only once at least one marker is drawn, so a map with no markers
        // makes it time out.
        final List<String> positions = new ArrayList<>();
        waitUntil("markers on the map", () -> {
            positions.clear();
            if (map(main) != null) {
                for (Marker marker : map(main).getMarkers()) {
                    positions.add(marker.getPosition().toString());
                }
            }
            return !positions.isEmpty();
        });
        return positions;
    }

    private static GoogleMap map(MainActivity main) {
        // Null when the content's map container holds no SupportMapFragment, for example while the
        // list is shown. Callers must allow for that.
        final Fragment map = content(main).getChildFragmentManager().findFragmentById(R.id.fragment_map_root_container);
        return map instanceof SupportMapFragment ? ((SupportMapFragment) map).getMap() : null;
    }

    /** The bounds the map's camera was last fitted to (the stand-in keeps them unexposed). */
    private static String cameraBounds(MainActivity main) throws ReflectiveOperationException {
        // Reads the GoogleMap's private mCamera field, then the mBounds field of the camera update
        // it holds. It throws if either field is missing, and fails if no map is shown.
        final Field camera = GoogleMap.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        final Object update = camera.get(map(main));
        final Field bounds = update.getClass().getDeclaredField("mBounds");
        bounds.setAccessible(true);
        return String.valueOf(bounds.get(update));
    }
}
