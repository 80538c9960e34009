package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.SocialProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.robolectric.Robolectric;

import dagger.Module;
import rx.Observable;

/**
 * What the tests of people, chat, notifications and badges do as a user of a social app: start it
 * from the launcher, log in through the left menu, open menu entries, and read what the screens show.
 */
final class PeopleChatScreens {

    private PeopleChatScreens() {
    }

    /** The app's own social provider, for what another user does meanwhile. */
    static class Social {
        @Inject SocialProvider social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Social.class, library = true)
    static class SocialModule {
    }

    /** Starts a social app of the given kind from the launcher and waits for its start screen. */
    static MainActivity startSocialApp(boolean single) {
        TestApplication.appInfo = TestApplication.appInfo(true, single);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> content(main) != null);
        return main;
    }

    /** Logs in from the left menu's profile panel, as a guest does. */
    static void logIn(MainActivity main, String email, String password) {
        Fragment start = content(main);
        main.findViewById(R.id.create_account_layout).performClick();
        waitUntil(() -> content(main) instanceof SignupStep1Fragment);
        main.findViewById(R.id.signin_btn).performClick();
        waitUntil(() -> content(main) instanceof LoginFragment);
        ((TextView) main.findViewById(R.id.email_edit_text)).setText(email);
        ((TextView) main.findViewById(R.id.password_edit_text)).setText(password);
        main.findViewById(R.id.signin_button).performClick();
        waitUntil(() -> content(main) == start);
    }

    /** Picks the menu entry with the given name. */
    static void openMenu(MainActivity main, String name) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        waitUntil(() -> position(menu.getAdapter(), name) >= 0);
        menu.performItemClick(null, position(menu.getAdapter(), name), 0);
        idle();
    }

    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Feature && name.equals(((Feature) adapter.getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /** The screen in the content frame. */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ListView list, String text) {
        waitUntil(() -> rowWith(list, text) >= 0);
        int position = rowWith(list, text);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        // a row with its own click listener takes the tap, as on a device
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        idle();
    }

    private static int rowWith(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts of each row of the list but its times, one string a row. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** The non-empty texts that show in the view and its children, times left out. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // times read as the clock and the time zone have them
        boolean time = view.getId() == R.id.time_text_view || view.getId() == R.id.date;
        if (view instanceof TextView && !time && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs what is due on the main looper, and a little of what the network threads hand it. */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Answers come on network threads and reach the screens through the main looper. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue("not within 20 s", condition.getAsBoolean());
        idle();
    }

    /** The app's social provider, logged in as the device is. */
    static SocialProvider social(MainActivity main) {
        Social social = new Social();
        main.getObjectGraph().plus(new SocialModule()).inject(social);
        return social.social;
    }

    /** The child screen of the given kind, e.g. a page of a pager. */
    static <T extends Fragment> T child(Fragment parent, Class<T> kind) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(child)) {
                return kind.cast(child);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " in " + parent);
    }

    /** The first value of the observable, waiting for it as the screens do. */
    static <T> T await(Observable<T> observable) {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        observable.first().subscribe(value::set, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitUntil(done::get);
        assertEquals(null, error.get());
        return value.get();
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
