/*
 * Checks the Floor Plan screen reached from the guide dashboard: a pager of floor pages, each a
 * fragment whose picture is a zoomable PhotoView, with previous and next buttons and a title. The
 * first test moves between the two floors of the shipped config. The second leaves one floor
 * without a photo and expects the single-item title and an error. The third points the floor's
 * picture at an address that answers nothing, takes the activity from pause through resume while
 * it loads, and expects an error afterwards.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

/**
 * Issue 7, job 7: the floor plans (exhibit map) of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitMapTest {

    @Test
    public void theFloorPlansArePagesOfZoomableImagesThatTheNavigatorMovesBetween() {
        final MainActivity main = startApp();
        tap(shown(main, "Floor Plan"));

        // The title shown inside the navigator's title container follows the current page.
        shown(main.findViewById(R.id.title_container), "Ground floor");
        assertTrue(currentPage(main) instanceof PhotoView);
        tap(main.findViewById(R.id.next_button));

        shown(main.findViewById(R.id.title_container), "First floor");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // On the last of the two floors, the next button shows its disabled drawable.
        assertEquals(R.drawable.ic_nav_next_disabled,
                shadowOf(((ImageButton) main.findViewById(R.id.next_button)).getDrawable()).getCreatedFromResId());
        tap(main.findViewById(R.id.prev_button));
        shown(main.findViewById(R.id.title_container), "Ground floor");
    }

    @Test
    public void aSingleFloorShowsItsTitleWithoutArrowsAndAFloorWithoutAPictureAnError() throws IOException {
        saveServersConfigVersion(data -> {
            final ObjectNode floors = feature(data, "f-exhibit-map");
            // Removing index 1 leaves only the ground floor, so the single-item layout is used.
            floors.withArray("maps").remove(1);
            ((ObjectNode) floors.withArray("maps").get(0)).putNull("photo");
        });
        final MainActivity main = startApp();
        tap(shown(main, "Floor Plan"));

        shown(main.findViewById(R.id.one_item_title_text_view), "Ground floor");
        // With one floor, the navigator with its arrows is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.multiple_items_container).getVisibility());
        shown(main, "Error");
    }

    @Test
    public void aFloorLeftWhileItsPictureLoadsEndsItsLoadOnReturn() throws IOException {
        // the picture's address answers no picture
        saveServersConfigVersion(data -> ((ObjectNode) feature(data, "f-exhibit-map").withArray("maps").get(0)
                .path("photo").path("origin")).put("cropUrl", "http://127.0.0.1:1/floor-ground.png"));
        final MainActivity main = startApp();
        tap(shown(main, "Floor Plan"));

        // the user leaves the app while the picture loads, and comes back
        controller(main).pause().stop().restart().start().resume();
        shown(main, "Error");
    }

    /** The picture of the page the pager shows, once the pager has laid out its pages. */
    private static View currentPage(MainActivity main) {
        final ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The pager only has child views once it has laid out its pages.
        waitUntil("the floors' pages", () -> pager.getChildCount() > 0);
        // For a page the pager already holds, instantiateItem answers its existing fragment.
        final ExhibitMapQueryFragment page = (ExhibitMapQueryFragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, pager.getCurrentItem());
        return page.getView().findViewById(R.id.image_view);
    }
}
