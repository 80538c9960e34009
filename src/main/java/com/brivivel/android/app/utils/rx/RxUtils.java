/*
 * Static RxJava 1 helpers used across the app. They turn OkHttp calls, SharedPreferences change
 * events and Picasso image loads into Observables, and supply small reusable functions and
 * operators. They also page through revisioned data and turn RPC errors into user-facing
 * exceptions. One helper serializes a social profile to JSON and saves it through SocialProvider.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

import timber.log.Timber;

public class RxUtils {
    public static Func1<Object, Boolean> notNull = (o) -> o != null;
    /**
     * Unboxes its argument, so a null Boolean throws NullPointerException instead of mapping to a
     * value.
     */
    public static final Func1<Boolean, Boolean> not = (b) -> !b;

    public static Observable<String> saveSocialMetadata(SocialPerson socialPerson,
                                                        int networkId,
                                                        SocialProvider socialProvider,
                                                        ObjectMapper objectMapper) {
        Observable<String> personUpdate;

        Map<String, String> updateMap = new HashMap<>();

        String metadataKey = Utils
                .getBrivivelSocialNetworkById(networkId)
                .name() + "_metadata";

        // The map is serialized with Jackson into a flat JSON object such as
        // {"accountID":"…","name":"…","nickname":"…"}. Key order follows HashMap iteration, not
        // insertion.
        updateMap.put("accountID", socialPerson.id);
        updateMap.put("name", socialPerson.name);
        String nickname = socialPerson.nickname;
        // An empty or null nickname falls back to the display name, so the nickname key is always
        // present in the saved JSON.
        if (TextUtils.isEmpty(nickname)) {
            // if network does not have separate nickname
            nickname = socialPerson.name;
        }
        updateMap.put("nickname", nickname);

        // profile url is stored only for network id 2
        if (networkId == SocialNetwork.LINKED_IN_ID) {
            updateMap.put("profileURL", socialPerson.profileURL);
        }

        // social account data is stored in a public attribute named <NETWORK>_metadata
        // to do that we need to serialize a map of social data to json inside this public attribute
        if (metadataKey != null) {
            try {
                // Serialization failures become an error Observable rather than a thrown
                // exception, so callers see them in onError like a network failure.
                String metadata = objectMapper.writeValueAsString(updateMap);
                personUpdate = socialProvider.profileSettings(metadataKey, metadata);
            } catch (JsonProcessingException e) {
                personUpdate = Observable.error(e);
            }
        } else {
            personUpdate = Observable.from("Not ok");
        }
        return personUpdate;
    }

    @Deprecated
    public static <T, R> List<R> traverse(List<T> src, Func1<Observable<T>, Observable<R>> f) {
        // A null source list is treated as empty. toList emits exactly one list, even an empty
        // one, so single() does not fail on an empty stream. The call blocks the current thread
        // until the Observable returned by f completes.
        final Observable<R> result = f.call(Observable.from(src != null ? src : Collections
                .<T>emptyList()));
        return result
                .toList()
                .toBlocking()
                .single();
    }

    public static Observable<String> getSharedPrefUpdateObservable(final SharedPreferences prefs,
                                                                   final String prefKey) {
        // Each subscriber gets its own listener. The listener emits the key name only, never the
        // new value, and the stream never completes on its own.
        return Observable.create(subscriber -> {
            final SharedPreferences.OnSharedPreferenceChangeListener listener =
                    (sharedPreferences, key) -> {
                        Timber.d("%s updated, %s expected", key, prefKey);
                        if (prefKey.equals(key)) {
                            subscriber.onNext(prefKey);
                        }
                    };
            // The unregister hook is attached before registering. Unsubscribing therefore removes
            // exactly this listener and stops further emissions.
            subscriber.add(Subscriptions.create(() -> {
                prefs.unregisterOnSharedPreferenceChangeListener(listener);
            }));
            prefs.registerOnSharedPreferenceChangeListener(listener);
        });
    }

    public static Observable<Bitmap> loadImage(final Context context, final String src) {
        // Async.start runs the fetch on the io scheduler as soon as loadImage is called, not on
        // subscription. Later subscribers receive the same result.
        return Async.start(() -> fetchBitmap(context, src), Schedulers.io());
    }

    private static Bitmap fetchBitmap(Context context, String url) {
        try {
            // Picasso's get() loads synchronously. Checked exceptions are wrapped in
            // RuntimeException so they surface as an onError in the Observable from loadImage.
            return Picasso.with(context).load(url).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /*
    Operations
     */


    public static <T>Func1<List<T>, List<T>> emptyIfNull() {
        return RxUtils::nullToEmpty;
    }

    private static List nullToEmpty(List list) {
        // The empty list returned for null is immutable, so downstream code must not add to it.
        return list == null ? Collections.emptyList() : list;
    }


    public static <T> Observable.Operator<T, List<T>> flatten() {
        return new FlattenOperator<T>();
    }

    private static int compareRevisions(Func1 revisionGetter, Object lhs, Object rhs) {
        // Revisions are compared as Strings, lexicographically. For example, "9" sorts after "10",
        // so revision values must sort correctly as text. A null revision throws
        // NullPointerException.
        return ((String) revisionGetter.call(lhs)).compareTo((String) revisionGetter.call(rhs));
    }

    public static <T> Observable<T> loadAllfromLastRev(
            final String lastRev,
            final Func1<String, Observable<List<T>>> fetchFunc,
            final Func1<T, String> revisionGetter) {
        final Comparator<T> comparator = (lhs, rhs) -> compareRevisions(revisionGetter, lhs, rhs);
        // Each page is fetched with the highest revision of the previous page. Pages "a","c","b"
        // lead to a next fetch with "c". Paging stops at the first empty page.
        return fetchFunc.call(lastRev)
                .flatMap(items -> loadNextPage(revisionGetter, comparator, fetchFunc, items));
    }

    private static Observable loadNextPage(Func1 revisionGetter, Comparator comparator, Func1 fetchFunc, List items) {
        if (items.size() == 0) {
            return Observable.empty();
        } else {
            final String maxRev = (String)revisionGetter.call(Collections.max(items, comparator));
            // concat subscribes to the next page only after this page's items are emitted, so item
            // order follows page order and fetches run one after another.
            return Observable.concat(Observable.from(items), loadAllfromLastRev(maxRev, fetchFunc, revisionGetter));
        }
    }

    /**
     * Converts {@link Call} from OkHttp lib
     * to {@link Observable} and keeps all rules of subscription lifecycle
     */
    public static Observable<Response> fromOkCall(final Call call) {
        // The same Call is enqueued on every subscription. An OkHttp Call can run only once, so
        // this Observable should be subscribed to only once.
        return Observable.create((Observable.OnSubscribe<Response>) subscriber -> enqueueCall(call, subscriber));
    }

    private static void enqueueCall(Call call, Subscriber subscriber) {
        // cancel call if Observable is unsubscribed
        subscriber.add(BooleanSubscription.create(call::cancel));
        // enqueue new call
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onError(e);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Callbacks run on OkHttp's dispatcher thread. An exception thrown by the
                // subscriber's onNext is caught and delivered as onError instead of escaping into
                // OkHttp.
                try {
                    if (!subscriber.isUnsubscribed()) {
                        // The Response, including its body, is handed to the subscriber, which is
                        // then responsible for reading and closing it.
                        subscriber.onNext(response);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Similar to {@link Observable#doOnUnsubscribe(Action0)}
     *
     * @param what - call, this action, when subscription is unsubscribed
     * @param <T> don't care
     */
    public static <T> Observable.Operator<T, T> doOnUnsubscribe(final Action0 what) {
        // The downstream subscriber is returned unchanged, so items pass through untouched. Only
        // the unsubscribe action is attached.
        return (observer) -> addUnsubscribeAction(what, observer);
    }

    private static Subscriber addUnsubscribeAction(Action0 what, Subscriber observer) {
        // Subscriptions.create runs the action at most once, even if unsubscribe is called
        // repeatedly.
        observer.add(Subscriptions.create(what));
        return observer;
    }

    /**
     * Adds error explanation to {@link Observable}.
     *
     * @param src an Observable to decorate
     * @param <T> don't care
     * @return decorated Observable
     */
    public static <T> Observable<T> explainErrors(final Observable<T> src) {
        // Rethrowing inside the resume function means no fallback stream is used. The Observable
        // still ends with an error, now carrying the explained exception.
        return src.onErrorResumeNext(throwable -> explainError(throwable));
    }

    private static Observable explainError(Throwable ex) {
        // if it is server-side rpc error (some server-side business logic error)
        if (ex instanceof JsonRpcException) {
            // Only the message of the server's RPC error is kept for display. The original
            // exception stays attached as the cause.
            String message = ((JsonRpcException) ex).mRpcError.message;
            // NOTE: for now we are just passing server error message to the end user
            throw new ExplainedException(message, ex);
        } else {
            // Any other error is wrapped in RuntimeException without a user-facing message.
            throw new RuntimeException(ex);
        }
    }
}
