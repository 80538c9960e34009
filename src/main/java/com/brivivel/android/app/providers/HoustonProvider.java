/*
 * Supplies the app's stage configuration as one shared stream that starts with the locally stored
 * config, which is read from persistence or else from the bundled config.json asset. After that it
 * emits configs fetched from the network: one early fetch with a short timeout, plus one fetch for
 * each signal pushed into the requests subject. Network results are persisted as they arrive.
 * Errors from triggered fetches go to a separate error stream instead of ending the config stream.
 * refresh() pushes a request and reports loading status. Demo requests and event-card lookups are
 * plain RPC calls through the same REST client and API key.
 */
package com.brivivel.android.app.providers;

import android.content.Context;
import android.util.Log;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.persistance.PersistanceManager;
import com.brivivel.android.app.rest.RestClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import timber.log.Timber;

@Singleton
public class HoustonProvider {

    @Inject
    RestClient apiClient;

    @Inject
    @ApiKey
    String mApiKey;

    @Inject
    PersistanceManager preferences;

    @EventId
    @Inject
    String mEventId;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    @Inject
    ObjectMapper mMapper;

    @Inject
    Context context;

    // triggers to load configs
    private final PublishSubject<Void> requests = PublishSubject.create();

    // store all errors here
    private final PublishSubject<Throwable> errors = PublishSubject.create();

    private Observable<AppStageConfig> mConfigObservable;

    /**
     * Synchronized so concurrent first callers build a single stream; every later call returns
     * that same instance without pushing another request.
     */
    public synchronized Observable<AppStageConfig> getApplicationConfig() {

        if (mConfigObservable == null) {
            mConfigObservable = createAppObservable();
            // trigger initial config
            requests.onNext(null);
        }

        return mConfigObservable;
    }

    private Observable<AppStageConfig> createAppObservable() {

        // Observable.just(getSavedConfig()) reads storage now, when the stream is built, not when
        // it is subscribed. concat holds the network half back until that stored value has been
        // offered.
        return Observable.concat(
            Observable.just(getSavedConfig())
                .filter(new Func1<AppStageConfig, Boolean>() {
                    @Override
                    public Boolean call(AppStageConfig c) {
                        // Drops a null stored config, so subscribers see nothing instead of null
                        // when neither storage nor the asset gave one.
                        return c != null;
                    }
                }),

            Observable.merge(
                // trying to preload config from network till first request is triggered
                loadLatest()
                    .timeout(3, TimeUnit.SECONDS)
                    .onErrorResumeNext(Observable.<AppStageConfig>empty()),

                requests.flatMap(new Func1<Void, Observable<AppStageConfig>>() {
                    // Each pushed request starts its own fetch, and flatMap lets several run at
                    // once. A failure is turned into the stored config, so one bad fetch does not
                    // end the shared stream.
                    @Override
                    public Observable<AppStageConfig> call(Void nothing) {

                        return loadLatest()
                            .doOnError(new Action1<Throwable>() {
                                @Override
                                public void call(Throwable ex) {
                                    // A 304 "not modified" response is not reported as an error.
                                    if (!checkNotModified(ex)) {
                                        errors.onNext(ex);
                                    }
                                }
                            })
                            .onErrorResumeNext(Observable.just(getSavedConfig()));
                    }
                })
            )
        )
        .observeOn(AndroidSchedulers.mainThread())
        .replay(1)
        .refCount();

    }

    // Pull control methods //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Observable<AppStageConfig> pullAndCache() {
        // Same fetch as the stream uses, so a successful result is also persisted by loadLatest.
        // The longer 10 second timeout surfaces as an error to the caller.
        return loadLatest()
                .timeout(10, TimeUnit.SECONDS);
    }

    private boolean checkNotModified(Throwable ex) {
        if (ex instanceof RetrofitError) {
            final RetrofitError retrofitError = (RetrofitError) ex;
            // A RetrofitError with no response, such as a network failure, counts as a real error,
            // not as 304.
            return (retrofitError.getResponse() != null &&
                    retrofitError.getResponse().getStatus() == 304);
        } else {
            return false;
        }
    }

    private AppStageConfig getSavedConfig() {
        Log.d("app config provider", "reading saved config");
        AppStageConfig config = preferences.getAppConfig();

        // The asset is used only when nothing is stored and there is either no event id or the app
        // is in single mode. It is saved right away, so the next read comes from persistence. Any
        // read or parse failure is logged and null is returned.
        if (config == null && (mEventId == null || mAppMetadataHelper.isSingle())) {
            try {
                InputStream is = context.getAssets().open("config.json");
                config = mMapper.readValue(is, AppStageConfig.class);
                preferences.saveApplicationConfig(config);
            } catch (Exception e) {
                Timber.e(e, "can not read config from assets");
            }
        }

        return config;
    }

    private Observable<AppStageConfig> loadLatest() {
        Log.d("app config provider", "loading from network");

        // Sent with the snapshot request so the server can answer 304 when the stored version is
        // current. For example, a stored version 7 goes out as "7".
        final String currentVersion = "" + preferences.getCurrentApplicationVersion();

        return appStageConfig(currentVersion)
                .doOnNext(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig any) {
                        Log.d("app config provider", "config loaded from network");
                    }
                })
                .doOnNext(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig config) {
                        // Persisting here is what makes getSavedConfig and the 304 path below
                        // return the newest config.
                        preferences.saveApplicationConfig(config);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<AppStageConfig>>() {
                    @Override
                    public Observable<AppStageConfig> call(Throwable ex) {
                        // On 304 the body is empty, so the config already in persistence is
                        // emitted instead. Any other error is rethrown wrapped, which makes the
                        // returned observable fail.
                        if (checkNotModified(ex)) {
                            return Observable.just(preferences.getAppConfig());
                        } else {
                            throw new RuntimeException(ex);
                        }
                    }
                });
    }

    public Observable<Boolean> refresh() {

        // Emits true first, then false once the shared stream delivers a config after the first
        // one this subscription sees, or ends. materialize maps every notification, including
        // completion or error, to false, so the status always settles and never errors.
        Observable<Boolean> loadingStatus = Observable.concat(
                Observable.just(true), // start with loading emission
                getApplicationConfig() // map next after loading
                        .skip(1)
                        .first()
                        .materialize()
                        .map(new Func1<Notification, Boolean>() {
                            @Override
                            public Boolean call(Notification any) {
                                // Both the value and the completion notification from first() map
                                // here, so a finished refresh emits false twice after the initial
                                // true.
                                return false;
                            }
                        })
        )
        .cache()
        .observeOn(AndroidSchedulers.mainThread());

        // The status stream is subscribed before the request is fired, so the skip(1) subscription
        // is in place when the result comes back, however late the caller subscribes; cache()
        // keeps the statuses for the caller.
        loadingStatus.subscribe();
        // Must come after the subscribe above, or the fetch result could pass before skip(1) is
        // listening.
        requests.onNext(null);

        return loadingStatus;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public Observable<Boolean> requestADemo(String name, String email, String company, String phone) {

        // Name, email, company and phone travel as positional RPC parameters in this order.
        final RpcRequest request = new RpcRequest(
                "hub.requestDemo",
                name, email, company, phone);

        return apiClient
                .requestADemo(request)
                .map(new Func1<Response, Boolean>() {
                    @Override
                    public Boolean call(Response response) {
                        // Only an exact 200 is success. The onErrorReturn below logs any failure
                        // and yields false, so this stream never errors.
                        return response.getStatus() == 200;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable ex) {
                        Timber.e(ex, "request a demo failed");
                        return false;
                    }
                });
    }

    public Observable<EventCardResponse> eventCard(final String eventId, int version) {

        // Wraps the one id into the batch call and picks its entry back out. If the response has
        // no entry for that id, null is emitted.
        HashMap<String, Integer> events = new HashMap<>(1);
        events.put(eventId, version);

        return eventCards(events).map(new Func1<Map<String, EventCardResponse>, EventCardResponse>() {
            @Override
            public EventCardResponse call(Map<String, EventCardResponse> eventMap) {
                return eventMap.get(eventId);
            }
        });
    }


    public Observable<Throwable> errors() {
        // asObservable hides the subject, so callers can listen for errors but cannot push them.
        return errors.asObservable();
    }

    //~~ api functions
    //////////////////////////////////////////////////////////////////////////////////////////////
    private Observable<AppStageConfig> appStageConfig(String currentVersion) {
        // In single mode the event id is sent as null, so the snapshot is fetched without an event
        // scope.
        return apiClient.latestSnapshot(
                new RpcRequest("hub.snapshot.fetch"),
                mApiKey, mAppMetadataHelper.isSingle() ? null : mEventId, currentVersion);
    }

    public Observable<Map<String, EventCardResponse>> eventCards(Map<String, Integer> events) {
        // The map goes to the server as event id to version, and the reply maps each id to its
        // card.
        return apiClient.eventCards(
                new RpcRequest("hub.snapshot.eventCard", events),
                mApiKey);
    }

}
