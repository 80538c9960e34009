package com.brivivel.android.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.Lazy;
import dagger.Module;
import rx.Observable;
import server.StandInServer;

/**
 * The bookmarks screen, opened from the left menu, and the briefcase it syncs with the stand-in
 * server. The device holds the bundled config (speakers, schedule...) as the current one, so the
 * server answers 304 and the app keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private static final String ADA = "follow:brivivel-demo:sp-ada";
    private static final String BRAM = "follow:brivivel-demo:sp-bram";
    private static final String CHIOMA = "follow:brivivel-demo:sp-chioma";

    private StandInServer mServer;
    private App mApp;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.startForApp();
        mApp = app();
        holdBundledConfigAsCurrent(mApp);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void bookmarksListTheFollowedAndScheduledItemsUnderTheirFeatureAndTheServerKeepsThem() throws Exception {
        final MainActivity main = startApp();

        // follow a speaker, then put her keynote in the schedule from her page
        final View ada = row(open(main, "Speakers"), "Ada Lindqvist");
        ada.performLongClick();
        waitUntil(() -> main.getBriefcaseHelper().loadFromStorage().size() == 1);
        ada.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final View keynote = row(content(main).getView(), "Opening keynote: Apps by the lake");
        keynote.findViewById(R.id.main).performLongClick();
        keynote.findViewById(R.id.remind_cancel_button).performClick();
        waitUntil(() -> main.getBriefcaseHelper().loadFromStorage().size() == 2);

        final ListView bookmarks = (ListView) open(main, "Bookmarks").findViewById(R.id.list);
        assertTrue(content(main) instanceof BookmarksFragment);
        assertEquals("Bookmarks", main.getActionBar().getTitle());
        waitUntil(() -> rows(bookmarks).equals(Arrays.asList(
                "Schedule", "Opening keynote: Apps by the lake", "Speakers", "Ada Lindqvist")));

        waitUntil(() -> mServer.log().stream().filter("POST /v4/rpc briefcase.save 200"::equals).count() == 2);
        final Map<String, Briefcase> held = serverBriefcases();
        assertEquals(2, held.size());
        assertFalse(held.get(ADA).isBriefcaseHidden());
        assertFalse(held.get("schedule:brivivel-demo:s-opening").isBriefcaseHidden());
    }

    @Test
    public void syncKeepsTheNewerEntryOfEachIdAndTheServersOnATie() throws Exception {
        final MainActivity main = startApp();
        // Ada: followed here after the unfollow the server holds; Bram: unfollowed on the server
        // after the follow here; Chioma: at the same time, shown on the server and hidden here
        save(follow("sp-ada", false, 1000));
        save(follow("sp-bram", false, 2000));
        save(follow("sp-chioma", true, 1500));
        main.getBriefcaseHelper().saveLocal(follow("sp-ada", true, 2000));
        main.getBriefcaseHelper().saveLocal(follow("sp-bram", true, 1000));
        main.getBriefcaseHelper().saveLocal(follow("sp-chioma", false, 1500));

        final int logStart = mServer.log().size();
        final ListView bookmarks = (ListView) open(main, "Bookmarks").findViewById(R.id.list);
        waitUntil(() -> rows(bookmarks).equals(Arrays.asList("Speakers", "Ada Lindqvist", "Chioma Okafor")));

        // only the newer entry from here went up
        waitUntil(() -> mServer.log().subList(logStart, mServer.log().size()).contains("POST /v4/rpc briefcase.save 200"));
        assertEquals(1, mServer.log().subList(logStart, mServer.log().size()).stream()
                .filter(line -> line.startsWith("POST /v4/rpc briefcase.save")).count());
        final Map<String, Briefcase> held = serverBriefcases();
        assertFalse(held.get(ADA).isBriefcaseHidden());
        assertEquals(2000, held.get(ADA).timestamp);
        assertTrue(held.get(BRAM).isBriefcaseHidden());

        final Map<String, Briefcase> kept = new HashMap<>();
        for (Briefcase briefcase : main.getBriefcaseHelper().loadFromStorage()) {
            kept.put(briefcase.id, briefcase);
        }
        assertTrue(kept.get(BRAM).isBriefcaseHidden());
        assertFalse(kept.get(CHIOMA).isBriefcaseHidden());
    }

    @Test
    public void unfollowingTheLastBookmarkShowsTheEmptyText() throws Exception {
        final MainActivity main = startApp();
        main.getBriefcaseHelper().saveLocal(new FollowBriefcase("brivivel-demo", "sp-bram", FollowBriefcase.FollowType.speaker, true));
        final View screen = open(main, "Bookmarks");
        final ListView bookmarks = (ListView) screen.findViewById(R.id.list);
        waitUntil(() -> rows(bookmarks).equals(Arrays.asList("Speakers", "Bram de Wit")));

        row(screen, "Bram de Wit").performLongClick();
        waitUntil(() -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bookmarks.getVisibility());
        assertEquals("No bookmarks yet. Long-press an item to bookmark it.",
                ((TextView) screen.findViewById(R.id.empty)).getText().toString());
    }

    // helpers //

    /** What a test reads from the app's own object graph. */
    static class App {
        @Inject PersistanceManager persistance;
        @Inject ObjectMapper mapper;
        /** Made on first use, once the started app has registered the device, so it calls as that device. */
        @Inject Lazy<SocialProvider> social;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = App.class, library = true)
    static class AppModule {
    }

    private static App app() {
        final App app = new App();
        BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication()).getObjectGraph(null)
                .plus(new BrivivelActivityModule(null), new AppModule()).inject(app);
        return app;
    }

    /** Saves the bundled config under the server's version, as if the device had it already. */
    private static void holdBundledConfigAsCurrent(App app) throws Exception {
        final AppStageConfig config = app.mapper.readValue(
                RuntimeEnvironment.getApplication().getAssets().open("config.json"), AppStageConfig.class);
        config.version = 2;
        app.persistance.saveApplicationConfig(config);
    }

    private static FollowBriefcase follow(String speakerId, boolean active, long timestamp) {
        final FollowBriefcase follow = new FollowBriefcase("brivivel-demo", speakerId, FollowBriefcase.FollowType.speaker, active);
        follow.timestamp = timestamp;
        return follow;
    }

    /** Saves the entry on the server for this device, as another install of the app would. */
    private void save(Briefcase briefcase) throws InterruptedException {
        await(mApp.social.get().briefcaseSave(briefcase));
    }

    private Map<String, Briefcase> serverBriefcases() throws InterruptedException {
        final Map<String, Briefcase> held = new HashMap<>();
        for (Briefcase briefcase : await(mApp.social.get().briefcaseSync(null)).items) {
            held.put(briefcase.id, briefcase);
        }
        return held;
    }

    private static <T> T await(Observable<T> observable) throws InterruptedException {
        final List<T> values = new CopyOnWriteArrayList<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        final AtomicBoolean done = new AtomicBoolean();
        observable.subscribe(values::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitUntil(done::get);
        assertNull(error.get());
        return values.get(0);
    }

    private static MainActivity startApp() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final Intent next = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks the feature in the left menu and gives the view of the screen it opens. */
    private static View open(MainActivity main, String name) {
        final ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            final Object item = menu.getAdapter().getItem(i);
            if (item instanceof Feature && name.equals(((Feature) item).name)) {
                menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return content(main).getView();
            }
        }
        throw new AssertionError(name + " is not in the menu");
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list row under the view that shows the text. */
    private static View row(View view, String text) {
        if (view instanceof ListView) {
            final ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Each shown row by its first visible text: a feature header or an item's name. */
    private static List<String> rows(ListView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            final List<String> texts = texts(list.getChildAt(i));
            rows.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return rows;
    }

    /** The texts of the visible text views under the view, in layout order. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Answers come on network threads and reach the screen through the main looper. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("not within 20 s", condition.getAsBoolean());
    }
}
