package com.brivivel.android.app.fragments;

import static com.brivivel.android.app.Screens.click;
import static com.brivivel.android.app.Screens.content;
import static com.brivivel.android.app.Screens.find;
import static com.brivivel.android.app.Screens.waitUntil;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline of a social single-event app, the start screen of its MainActivity (issue 9): its
 * items, their rows, and the list scrolled and pulled as a finger does.
 */
final class TimeLineScreen {

    /**
     * This class only holds static helpers and is never instantiated.
     */
    private TimeLineScreen() {
    }

    static ListView list(MainActivity main) {
        // The list belongs to the content fragment that is shown now.
        return (ListView) content(main).getView().findViewById(R.id.list);
    }

    /** The items of the timeline's list, none while it has no timeline adapter yet. */
    @SuppressWarnings("unchecked")
    static List<TimeLineItem> items(MainActivity main) {
        final ListAdapter adapter = list(main).getAdapter();
        // A list with header views wraps its adapter, so it is unwrapped to reach the timeline
        // adapter; positions in the items leave the headers out.
        final Object wrapped = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        return wrapped instanceof TimeLineAdapter
                ? new ArrayList<>((List<TimeLineItem>) ((TimeLineAdapter) wrapped).getItems())
                : new ArrayList<>();
    }

    /** The adapter position of the first item whose text (post text, photo title, poll question) contains the text. */
    static int indexOf(MainActivity main, String text) {
        final List<TimeLineItem> items = items(main);
        for (int i = 0; i < items.size(); i++) {
            // String.valueOf turns a null text into "null" instead of throwing.
            if (String.valueOf(textOf(items.get(i))).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    static String textOf(TimeLineItem item) {
        if (item instanceof TimeLinePost) {
            return ((TimeLinePost) item).entry.attrs.text;
        } else if (item instanceof TimeLineDisplayGroup) {
            // A photo group is matched by the title of its first entry, so it must have at least
            // one.
            return ((TimeLineDisplayGroup) item).entry.get(0).entry.attrs.title;
        } else if (item instanceof QuickPollTimeLineItem) {
            return ((QuickPollTimeLineItem) item).entry.question;
        }
        // Other items match by their type's name, which is how tests find "LOGIN" or
        // "RECENT_ATTENDEES".
        return item.getTimeLineType().name();
    }

    /** The row of the adapter position, the list set to show it and laid out at once. */
    static View row(MainActivity main, int index) {
        final ListView list = list(main);
        // This adds the header rows; with one header, item 0 is at list position 1.
        final int position = index + list.getHeaderViewsCount();
        select(list, position);
        // Children are counted from the first visible position, not from 0.
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + index + " not shown", row != null);
        return row;
    }

    /** Waits until an item with the text is on the timeline and answers its row. */
    static View rowWith(MainActivity main, String text) {
        waitUntil("\"" + text + "\" on the timeline", () -> indexOf(main, text) >= 0);
        // The index is taken again after the wait, from the items as they are now.
        return row(main, indexOf(main, text));
    }

    /** The row that the list shows with exactly the text as it was last laid out, null while it shows none. */
    static View shownRow(MainActivity main, String text) {
        final ListView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap on the row's own content (not its rail). */
    static void tapContent(View row) {
        click(((ViewGroup) row.findViewById(R.id.timeline_row_content)).getChildAt(0));
    }

    /** Pulls the list down from its top as a finger does, which starts a refresh. */
    static void pullToRefresh(MainActivity main) {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) content(main).getView().findViewById(R.id.swipe_layout);
        // The list must be at its top, or the swipe layout lets the list scroll instead of
        // starting a refresh.
        select(list(main), 0);
        final long time = SystemClock.uptimeMillis();
        final float x = swipe.getWidth() / 2f;
        // Down at y 10, then ten moves 20 ms apart, each a tenth of the height further; with a
        // height of 1000 they reach 110, 210, up to 1010, and the up comes at 220 ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + i * swipe.getHeight() / 10f, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, 10 + swipe.getHeight(), 0));
        assertTrue("not refreshing", swipe.isRefreshing());
    }

    /**
     * Starts scrolling the list smoothly to the row of the adapter position, as a fling does; the
     * main looper's clock runs the scroll, so it comes to rest in the next wait.
     */
    static void scrollTo(MainActivity main, int index) {
        list(main).smoothScrollToPosition(index + list(main).getHeaderViewsCount());
    }

    /** Without running the looper, so the rows stay those of the items the position was taken from. */
    private static void select(ListView list, int position) {
        // Measuring and laying out at once makes getChildAt reflect the selection right away.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }
}
