package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.TestApplication;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.providers.SocialProvider;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import dagger.Module;
import rx.Observable;
import server.StandInServer;

/**
 * The events list of a multi-event social app, its search, and the event code screen. The static
 * helpers here are shared by the other events tests of this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class EventsTest {

    private StandInServer mServer;
    private TimeZone mTimeZone;

    @Before
    public void startServer() throws IOException {
        // the dates shown are those of the events' place
        mTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        mServer = startEventsServer(false, config -> { });
    }

    @After
    public void stopServer() {
        stopEventsServer(mServer);
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void theEventsListShowsTheCardsAndOpensOne() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);

        // the hidden crew briefing is left out; the others are grouped by their month
        assertEquals(Arrays.asList("September 2025", "Lakeside Mobile Summit 2025", "Sep 23 – 24, 2025",
                "Lakeside Conference Centre", "Lakeside Design Workshop", "Sep 25, 2025", "Boathouse",
                "Lakeside Hack Day", "Sep 26, 2025", "Dock 5"), rowTexts(list));

        clickRow(list, "Lakeside Design Workshop");
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> "Boathouse".contentEquals(card.venue.getText()));
        assertEquals("Oeverweg 3, Amsterdam", card.location.getText().toString());
        assertEquals("A hands-on afternoon on design systems.", card.description.getText().toString());
        assertEquals("About Event", main.getActionBar().getTitle());
    }

    @Test
    public void searchMatchesNameVenueAddressAndAbout() throws Exception {
        final MainActivity main = startMultiEventApp();
        final ListView list = main.findViewById(R.id.list);
        final SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();

        search.setQuery("BOATHOUSE", false);
        waitUntil(() -> rowTexts(list).contains("Boathouse") && !rowTexts(list).contains("Dock 5"));
        assertEquals(Arrays.asList("September 2025", "Lakeside Design Workshop", "Sep 25, 2025", "Boathouse"), rowTexts(list));

        search.setQuery("oeverweg 9", false);
        waitUntil(() -> rowTexts(list).contains("Lakeside Hack Day") && rowTexts(list).size() == 4);
        search.setQuery("design systems", false);
        waitUntil(() -> rowTexts(list).contains("Lakeside Design Workshop") && rowTexts(list).size() == 4);

        // hidden events are not found by search either
        search.setQuery("crew", false);
        waitUntil(() -> rowTexts(list).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_events_container).getVisibility());

        // an empty query shows every event again
        search.setQuery("", false);
        waitUntil(() -> rowTexts(list).size() == 10);
    }

    @Test
    public void theEventCodeFindsAHiddenEvent() throws Exception {
        final MainActivity main = startMultiEventApp();

        // the menu offers the code while a hidden event is not attended
        final ListView menu = main.findViewById(R.id.menu_list_view);
        waitUntil(() -> rowTexts(menu).contains("Event Code"));
        clickRow(menu, "Event Code");
        final EventCodeFragment code = content(main, EventCodeFragment.class);

        ((TextView) code.getView().findViewById(R.id.enter_code)).setText("CREW25");
        code.getView().findViewById(R.id.find_event_button).performClick();
        final EventCardFragment card = content(main, EventCardFragment.class);
        waitUntil(() -> "Harbour Office".contentEquals(card.venue.getText()));

        // back goes to the events list
        main.onBackPressed();
        idle();
        assertTrue(current(main) instanceof EventsListFragment);
    }

    @Test
    public void aWrongOrMissingEventCodeIsRefused() throws Exception {
        final MainActivity main = startMultiEventApp();
        main.switchContent(EventCodeFragment.newInstance());
        idle();
        final EventCodeFragment code = content(main, EventCodeFragment.class);

        code.getView().findViewById(R.id.find_event_button).performClick();
        idle();
        assertEquals("Please enter code", alertMessage());

        // codes are matched exactly
        ((TextView) code.getView().findViewById(R.id.enter_code)).setText("crew25");
        code.getView().findViewById(R.id.find_event_button).performClick();
        waitUntil(() -> "Nothing found".equals(alertMessage()));
        assertTrue(current(main) instanceof EventCodeFragment);
    }

    // helpers, shared by the events tests //

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String[] SERVER_PROPERTIES = {StandInServer.API_URL_PROPERTY,
            StandInServer.RSS_URL_PROPERTY, StandInServer.PHOTOS_URL_PROPERTY, StandInServer.TWITTER_URL_PROPERTY};
    private static final Map<String, String> sReplacedProperties = new HashMap<>();

    /**
     * A stand-in server seeded from its data file with this package's events added
     * (events-seed.json), for a social app of one or of several events, with the app's config
     * changed as given; the app is pointed at it and the device holds that config as from an
     * earlier start.
     */
    static StandInServer startEventsServer(boolean single, Consumer<ObjectNode> changeConfigData) throws IOException {
        TestApplication.appInfo = TestApplication.appInfo(true, single);
        final ObjectNode seed = (ObjectNode) MAPPER.readTree(new File(StandInServer.DATA_FILE));
        try (InputStream in = EventsTest.class.getResourceAsStream("events-seed.json")) {
            final JsonNode added = MAPPER.readTree(in);
            ((ArrayNode) seed.path("events")).addAll((ArrayNode) added.path("events"));
            ((ArrayNode) seed.path("orders")).addAll((ArrayNode) added.path("orders"));
        }
        final ObjectNode config = (ObjectNode) seed.path("app").path("config");
        final ObjectNode data = (ObjectNode) config.path("data");
        data.put("single", single);
        changeConfigData.accept(data);

        final Path file = Files.createTempFile("events-seed", ".json");
        file.toFile().deleteOnExit();
        MAPPER.writeValue(file.toFile(), seed);
        final StandInServer server = StandInServer.start(file);
        final String[] values = {server.baseUrl() + "v4/", server.baseUrl().substring(0, server.baseUrl().length() - 1),
                server.baseUrl() + "store/", server.baseUrl() + "twitter/1.1/"};
        for (int i = 0; i < SERVER_PROPERTIES.length; i++) {
            sReplacedProperties.put(SERVER_PROPERTIES[i], System.getProperty(SERVER_PROPERTIES[i]));
            System.setProperty(SERVER_PROPERTIES[i], values[i]);
        }

        RuntimeEnvironment.getApplication().getSharedPreferences("storate_" + appId() + "_null", Context.MODE_PRIVATE).edit()
                .putString("app_config", MAPPER.writeValueAsString(server.appConfig()))
                .putInt("app_config_version", server.appConfig().path("version").asInt())
                .commit();
        return server;
    }

    static void stopEventsServer(StandInServer server) {
        server.stop();
        for (Map.Entry<String, String> property : sReplacedProperties.entrySet()) {
            if (property.getValue() == null) {
                System.clearProperty(property.getKey());
            } else {
                System.setProperty(property.getKey(), property.getValue());
            }
        }
        sReplacedProperties.clear();
    }

    /** The multi-event app from the launcher to its events list, with the events shown. */
    static MainActivity startMultiEventApp() throws InterruptedException {
        final MainActivity main = (MainActivity) startFromLauncher();
        final EventsListFragment events = content(main, EventsListFragment.class);
        waitUntil(() -> events.getView() != null && events.getView().findViewById(R.id.loading_events_container)
                .getVisibility() == View.GONE);
        return main;
    }

    /** Runs the splash as a device would and starts the activity it opens. */
    static BaseActivity startFromLauncher() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        return start(next);
    }

    @SuppressWarnings("unchecked")
    static BaseActivity start(Intent intent) {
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

    /** Logs the device in, as the app's login screens do. */
    static void logIn(String email, String password) throws InterruptedException {
        final Social social = new Social();
        BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph(appId())
                .plus(new BrivivelActivityModule(null), new SocialModule()).inject(social);
        await(social.provider.login(email, password));
    }

    static class Social {
        @Inject SocialProvider provider;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Social.class, library = true)
    static class SocialModule {
    }

    static String appId() {
        return RuntimeEnvironment.getApplication().getString(R.string.builder_app_id);
    }

    /** The current content, once it is of the type. */
    static <T extends Fragment> T content(BaseActivity activity, Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(current(activity)) && current(activity).getView() != null);
        return type.cast(current(activity));
    }

    static Fragment current(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts shown by the list's rows, in order. */
    static List<String> rowTexts(ListView list) {
        final List<String> texts = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            addTexts(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    /** Clicks the first row that shows the text. */
    static void clickRow(ListView list, String text) {
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            final List<String> texts = new ArrayList<>();
            addTexts(row, texts);
            if (texts.contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + rowTexts(list));
    }

    /** Clicks the row's view with the id. */
    static void clickInRow(ListView list, String text, int viewId) {
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            final List<String> texts = new ArrayList<>();
            addTexts(row, texts);
            if (texts.contains(text)) {
                row.findViewById(viewId).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + rowTexts(list));
    }

    private static void addTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replaceAll("\\h", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The message of the alert shown last, while it is shown. */
    static String alertMessage() {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls answer on network threads and some results come through the main looper, so it runs meanwhile. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("not so within 20 s", condition.getAsBoolean());
    }

    /** Every value of the observable; its error fails the test. */
    static <T> List<T> await(Observable<T> observable) throws InterruptedException {
        final List<T> values = new CopyOnWriteArrayList<>();
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(values::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitUntil(done::get);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return values;
    }
}
