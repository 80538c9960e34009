/*
 * Tests the app's SocialProvider and HoustonProvider against one test server that all tests share,
 * started in @BeforeClass and stopped in @AfterClass. providers() does not construct them by hand.
 * It extends an application object graph with BrivivelActivityModule and the empty ProvidersModule
 * and injects a Providers holder, so they are wired as the app wires them. Request checks compare
 * a slice of the server's log taken from its size before the calls, because earlier tests have
 * already added lines. Posts and messages that one test makes stay on the server for the others.
 */
package com.brivivel.android.app.providers;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelAppModule;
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

import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dagger.Module;
import dagger.ObjectGraph;
import rx.Notification;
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
        /**
         * Package-private, since Dagger 1 does not inject private fields.
         */
        @Inject SocialProvider social;
        @Inject HoustonProvider houston;
        @Inject @ForApplication SharedPreferences appPreferences;
    }

    /**
     * Empty; it only lists Providers in injects, which Dagger 1 requires for every class it
     * injects. library = true keeps unused bindings from being reported.
     */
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
    public void firstStartRegistersTheDeviceAndKeepsItsId() {
        final Providers first = providers(app().getObjectGraph(appId()));
        final int logStart = sServer.log().size();
        // Precondition: no device id is stored before the first request.
        assertNull(first.appPreferences.getString("deviceId", null));

        // The first request registers the device ahead of its own call and stores the id it got,
        // as the log check below shows.
        assertEquals(2, await(first.social.eventList()).items.size());
        final String deviceId = first.appPreferences.getString("deviceId", null);
        assertTrue(deviceId, deviceId.startsWith("dev-"));

        // the next start: a new graph over the same preferences sends the stored id
        final Providers next = providers(ObjectGraph.create(new BrivivelAppModule(app(), appId())));
        assertEquals(2, await(next.social.eventList()).items.size());
        // Exactly one register for both graphs, ahead of the two event.list calls.
        assertEquals(Arrays.asList("POST /v4/rpc device.register 200", "POST /v4/rpc event.list 200",
                "POST /v4/rpc event.list 200"), sServer.log().subList(logStart, sServer.log().size()));
    }

    @Test
    public void configComesFromTheServerAndA304KeepsTheSavedOne() {
        final HoustonProvider houston = providers(app().getObjectGraph(appId())).houston;
        final List<AppStageConfig> configs = new CopyOnWriteArrayList<>();
        final Subscription screen = houston.getApplicationConfig().subscribe(configs::add);
        // The subscription stays open. It receives the bundled config at once and the server's
        // config when that arrives.
        waitUntil("the server's config", () -> configs.size() == 2);
        // the bundled config first, then the server's
        assertEquals(1, configs.get(0).version);
        assertEquals(2, configs.get(1).version);
        assertEquals("Lakeside Mobile Summit 2025 (live)", ((AppConfigDetails) configs.get(1).data).appearance.headline);

        final int logStart = sServer.log().size();
        final List<Boolean> loading = awaitAll(houston.refresh());
        // refresh emits loading states, true at its start and false at its end.
        assertEquals(true, loading.get(0));
        assertEquals(false, loading.get(loading.size() - 1));
        // A 304 means not modified. Only this one fetch is made, and the saved config, still
        // version 2 with the live headline, is emitted again.
        assertEquals(Arrays.asList("POST /v4/hub hub.snapshot.fetch 304"), sServer.log().subList(logStart, sServer.log().size()));
        assertEquals(3, configs.size());
        assertEquals(2, configs.get(2).version);
        assertEquals("Lakeside Mobile Summit 2025 (live)", ((AppConfigDetails) configs.get(2).data).appearance.headline);
        // Unsubscribed so the config stream stops feeding the list after the test.
        screen.unsubscribe();
    }

    @Test
    public void jsonRpcErrorsReachTheCaller() {
        final SocialProvider social = providers(app().getObjectGraph(appId())).social;

        // Asked before any login. The server's JSON-RPC error arrives as a JsonRpcException
        // carrying its message.
        final Throwable notLoggedIn = awaitError(social.myProfile());
        assertTrue(String.valueOf(notLoggedIn), notLoggedIn instanceof JsonRpcException);
        assertEquals("Log in first", ((JsonRpcException) notLoggedIn).mRpcError.message);

        // login hands the server's message on for the user, with the JsonRpcException as cause
        final Throwable wrongPassword = awaitError(social.login("ada@example.org", "not her password"));
        assertTrue(String.valueOf(wrongPassword), wrongPassword instanceof ExplainedException);
        assertEquals("Wrong email or password", wrongPassword.getMessage());
        assertTrue(wrongPassword.getCause() instanceof JsonRpcException);

        // The right password then logs in, after which the profile call that failed above
        // succeeds.
        assertEquals(LoginResponse.Action.login, await(social.login("ada@example.org", "lovelace1815")).action);
        assertEquals("p-ada", await(social.myProfile()).id);
    }

    @Test
    public void postsAndMessagesAreKeptByTheServer() {
        final SocialProvider social = providers(app().getObjectGraph(appId())).social;
        await(social.login("ada@example.org", "lovelace1815"));

        // The first element of the returned array is the new post's id, and the timeline fetch
        // with null lists that post first.
        final String postId = await(social.timelineCreatePost("Coffee by the lake?"))[0];
        final TimeLinePost newest = (TimeLinePost) await(social.timelineFetch(null)).items.get(0);
        assertEquals(postId, newest.id);
        assertEquals("Coffee by the lake?", newest.entry.attrs.text);
        assertEquals("a-ada", newest.entry.owner.id);

        // Sent from badge b-ada to b-grace. After logout and the other account's login, it is the
        // first message of that chat.
        await(social.chatSend("b-ada", "b-grace", "See you at the coffee bar"));
        await(social.logout());
        await(social.login("grace@example.org", "cobol1959"));
        final Message received = await(social.chatFetch()).items.get(0);
        assertEquals("See you at the coffee bar", received.entry.text);
        assertEquals("b-ada", received.entry.fromBadge.id);
        assertEquals("b-grace", received.entry.toBadge.id);
    }

    // helpers //

    private static BaseBrivivelApplication app() {
        return BaseBrivivelApplication.getApp(RuntimeEnvironment.getApplication());
    }

    private static Providers providers(ObjectGraph appGraph) {
        final Providers providers = new Providers();
        // plus adds the activity module, given null, and ProvidersModule to the application graph.
        // inject then fills the holder's fields.
        appGraph.plus(new BrivivelActivityModule(null), new ProvidersModule()).inject(providers);
        return providers;
    }

    /** The error that the observable ends with; its completion fails the test. */
    private static Throwable awaitError(Observable<?> observable) {
        // materialize turns the error into an ordinary item, so await does not throw. last takes
        // the terminal item, which is OnCompleted when the observable succeeds.
        final Notification<?> end = await(observable.materialize().last());
        assertTrue("no error but " + end, end.isOnError());
        return end.getThrowable();
    }
}
