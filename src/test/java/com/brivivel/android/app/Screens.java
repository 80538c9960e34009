package com.brivivel.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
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

    /**
     * Each turn of waitUntil sleeps this long and moves the looper's clock by as much, so the
     * looper's clock keeps pace with real time.
     */
    private static final long STEP_MILLIS = 10;

    private Screens() {
    }

    // starting //

    /** Starts an app of the given kind from the launcher and follows it to its start screen. */
    public static MainActivity startApp(boolean social, boolean single) {
        // The app's kind is set before the launcher starts, so the start follows it.
        TestApplication.appInfo = TestApplication.appInfo(social, single);
        return startApp();
    }

    /** Starts the app from the launcher and follows it to MainActivity with its content shown. */
    public static MainActivity startApp() {
        final BaseActivity started = startFromLauncher();
        assertTrue("the launcher opened " + started, started instanceof MainActivity);
        final MainActivity main = (MainActivity) started;
        // content(main) is looked up afresh each time; the first call guards the second against
        // null.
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
        // setup() runs the activity through create, start and resume.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Three seconds of looper time let the launcher's timer fire. A longer timer leaves no
        // started activity, and the assertion below fails.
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
            // The intent must name its component explicitly. An implicit intent has no component
            // and fails here.
            type = (Class<? extends BaseActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class fails the test rather than being a checked exception for callers.
            throw new AssertionError(e);
        }
        final BaseActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted while it started.
        idle();
        return activity;
    }

    /** The controller that drives the activity's life as the system does, e.g. to pause or turn it. */
    public static ActivityController<?> controller(Activity activity) {
        // A private field of the shadow, read by name. A rename in Robolectric breaks this only
        // when it runs.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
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
        // Version 2 is above the bundled config's 1, so the saved copy counts as newer than the
        // bundled one.
        config.put("version", 2);
        // with("data") returns the data object, creating it if the config has none.
        changeData.accept(config.with("data"));
        // The same preferences name is built in startEventsServer and startSocialApp; all three
        // must stay in step.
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
        // The deadline is on the real clock, not the looper's, so the bound counts the server's
        // threads' actual time.
        final long deadline = System.nanoTime() + WAIT.toNanos();
        // An idle first lets a condition that due work satisfies end the wait without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            // Checked before each sleep, so a failing wait lasts at most about WAIT plus one step.
            assertTrue("no " + what + " within " + WAIT.getSeconds() + " s", System.nanoTime() < deadline);
            sleep(STEP_MILLIS);
            // The looper's clock moves as the real one did, so delayed work such as fades falls
            // due as on a device.
            idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }

    /** Waits until the app has made no call to the server for half a second. */
    public static void settle(StandInServer server) {
        final long deadline = System.nanoTime() + WAIT.toNanos();
        // -1 is never a log size, so the loop runs at least once.
        int calls = -1;
        // Reaching the deadline ends the wait without failing.
        while (calls != server.log().size() && System.nanoTime() < deadline) {
            calls = server.log().size();
            // 500 / 10 = 50 steps of 10 ms: half a second with no new call ends the wait. Only due
            // work runs; the looper's clock does not move.
            for (int i = 0; i < 500 / STEP_MILLIS; i++) {
                sleep(STEP_MILLIS);
                idle();
            }
        }
    }

    /** The first value of the observable, waiting for it as the screens do; its error fails the test. */
    public static <T> T await(Observable<T> observable) {
        // first() fails an observable that completes empty, so get(0) always has a value.
        final List<T> values = awaitAll(observable.first());
        return values.get(0);
    }

    /** Every value of the observable until it completes; its error fails the test. */
    public static <T> List<T> awaitAll(Observable<T> observable) {
        // Values may arrive on other threads, hence a concurrent list and atomics.
        final List<T> values = new CopyOnWriteArrayList<>();
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // An error and completion both end the wait; the error is reported after it.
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
        // Only the view's own visibility is checked, not isShown. This lets detached adapter rows
        // give their texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Times are skipped only by these two ids; a time shown in any other view is still
        // collected.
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
        return rows(list, Screens::texts);
    }

    /** The texts but the times of each row that the list's adapter gives, one string a row. */
    public static List<String> rowsButTimes(ListView list) {
        return rows(list, Screens::textsButTimes);
    }

    private static List<String> rows(ListView list, Function<View, List<String>> texts) {
        final List<String> rows = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        // Each row is built afresh without a recycled view, so rows scrolled off screen are read
        // as well. A list with no adapter gives no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" | ", texts.apply(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** The text view under the root that is shown with exactly the text, once there is one. */
    public static TextView shown(View root, String text) {
        // find runs again after the wait; the view it found may be replaced by then.
        waitUntil("\"" + text + "\" shown", () -> find(root, text) != null);
        return find(root, text);
    }

    /** The text view in the activity's content frame that is shown with exactly the text, once there is one. */
    public static TextView shown(Activity activity, String text) {
        return shown(activity.findViewById(R.id.content_frame), text);
    }

    /** The text view under the root that is shown with exactly the text now, or null. */
    public static TextView find(View view, String text) {
        // isShown needs the view attached and every ancestor visible; a hidden subtree is skipped
        // whole.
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
        // String.valueOf turns a missing message into "null" rather than throwing.
        final String message = String.valueOf(shadowOf(alert).getMessage());
        // Once dismissed, the latest alert no longer shows, so the next call waits for a new one.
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
        // performClick returns false when the view has no click listener, and that fails the test.
        assertTrue("not clickable: " + view, view.performClick());
        idle();
    }

    /**
     * Taps the shown view as a finger does: the nearest of it and its parents that takes clicks,
     * or the row of the list that holds it.
     */
    public static void tap(View view) {
        View v = view;
        // Precondition: some ancestor has a click listener or is a row of an AdapterView. The walk
        // stops at the first of either.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            final AdapterView<?> list = (AdapterView<?>) v.getParent();
            final int position = list.getPositionForView(v);
            // The row's position comes from the list, so header rows and scrolling are counted as
            // the list counts them.
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    /** Presses the nearest of the view and its parents that takes long clicks. */
    public static void longPress(View view) {
        View v = view;
        // Precondition: the view or one of its ancestors is long-clickable.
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
        // Children are indexed from the first visible row. Example: first visible 5 and position 7
        // give child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row off screen has no child view, so a detached one is built for the click.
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
        // The position is passed as the item id.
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
        // The module plus-ed here supplies the injects entry that Providers needs.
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

    // accounts //

    /**
     * Starts a stand-in server seeded from its data file with the change, and points the app's
     * clients at it until it stops.
     */
    public static StandInServer startServer(Consumer<ObjectNode> changeSeed) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // The data file is read, changed in memory and written to a temporary copy, so the data
        // file itself stays as it is.
        final ObjectNode seed = (ObjectNode) mapper.readTree(new File(StandInServer.DATA_FILE));
        changeSeed.accept(seed);
        final Path file = Files.createTempFile("seed", ".json");
        // The copy is removed when the test JVM exits.
        file.toFile().deleteOnExit();
        mapper.writeValue(file.toFile(), seed);
        return StandInServer.startForApp(file);
    }

    /**
     * A stand-in server for the social app (single: of one event) with the events and orders of
     * fragments/events-seed.json added to its seed and the app's config data changed as given; the
     * device holds the config that the server publishes, as from an earlier start.
     */
    public static StandInServer startEventsServer(boolean single, Consumer<ObjectNode> changeConfigData) throws IOException {
        TestApplication.appInfo = TestApplication.appInfo(true, single);
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode added = mapper.readTree(Screens.class.getResource("fragments/events-seed.json"));
        // Precondition: the seed has the arrays events and orders and the object app.config.data.
        // A missing one fails the casts.
        final StandInServer server = startServer(seed -> {
            ((ArrayNode) seed.path("events")).addAll((ArrayNode) added.path("events"));
            ((ArrayNode) seed.path("orders")).addAll((ArrayNode) added.path("orders"));
            final ObjectNode data = (ObjectNode) seed.path("app").path("config").path("data");
            data.put("single", single);
            changeConfigData.accept(data);
        });
        // commit writes synchronously, so the config is in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("storate_" + appId() + "_null", Context.MODE_PRIVATE).edit()
                .putString("app_config", mapper.writeValueAsString(server.appConfig()))
                .putInt("app_config_version", server.appConfig().path("version").asInt())
                .commit();
        return server;
    }

    /** The app of several events from the launcher to its events list, with the events shown. */
    public static MainActivity startMultiEventApp() {
        final MainActivity main = startApp();
        final View loading = content(main, EventsListFragment.class).getView().findViewById(R.id.loading_events_container);
        waitUntil("the events", () -> loading.getVisibility() == View.GONE);
        return main;
    }

    /**
     * Starts the social app (single: of one event) from the launcher and waits for the server's
     * config, which the main screen then shows and saves for the next start.
     */
    public static MainActivity startSocialApp(boolean single) {
        final MainActivity main = startApp(true, single);
        // version 1 is the bundled config
        waitUntil("the server's config", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("storate_" + appId() + "_null", Context.MODE_PRIVATE).getInt("app_config_version", 0) > 1);
        return main;
    }

    /** Left menu "Create your profile", then "Already have a profile? Sign in". */
    public static void openLogin(MainActivity main) {
        click(main, R.id.create_account_layout);
        content(main, SignupStep1Fragment.class);
        click(main, R.id.signin_btn);
        content(main, LoginFragment.class);
    }

    /**
     * Starts the social one-event app and logs in on its login screen, back on the timeline with
     * the attendee's badge in the left menu, whose settings button then opens that badge.
     */
    public static MainActivity logInByEmail(String email, String password) {
        final MainActivity main = startSocialApp(true);
        openLogin(main);
        type(main, R.id.email_edit_text, email);
        type(main, R.id.password_edit_text, password);
        click(main, R.id.signin_button);
        // Both parts are awaited: the profile panel shows, and the badge name has been filled in.
        waitUntil("the login", () -> main.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE
                && !text(main, R.id.badge_name_text_view).isEmpty());
        content(main, TimeLineFragment.class);
        return main;
    }

    /** The text of the text view with the id. */
    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Taps the link that Utils.clickify made of the words in the text view. */
    public static void clickLink(TextView view, String words) {
        final Spanned text = (Spanned) view.getText();
        // Only the first occurrence of the words is looked at, and the link must start exactly
        // there.
        final int start = text.toString().indexOf(words);
        for (ClickableSpan link : text.getSpans(start, start + words.length(), ClickableSpan.class)) {
            if (text.getSpanStart(link) == start) {
                link.onClick(view);
                idle();
                return;
            }
        }
        throw new AssertionError("no link on " + words);
    }

    /** The app's client of the social network with the id (SocialNetwork.TWITTER_ID, ...). */
    public static SocialNetwork socialNetwork(FragmentActivity activity, int id) {
        return ((SocialNetworkManager) activity.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG)).getSocialNetwork(id);
    }

    /** What the server holds for the device's profile, asked through the app's own client; null for a guest. */
    public static Profile serverProfile(BaseAppActivity activity) {
        return await(socialProvider(activity).myProfile().onErrorReturn(ex -> null));
    }

    /**
     * Runs the step with the server that the property names (e.g. StandInServer.API_URL_PROPERTY)
     * out of reach, as when the network drops for a moment; the app reads the address on each call.
     */
    public static void whileUnreachable(String property, Runnable step) {
        final String address = System.getProperty(property);
        // The address has nothing listening, so calls fail with a refused connection instead of
        // waiting.
        System.setProperty(property, "http://127.0.0.1:1/");
        try {
            step.run();
        } finally {
            // Restored even when the step fails. Precondition: the property was set before, since
            // setProperty rejects null.
            System.setProperty(property, address);
        }
    }

    /** The server's log from the line with the index on. */
    public static List<String> logFrom(StandInServer server, int from) {
        final List<String> log = server.log();
        // A view of the log's list; from must not exceed its size.
        return log.subList(from, log.size());
    }

    // people //

    /** Waits until the list shows exactly these rows (times left out), failing with the rows it shows. */
    public static void waitForRows(ListView list, String... rows) {
        waitForRows(Arrays.asList(rows), () -> rowsButTimes(list));
    }

    private static void waitForRows(List<String> expected, Supplier<List<String>> shown) {
        try {
            waitUntil("the rows " + expected, () -> expected.equals(shown.get()));
        } catch (AssertionError timeout) {
            // Once the wait fails, assertEquals gives a message that shows both lists. If the rows
            // matched just now, the timeout is rethrown.
            assertEquals(expected, shown.get());
            throw timeout;
        }
    }

    /** The view with the id anywhere in the activity, once it shows. */
    public static View shownView(Activity activity, int id) {
        waitUntil(activity.getResources().getResourceEntryName(id) + " shown",
                () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    /** Logs in from the left menu's profile panel as a guest does, back to the screen shown before. */
    public static void logInFromMenu(MainActivity main, String email, String password) {
        final Fragment start = content(main);
        click(main, R.id.create_account_layout);
        click(shownView(main, R.id.signin_btn));
        final View signIn = shownView(main, R.id.signin_button);
        type(main, R.id.email_edit_text, email);
        type(main, R.id.password_edit_text, password);
        click(signIn);
        // Compared by identity: the same fragment instance must come back, not a new one of its
        // type.
        waitUntil("the screen before the login", () -> content(main) == start);
    }

    // guide //

    /** The feature with the id in a config's data, e.g. to change it in {@link #saveServersConfigVersion}. */
    public static ObjectNode feature(ObjectNode data, String id) {
        // withArray creates an empty array when the data has none, so a missing list fails as "no
        // feature".
        for (JsonNode feature : data.withArray("features")) {
            if (id.equals(feature.path("id").asText())) {
                return (ObjectNode) feature;
            }
        }
        throw new AssertionError("no feature " + id);
    }

    /**
     * Waits until the list in the activity's content frame shows the rows (see {@link #rows}), as it
     * is built or filtered in the background; fails with the rows that it shows.
     */
    public static void waitForRows(Activity activity, String... rows) {
        waitForRows(Arrays.asList(rows), () -> contentRows(activity));
    }

    private static List<String> contentRows(Activity activity) {
        final View list = activity.findViewById(R.id.content_frame).findViewById(R.id.list);
        // With no list view in the content frame, no rows are shown.
        return list instanceof ListView ? rows((ListView) list) : new ArrayList<>();
    }

    /**
     * The text view in the activity's content frame that is shown with exactly the text, once it
     * also meets the condition (e.g. shows a mark that a background change sets).
     */
    public static TextView shown(Activity activity, String text, Predicate<TextView> condition) {
        final View root = activity.findViewById(R.id.content_frame);
        waitUntil("\"" + text + "\" shown as awaited",
                () -> find(root, text) != null && condition.test(find(root, text)));
        return find(root, text);
    }

    /** Whether the check box in the row of the shown text (a filter's choice) is ticked. */
    public static boolean ticked(Activity activity, String text) {
        final View row = (View) shown(activity, text).getParent();
        // Precondition: the text view's parent is the row that holds the check box.
        return ((CheckBox) row.findViewById(R.id.check_box)).isChecked();
    }

    /** The first briefcase entry of the type that meets the condition, once the app has saved one. */
    public static <T extends Briefcase> T saved(BaseAppActivity activity,
            Class<T> type, Predicate<T> condition) {
        final AtomicReference<T> entry = new AtomicReference<>();
        waitUntil("a saved " + type.getSimpleName(), () -> {
            // The briefcase is queried afresh on each step of the wait.
            activity.getBriefcaseHelper().getBriefcasesByType(type).stream().filter(condition).findFirst()
                    .ifPresent(entry::set);
            return entry.get() != null;
        });
        return entry.get();
    }

    /** The HTML that the web view with the id was last given to show, once it has been given some. */
    public static String webData(Activity activity, int id) {
        final ShadowWebView view = shadowOf((WebView) activity.findViewById(id));
        waitUntil("a page in the web view", () -> view.getLastLoadDataWithBaseURL() != null);
        return view.getLastLoadDataWithBaseURL().data;
    }

    // start //

    /**
     * Starts the guide app against the stand-in server and waits until its start has settled: the
     * server's config shown (its live headline on the dashboard) and the notification center's
     * first answer, which rebuilds the action bar's menu and so would drop a search typed before.
     */
    public static MainActivity startSettled() {
        final MainActivity main = startApp();
        shown(main, "Lakeside Mobile Summit 2025 (live)");
        final Fragment notifications = main.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        // A private field read by name. It stays null until the notification center's first answer
        // sets it.
        waitUntil("the notifications", () -> ReflectionHelpers.getField(notifications, "mHasNew") != null);
        return main;
    }

    /** Opens the left menu with the action bar's home button. */
    public static void openLeftMenu(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
        settleDrawer(main);
        assertTrue("the left menu is closed", drawer(main).isDrawerOpen(GravityCompat.START));
    }

    /** Runs the drawers' slide to its end: Robolectric draws no frames, which move it on a device. */
    public static void settleDrawer(MainActivity main) {
        // Each round lets a second of looper time pass, then moves the drawer's scroll once, as a
        // drawn frame would.
        for (int frame = 0; frame < 2; frame++) {
            idleFor(Duration.ofSeconds(1));
            drawer(main).computeScroll();
        }
        idle();
    }

    /** The layout that holds the main screen's drawers. */
    public static DrawerLayout drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_layout);
    }

    /** The colour (0xAARRGGBB) that the action bar's container draws behind the bar. */
    public static int actionBarColour(Activity activity) {
        // The container is looked up by the framework's own id name, not by an id of the app.
        final View container = activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // Precondition: the container's background is a ColorDrawable; any other drawable fails
        // the cast.
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }

    /** The names of the events that the list (the events list, the left menu) holds. */
    public static List<String> eventNames(ListView list) {
        final List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof ReactiveDataFacade.EventCardTuple) {
                names.add(((ReactiveDataFacade.EventCardTuple) item).second.name);
            }
        }
        return names;
    }

    // timeline //

    /** Presses back as a user does and runs what it posts, e.g. the return to the screen before. */
    public static void back(Activity activity) {
        // onBackPressed is called directly, and idle() then runs what it posted.
        activity.onBackPressed();
        idle();
    }
}
