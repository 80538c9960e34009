package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.providers.SocialProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dagger.Module;
import rx.Observable;

/**
 * The timeline of a social single-event app as a user reaches it (issue 9): the launcher to
 * MainActivity, whose start screen is the timeline, against the stand-in server.
 */
final class TimeLineScreen {

    private TimeLineScreen() {
    }

    static class Social {
        @Inject SocialProvider social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Social.class, library = true)
    static class SocialModule {
    }

    /** Logs the device in before the app starts, as the login screen does through SocialProvider. */
    static void logIn(String email, String password) {
        final SocialProvider social = socialProvider();
        await(social.login(email, password));
    }

    /** The app's SocialProvider of the app stage, for setting up server state as a user would. */
    static SocialProvider socialProvider() {
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        final BaseBrivivelApplication app = BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication());
        final Social holder = new Social();
        app.getObjectGraph(RuntimeEnvironment.getApplication().getString(R.string.builder_app_id))
                .plus(new BrivivelActivityModule(null), new SocialModule()).inject(holder);
        return holder.social;
    }

    /** Starts a social single-event app from the launcher and waits until its timeline shows content. */
    static MainActivity startApp() {
        TestApplication.appInfo = TestApplication.appInfo(true, true);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> !items(main).isEmpty());
        return main;
    }

    static TimeLineFragment timeline(MainActivity main) {
        return (TimeLineFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The items of the timeline's list, none while it has no timeline adapter yet. */
    @SuppressWarnings("unchecked")
    static List<TimeLineItem> items(MainActivity main) {
        final ListAdapter adapter = list(main).getAdapter();
        final Object wrapped = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        return wrapped instanceof TimeLineAdapter
                ? new ArrayList<>((List<TimeLineItem>) ((TimeLineAdapter) wrapped).getItems())
                : new ArrayList<>();
    }

    /**
     * The row of the adapter position as the list shows it: the list is scrolled to it and laid
     * out.
     */
    static View row(MainActivity main, int index) {
        final ListView list = list(main);
        final int position = index + list.getHeaderViewsCount();
        select(list, position);
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + index + " not shown", row != null);
        return row;
    }

    /** The adapter position of the first item whose text (post text, photo title, poll question) contains the text. */
    static int indexOf(MainActivity main, String text) {
        final List<TimeLineItem> items = items(main);
        for (int i = 0; i < items.size(); i++) {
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
            return ((TimeLineDisplayGroup) item).entry.get(0).entry.attrs.title;
        } else if (item instanceof QuickPollTimeLineItem) {
            return ((QuickPollTimeLineItem) item).entry.question;
        }
        return item.getTimeLineType().name();
    }

    /** Waits until an item with the text is on the timeline and answers its row. */
    static View rowWith(MainActivity main, String text) {
        waitUntil(() -> indexOf(main, text) >= 0);
        return row(main, indexOf(main, text));
    }

    static void click(View view) {
        assertTrue("not clickable: " + view, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the row's own content (not its rail). */
    static void tapRow(View row) {
        click(((ViewGroup) row.findViewById(R.id.timeline_row_content)).getChildAt(0));
    }

    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void back(MainActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down from its top as a finger does, and waits until the refresh ends. */
    static void pullToRefresh(MainActivity main) {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) timeline(main).getView().findViewById(R.id.swipe_layout);
        scrollToTop(main);
        final long time = SystemClock.uptimeMillis();
        final float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * i, MotionEvent.ACTION_MOVE, x, 10 + i * swipe.getHeight() / 10f, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, 10 + swipe.getHeight(), 0));
        assertTrue("not refreshing", swipe.isRefreshing());
        waitUntil(() -> !swipe.isRefreshing());
    }

    /** Scrolls the list smoothly to its last row, as a fling does, and lets it come to rest. */
    static void scrollToEnd(MainActivity main) {
        scrollTo(main, list(main).getCount() - 1 - list(main).getHeaderViewsCount());
    }

    /** Scrolls the list smoothly to the row of the adapter position and lets it come to rest. */
    static void scrollTo(MainActivity main, int index) {
        final ListView list = list(main);
        list.smoothScrollToPosition(index + list.getHeaderViewsCount());
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The list scrolled back to its header. */
    static void scrollToTop(MainActivity main) {
        select(list(main), 0);
    }

    /** Without running the looper, so the rows stay those of the items the position was taken from. */
    private static void select(ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    static ListView list(MainActivity main) {
        return (ListView) timeline(main).getView().findViewById(R.id.list);
    }

    /** The visible texts of a view, in layout order. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Network calls answer on their own threads and the results come through the main looper, so it runs meanwhile. */
    static void waitUntil(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not within 30 s", condition.getAsBoolean());
    }

    static void sleep(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static <T> T await(Observable<T> observable) {
        final AtomicReference<Object> result = new AtomicReference<>();
        observable.last().subscribe(result::set, result::set);
        waitUntil(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") final T value = (T) result.get();
        return value;
    }
}
