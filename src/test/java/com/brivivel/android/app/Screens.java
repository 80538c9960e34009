package com.brivivel.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;
import dagger.Module;
import rx.Observable;
import server.StandInServer;

/**
 * What the tests do as a user of the app: start it from the launcher, wait for what its screens
 * show, tap and type, and read the screens.
 * <p>
 * The one rule of waiting: the main looper is paused, so work scheduled on it runs only when a
 * test runs it ({@link #idle()}, or {@link #idleFor} for what is scheduled later), while calls to
 * the stand-in server answer on their own threads. {@link #waitUntil} waits for the very thing a
 * test then asserts: it runs the main looper, letting its clock go on as the real one does, until
 * the thing holds, within a bound generous enough for a loaded 2-core machine.
 */
public final class Screens {

    /** How long a wait for work on other threads may take. */
    private static final Duration WAIT = Duration.ofSeconds(60);

    private static final long STEP_MILLIS = 10;

    private Screens() {
    }

    // starting //

    /** Starts an app of the given kind from the launcher and follows it to its start screen. */
    public static MainActivity startApp(boolean social, boolean single) {
        TestApplication.appInfo = TestApplication.appInfo(social, single);
        return startApp();
    }

    /** Starts the app from the launcher and follows it to MainActivity with its content shown. */
    public static MainActivity startApp() {
        final BaseActivity started = startFromLauncher();
        assertTrue("the launcher opened " + started, started instanceof MainActivity);
        final MainActivity main = (MainActivity) started;
        waitUntil("the start screen", () -> content(main) != null && content(main).getView() != null);
        return main;
    }

    /**
     * Runs the launcher (SplashActivity) as a device does, its timer included, and starts the
     * activity that it opens.
     */
    public static BaseActivity startFromLauncher() {
        // the app starts as a new process would, with ButterKnife's click debouncer enabled: the
        // sandbox keeps the class between tests, and the runnable that enables it again may have
        // been dropped with the last test's looper
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue("the launcher opened nothing", next != null);
        return start(next);
    }

    /** Starts the activity that the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static BaseActivity start(Intent intent) {
        final Class<? extends BaseActivity> type;
        try {
            type = (Class<? extends BaseActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final BaseActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Saves the bundled config under the server's version 2 with the change, as if the device had
     * fetched it before, so the app starts with it and the server answers "not modified".
     */
    public static void saveServersConfigVersion(Consumer<ObjectNode> changeData) throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode config;
        try (InputStream in = context.getAssets().open("config.json")) {
            config = (ObjectNode) mapper.readTree(in);
        }
        config.put("version", 2);
        changeData.accept(config.with("data"));
        final String prefs = "storate_" + appId() + "_null";
        new PersistanceManager(context.getSharedPreferences(prefs, Context.MODE_PRIVATE), mapper)
                .saveApplicationConfig(mapper.treeToValue(config, AppStageConfig.class));
    }

    /** The app id that the build gives. */
    public static String appId() {
        return RuntimeEnvironment.getApplication().getString(R.string.builder_app_id);
    }

    // waiting //

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock go on by the duration, running what falls due meanwhile (fades, pauses). */
    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits until the condition holds; see the class comment. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil("the awaited state", condition);
    }

    /** Waits until the condition holds, failing with the name of what was awaited. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        final long deadline = System.nanoTime() + WAIT.toNanos();
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what + " within " + WAIT.getSeconds() + " s", System.nanoTime() < deadline);
            sleep(STEP_MILLIS);
            idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }

    /** Waits until the app has made no call to the server for half a second. */
    public static void settle(StandInServer server) {
        final long deadline = System.nanoTime() + WAIT.toNanos();
        int calls = -1;
        while (calls != server.log().size() && System.nanoTime() < deadline) {
            calls = server.log().size();
            for (int i = 0; i < 500 / STEP_MILLIS; i++) {
                sleep(STEP_MILLIS);
                idle();
            }
        }
    }

    /** The first value of the observable, waiting for it as the screens do; its error fails the test. */
    public static <T> T await(Observable<T> observable) {
        final List<T> values = awaitAll(observable.first());
        return values.get(0);
    }

    /** Every value of the observable until it completes; its error fails the test. */
    public static <T> List<T> awaitAll(Observable<T> observable) {
        final List<T> values = new CopyOnWriteArrayList<>();
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(values::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitUntil("an answer", done::get);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return values;
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // reading //

    /** The screen in the content frame. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen in the content frame, once it is of the type and shows its view. */
    public static <T extends Fragment> T content(FragmentActivity activity, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(content(activity)) && content(activity).getView() != null);
        return type.cast(content(activity));
    }

    /** The child screen of the given kind, e.g. a page of a pager. */
    public static <T extends Fragment> T child(Fragment parent, Class<T> kind) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(child)) {
                return kind.cast(child);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " in " + parent);
    }

    /** The non-empty texts that show in the view and its children, in layout order. */
    public static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collectTexts(view, texts, false);
        return texts;
    }

    /** The shown texts but the times (which read as the clock and the time zone have them). */
    public static List<String> textsButTimes(View view) {
        final List<String> texts = new ArrayList<>();
        collectTexts(view, texts, true);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts, boolean skipTimes) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        final boolean time = skipTimes && (view.getId() == R.id.time_text_view || view.getId() == R.id.date);
        if (view instanceof TextView && !time && ((TextView) view).getText().length() > 0) {
            // date ranges are set with thin and no-break spaces
            texts.add(((TextView) view).getText().toString().replaceAll("\\h", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts, skipTimes);
            }
        }
    }

    /** The texts of each row that the list's adapter gives, one string a row (" | " between texts). */
    public static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** The text view under the root that is shown with exactly the text, once there is one. */
    public static TextView shown(View root, String text) {
        waitUntil("\"" + text + "\" shown", () -> find(root, text) != null);
        return find(root, text);
    }

    /** The text view in the activity's content frame that is shown with exactly the text, once there is one. */
    public static TextView shown(Activity activity, String text) {
        return shown(activity.findViewById(R.id.content_frame), text);
    }

    /** The text view under the root that is shown with exactly the text now, or null. */
    public static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the alert that the app shows next, once it shows; the alert is then closed. */
    public static String alertMessage() {
        waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        final String message = String.valueOf(shadowOf(alert).getMessage());
        alert.dismiss();
        return message;
    }

    /** Waits until the app's latest toast says the text. */
    public static void waitForToast(String text) {
        waitUntil("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // acting //

    /** Taps the view with the id and runs what the tap posts, as between two taps of a user. */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Taps the view and runs what the tap posts: ButterKnife's click handlers take no second click
     * before then.
     */
    public static void click(View view) {
        assertTrue("not clickable: " + view, view.performClick());
        idle();
    }

    /**
     * Taps the shown view as a finger does: the nearest of it and its parents that takes clicks,
     * or the row of the list that holds it.
     */
    public static void tap(View view) {
        View v = view;
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            final AdapterView<?> list = (AdapterView<?>) v.getParent();
            final int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    /** Presses the nearest of the view and its parents that takes long clicks. */
    public static void longPress(View view) {
        View v = view;
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle();
    }

    /** Types the text into the field with the id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the first row of the list that shows the text, once there is one. */
    public static void tapRow(ListView list, String text) {
        waitUntil("a row with \"" + text + "\"", () -> rowWith(list, text) >= 0);
        final int position = rowWith(list, text);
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

    /** Picks the left menu's entry of the feature with the name, once the menu has it. */
    public static void openMenu(MainActivity main, String name) {
        final ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        waitUntil("\"" + name + "\" in the menu", () -> menuPosition(menu, name) >= 0);
        final int position = menuPosition(menu, name);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    /** The position of the feature with the name in the left menu, -1 if it has none. */
    public static int menuPosition(ListView menu, String name) {
        final ListAdapter adapter = menu.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Feature && name.equals(((Feature) adapter.getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    // the app's own objects //

    /** The app's own client of the social server, as the activity's screens get it. */
    public static SocialProvider socialProvider(BaseAppActivity activity) {
        final Providers providers = new Providers();
        activity.getObjectGraph().plus(new ProvidersModule()).inject(providers);
        return providers.social;
    }

    /** The app's own client of the social server before any activity starts. */
    public static SocialProvider socialProvider() {
        final Providers providers = new Providers();
        BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph(appId())
                .plus(new BrivivelActivityModule(null), new ProvidersModule()).inject(providers);
        return providers.social;
    }

    /** Logs the device in before the app starts, as the login screen does through SocialProvider. */
    public static void logIn(String email, String password) {
        await(socialProvider().login(email, password));
    }

    static class Providers {
        @Inject SocialProvider social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Providers.class, library = true)
    static class ProvidersModule {
    }

    // timeline //

    /** Presses back as a user does and runs what it posts, e.g. the return to the screen before. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        idle();
    }
}
