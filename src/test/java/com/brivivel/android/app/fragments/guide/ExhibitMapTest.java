package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

/**
 * Issue 7, job 7: the floor plans (exhibit map) of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitMapTest {

    @Test
    public void theFloorPlansArePagesOfZoomableImagesThatTheNavigatorMovesBetween() {
        MainActivity main = startApp();
        tap(floorText(main, "Floor Plan"));

        assertEquals("Ground floor", navigatorTitle(main));
        assertTrue(currentPage(main) instanceof PhotoView);
        tap(main.findViewById(R.id.next_button));

        assertEquals("First floor", navigatorTitle(main));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(R.drawable.ic_nav_next_disabled,
                shadowOf(((ImageButton) main.findViewById(R.id.next_button)).getDrawable()).getCreatedFromResId());
        tap(main.findViewById(R.id.prev_button));
        assertEquals("Ground floor", navigatorTitle(main));
    }

    @Test
    public void aSingleFloorShowsItsTitleWithoutArrowsAndAFloorWithoutAPictureAnError() {
        MainActivity main = startApp();
        AppStageConfig config = main.getHoustonProvider().getApplicationConfig().toBlocking().first();
        ExhibitMapFeature floors = config.data.getFeaturesByClass(ExhibitMapFeature.class).get(0);
        floors.maps.remove(1);
        floors.maps.get(0).photo = null;
        tap(floorText(main, "Floor Plan"));

        assertEquals(View.GONE, main.findViewById(R.id.multiple_items_container).getVisibility());
        assertEquals("Ground floor", ((TextView) main.findViewById(R.id.one_item_title_text_view)).getText().toString());
        assertNotNull(floorText(main, "Error"));
    }

    private static String navigatorTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.pager_navigator).findViewById(R.id.title_text_view))
                .getText().toString();
    }

    /** The picture of the page the pager shows. */
    private static View currentPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ExhibitMapQueryFragment page = (ExhibitMapQueryFragment) ((android.support.v4.app.FragmentStatePagerAdapter)
                pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.image_view);
    }

    private static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper, the pager's page scroll included. */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static TextView floorText(MainActivity main, String text) {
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
