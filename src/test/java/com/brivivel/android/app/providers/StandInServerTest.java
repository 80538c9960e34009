package com.brivivel.android.app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelAppModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.rpc.JsonRpcException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.Module;
import dagger.ObjectGraph;
import rx.Observable;
import rx.Subscription;
import server.StandInServer;

/**
 * The app's own providers, as its object graph builds them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private static StandInServer sServer;

    /** What a screen of the app stage (no event) gets injected. */
    static class Providers {
        @Inject SocialProvider social;
        @Inject HoustonProvider houston;
        @Inject @ForApplication SharedPreferences appPreferences;
    }

    @Module(addsTo = BrivivelActivityModule.class, injects = Providers.class, library = true)
    static class ProvidersModule {
    }

    @BeforeClass
    public static void startServer() throws IOException {
        sServer = StandInServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void firstStartRegistersTheDeviceAndKeepsItsId() throws Exception {
        final Providers first = providers(app().getObjectGraph(appId()));
        final int logStart = sServer.log().size();
        assertNull(first.appPreferences.getString("deviceId", null));

        assertEquals(2, await(first.social.eventList()).get(0).items.size());
        final String deviceId = first.appPreferences.getString("deviceId", null);
        assertTrue(deviceId, deviceId.startsWith("dev-"));

        // the next start: a new graph over the same preferences sends the stored id
        final Providers next = providers(ObjectGraph.create(new BrivivelAppModule(app(), appId())));
        assertEquals(2, await(next.social.eventList()).get(0).items.size());
        assertEquals(Arrays.asList("POST /v4/rpc device.register 200", "POST /v4/rpc event.list 200",
                "POST /v4/rpc event.list 200"), sServer.log().subList(logStart, sServer.log().size()));
    }

    @Test
    public void configComesFromTheServerAndA304KeepsTheSavedOne() throws Exception {
        final HoustonProvider houston = providers(app().getObjectGraph(appId())).houston;
        final List<AppStageConfig> configs = new CopyOnWriteArrayList<>();
        final Subscription screen = houston.getApplicationConfig().subscribe(configs::add);
        waitUntil(() -> configs.size() == 2);
        // the bundled config first, then the server's
        assertEquals(1, configs.get(0).version);
        assertEquals(2, configs.get(1).version);
        assertEquals("Lakeside Mobile Summit 2025 (live)", ((AppConfigDetails) configs.get(1).data).appearance.headline);

        final int logStart = sServer.log().size();
        final List<Boolean> loading = await(houston.refresh());
        assertEquals(true, loading.get(0));
        assertEquals(false, loading.get(loading.size() - 1));
        assertEquals(Arrays.asList("POST /v4/hub hub.snapshot.fetch 304"), sServer.log().subList(logStart, sServer.log().size()));
        assertEquals(3, configs.size());
        assertEquals(2, configs.get(2).version);
        assertEquals("Lakeside Mobile Summit 2025 (live)", ((AppConfigDetails) configs.get(2).data).appearance.headline);
        screen.unsubscribe();
    }

    @Test
    public void jsonRpcErrorsReachTheCaller() throws Exception {
        final SocialProvider social = providers(app().getObjectGraph(appId())).social;

        final Throwable notLoggedIn = awaitError(social.myProfile());
        assertTrue(String.valueOf(notLoggedIn), notLoggedIn instanceof JsonRpcException);
        assertEquals("Log in first", ((JsonRpcException) notLoggedIn).mRpcError.message);

        // login hands the server's message on for the user, with the JsonRpcException as cause
        final Throwable wrongPassword = awaitError(social.login("ada@example.org", "not her password"));
        assertTrue(String.valueOf(wrongPassword), wrongPassword instanceof ExplainedException);
        assertEquals("Wrong email or password", wrongPassword.getMessage());
        assertTrue(wrongPassword.getCause() instanceof JsonRpcException);

        assertEquals(LoginResponse.Action.login, await(social.login("ada@example.org", "lovelace1815")).get(0).action);
        assertEquals("p-ada", await(social.myProfile()).get(0).id);
    }

    @Test
    public void postsAndMessagesAreKeptByTheServer() throws Exception {
        final SocialProvider social = providers(app().getObjectGraph(appId())).social;
        await(social.login("ada@example.org", "lovelace1815"));

        final String postId = await(social.timelineCreatePost("Coffee by the lake?")).get(0)[0];
        final TimeLinePost newest = (TimeLinePost) await(social.timelineFetch(null)).get(0).items.get(0);
        assertEquals(postId, newest.id);
        assertEquals("Coffee by the lake?", newest.entry.attrs.text);
        assertEquals("a-ada", newest.entry.owner.id);

        await(social.chatSend("b-ada", "b-grace", "See you at the coffee bar"));
        await(social.logout());
        await(social.login("grace@example.org", "cobol1959"));
        final Message received = await(social.chatFetch()).get(0).items.get(0);
        assertEquals("See you at the coffee bar", received.entry.text);
        assertEquals("b-ada", received.entry.fromBadge.id);
        assertEquals("b-grace", received.entry.toBadge.id);
    }

    // helpers //

    private static BaseBrivivelApplication app() {
        return BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication());
    }

    private static String appId() {
        return RuntimeEnvironment.getApplication().getString(R.string.builder_app_id);
    }

    private static Providers providers(ObjectGraph appGraph) {
        final Providers providers = new Providers();
        appGraph.plus(new BrivivelActivityModule(null), new ProvidersModule()).inject(providers);
        return providers;
    }

    /** Every value of the observable; its error fails the test. */
    private static <T> List<T> await(Observable<T> observable) throws InterruptedException {
        final List<T> values = new CopyOnWriteArrayList<>();
        final Throwable error = run(observable, values);
        if (error != null) {
            throw new AssertionError(error);
        }
        return values;
    }

    private static Throwable awaitError(Observable<?> observable) throws InterruptedException {
        final Throwable error = run(observable, new CopyOnWriteArrayList<>());
        assertNotNull("no error", error);
        return error;
    }

    private static <T> Throwable run(Observable<T> observable, List<T> values) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        observable.subscribe(values::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        waitUntil(done::get);
        return error.get();
    }

    /** Calls answer on network threads and some results come through the main looper, so it runs meanwhile. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertTrue("no answer within 20 s", condition.getAsBoolean());
    }
}
