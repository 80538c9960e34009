package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.MapFiltersFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 6: the map feature of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MapsTest {

    private static final int MENU_DONE = 1;

    @Test
    public void theMapMarksEveryPlaceWithinItsBoundsAndTheListOpensAPlace() throws Exception {
        MainActivity main = startApp();
        tap(mapText(main, "Venue & City"));

        assertEquals(Arrays.asList("lat/lng: (52.378,4.9)", "lat/lng: (52.3795,4.9032)", "lat/lng: (52.3771,4.8978)"),
                markers(main));
        LatLngBounds bounds = cameraBounds(main);
        assertEquals("LatLngBounds{southwest=lat/lng: (52.3771,4.8978), northeast=lat/lng: (52.3795,4.9032)}",
                bounds.toString());

        tap(mapText(main, "List"));
        assertTrue(content(main) instanceof MapListFragment);
        assertEquals(Arrays.asList("Lakeside Conference Centre", "Hotel Waterfront", "Dockside Coffee"), rows(main));
        tap(mapText(main, "Hotel Waterfront"));

        assertTrue(content(main) instanceof PlaceFragment);
        assertEquals("Oeverweg 20, Amsterdam", mapText(main, "Oeverweg 20, Amsterdam").getText().toString());
        assertEquals(Arrays.asList("lat/lng: (52.3795,4.9032)"), markers(main));
        tap(mapText(main, "Directions"));
        assertEquals("geo:52.3795,4.9032?q=Oeverweg+20,+Amsterdam", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFilterNarrowsTheMapAndTheListToTheChosenGroups() throws Exception {
        MainActivity main = startApp();
        tap(mapText(main, "Venue & City"));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_map_filter).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_map_filter);
        idle();

        assertTrue(content(main) instanceof MapFiltersFragment);
        assertEquals(Arrays.asList("All", "Coffee", "Hotels", "Venue"), rows(main));
        tap(mapText(main, "Venue"));
        tap(mapText(main, "All"));
        assertFalse(checkBoxOf(main, "Venue").isChecked());
        tap(mapText(main, "Coffee"));
        tap(mapText(main, "Hotels"));
        assertFalse(checkBoxOf(main, "All").isChecked());
        shadowOf(main).clickMenuItem(MENU_DONE);
        idle();

        assertTrue(content(main) instanceof MapFragment);
        assertEquals(Arrays.asList("lat/lng: (52.3795,4.9032)", "lat/lng: (52.3771,4.8978)"), markers(main));

        tap(mapText(main, "List"));
        shadowOf(main).clickMenuItem(R.id.action_map_filter);
        idle();
        tap(mapText(main, "Coffee"));
        shadowOf(main).clickMenuItem(MENU_DONE);
        idle();
        assertTrue(content(main) instanceof MapListFragment);
        assertEquals(Arrays.asList("Dockside Coffee"), rows(main));
    }

    @Test
    public void aSortedListHasASectionPerGroupByNameAndPlacesOutsideThemUnderNoType() {
        MainActivity main = startApp();
        AppStageConfig config = main.getHoustonProvider().getApplicationConfig().toBlocking().first();
        MapFeature map = config.data.getFeaturesByClass(MapFeature.class).get(0);
        map.sorting = "group";
        map.places[0].group = new String[0];
        tap(mapText(main, "Venue & City"));
        tap(mapText(main, "List"));

        assertEquals(Arrays.asList("Coffee", "Dockside Coffee", "Hotels", "Hotel Waterfront",
                "No type", "Lakeside Conference Centre"), rows(main));
    }

    private static List<String> markers(MainActivity main) {
        List<String> positions = new ArrayList<>();
        for (Marker marker : map(main).getMarkers()) {
            positions.add(marker.getPosition().toString());
        }
        return positions;
    }

    private static GoogleMap map(MainActivity main) {
        Fragment screen = (Fragment) content(main);
        return ((SupportMapFragment) screen.getChildFragmentManager()
                .findFragmentById(R.id.fragment_map_root_container)).getMap();
    }

    /** The bounds the map's camera was last fitted to (the stand-in keeps them unexposed). */
    private static LatLngBounds cameraBounds(MainActivity main) throws ReflectiveOperationException {
        Field camera = GoogleMap.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        Object update = camera.get(map(main));
        Field bounds = update.getClass().getDeclaredField("mBounds");
        bounds.setAccessible(true);
        return (LatLngBounds) bounds.get(update);
    }

    /** The texts of the list's rows: section titles, and the names of the rest. */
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

    private static CheckBox checkBoxOf(MainActivity main, String group) {
        return (CheckBox) ((View) mapText(main, group).getParent()).findViewById(R.id.check_box);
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

    /** Runs the main looper, including the map's 100 ms delay before it draws the markers. */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static TextView mapText(MainActivity main, String text) {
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
