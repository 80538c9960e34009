package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

import timber.log.Timber;

/**
 * Keeps named values that are loaded from the network, saved in the preferences as JSON under
 * their key, and published to every subscriber of {@link #getUpdatesFor(String)}.
 * <p>
 * A value is restored from the preferences on first use. When nothing is saved yet, the first
 * subscriber triggers a load; items added with {@code refreshOnFirstRequest} are also reloaded
 * once on their first request even when a saved value exists. Loads of one key run one after
 * another on the io scheduler, each starting from the value the previous one left.
 */
@Singleton
public class ReactivePersistanceEngine {

    /**
     * Produces the next value of an item from its current value (null when there is none) and
     * the action passed to {@link #update(String, Object)}.
     */
    public interface Updatable<T, A> {
        /**
         * old is null before any value exists, and action is null for loads started without one.
         */
        Observable<T> update(T old, A action);
    }

    /**
     * The action type of updates that take no action.
     */
    public static final class Empty {
        /**
         * Never instantiated; it is only used as a type argument.
         */
        private Empty() {
        }
    }

    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;
    /**
     * Guarded by its own monitor. Items are only ever added, never removed.
     */
    private final Map<String, Item<?, ?>> mItems = new HashMap<>();

    @Inject
    public ReactivePersistanceEngine(SharedPreferences preferences, ObjectMapper mapper) {
        mPreferences = preferences;
        mMapper = mapper;
    }

    // registration //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public <T> void addItem(String key, Func0<Observable<T>> loader, JavaType type) {
        addItem(key, loader, type, false);
    }

    public <T> void addItem(String key, Func0<Observable<T>> loader, JavaType type, boolean refreshOnFirstRequest) {
        // Adapts a loader that ignores both the old value and the action.
        this.<T, Object>addItem(key, (old, action) -> loader.call(), type, refreshOnFirstRequest);
    }

    public <T> void addItem(String key, Func1<T, Observable<T>> loader, JavaType type) {
        addItem(key, loader, type, false);
    }

    public <T> void addItem(String key, Func1<T, Observable<T>> loader, JavaType type, boolean refreshOnFirstRequest) {
        // Adapts a loader that gets only the old value.
        this.<T, Object>addItem(key, (old, action) -> loader.call(old), type, refreshOnFirstRequest);
    }

    public <T, A> void addItem(String key, Updatable<T, A> updatable, JavaType type) {
        addItem(key, updatable, type, false);
    }

    public <T, A> void addItem(String key, Updatable<T, A> updatable, JavaType type, boolean refreshOnFirstRequest) {
        synchronized (mItems) {
            // Each key may be added once. A second add throws rather than replacing an item that
            // may already have subscribers.
            if (mItems.containsKey(key)) {
                throw new IllegalStateException("item already added: " + key);
            }
            mItems.put(key, new Item<>(key, updatable, type, refreshOnFirstRequest));
        }
    }

    // access //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The current value (if any) followed by every later one; never completes.
     */
    public <T> Observable<T> getUpdatesFor(final String key) {
        // defer looks the item up at subscription. An unknown key then fails the subscriber rather
        // than this call, and the first-request load starts only when someone subscribes.
        return Observable.defer(() -> this.<T, Object>item(key).updates());
    }

    /**
     * Reloads the item without an action.
     */
    public <A, T> Observable<T> update(String key) {
        return this.<T, A>item(key).update(null);
    }

    /**
     * Starts a reload at once, whether or not the result is subscribed. The returned observable
     * replays the new value, or the load's error; an error leaves the current value in place.
     */
    public <A, T> Observable<T> update(String key, A action) {
        return this.<T, A>item(key).update(action);
    }

    @SuppressWarnings("unchecked")
    private <T, A> Item<T, A> item(String key) {
        final Item<?, ?> item;
        synchronized (mItems) {
            item = mItems.get(key);
        }
        // Keys must be registered with addItem before use.
        if (item == null) {
            throw new IllegalArgumentException("unknown item: " + key);
        }
        // Unchecked cast: T and A must match what the key was added with, or a ClassCastException
        // appears later where the values are used.
        return (Item<T, A>) item;
    }

    /**
     * One stored value with its loader.
     */
    private final class Item<T, A> {
        private final String mKey;
        private final Updatable<T, A> mUpdatable;
        private final JavaType mType;
        private final boolean mRefreshOnFirstRequest;

        /** Replays the latest value to new subscribers. */
        private final ReplaySubject<T> mUpdates = ReplaySubject.createWithSize(1);

        private boolean mRestored;
        private boolean mHasValue;
        private T mValue;
        private boolean mRequested;
        /** The last started load; the next one waits for it. */
        private Observable<T> mLastLoad = Observable.empty();

        Item(String key, Updatable<T, A> updatable, JavaType type, boolean refreshOnFirstRequest) {
            mKey = key;
            mUpdatable = updatable;
            mType = type;
            mRefreshOnFirstRequest = refreshOnFirstRequest;
        }

        Observable<T> updates() {
            final boolean load;
            synchronized (this) {
                restore();
                // Only the first request may trigger a load, either when nothing was restored or
                // when the item asks to refresh once. An earlier update() also counts as the first
                // request.
                load = !mRequested && (!mHasValue || mRefreshOnFirstRequest);
                mRequested = true;
            }
            if (load) {
                // Started outside the lock, since update takes it itself. The value arrives
                // through mUpdates.
                update(null);
            }
            return mUpdates.asObservable();
        }

        Observable<T> update(final A action) {
            // Unbounded replay, so a late subscriber to the returned observable still sees this
            // load's value or error.
            final ReplaySubject<T> result = ReplaySubject.create();
            synchronized (this) {
                restore();
                mRequested = true;
                // The previous load is waited for, but its values and errors are dropped, so a
                // failed load never blocks or fails the next one.
                final Observable<T> previous = mLastLoad.ignoreElements()
                        .onErrorResumeNext(Observable.<T>empty());
                // Set before subscribing, so the next update() chains after this one.
                mLastLoad = result;
                // defer reads currentValue only once the previous load has finished, so each load
                // starts from what the last one published. subscribeOn moves the whole chain,
                // including that wait, to the io scheduler.
                Observable.concat(previous, Observable.defer(() -> mUpdatable.update(currentValue(), action)))
                        .subscribeOn(Schedulers.io())
                        .doOnNext(this::publish)
                        .doOnError(ex -> Timber.e(ex, "loading %s failed", mKey))
                        .subscribe(result);
            }
            return result.asObservable();
        }

        /**
         * Called from the io thread, hence the lock.
         */
        private synchronized T currentValue() {
            return mValue;
        }

        /**
         * The value is stored and saved under the lock but emitted outside it, so subscribers run
         * without holding it and already see it as the current value.
         */
        private void publish(T value) {
            synchronized (this) {
                mValue = value;
                mHasValue = true;
                save(value);
            }
            mUpdates.onNext(value);
        }

        /** Reads the saved value once; must hold the lock. */
        private void restore() {
            // Only the first call reads the preferences, even if that read fails.
            if (mRestored) {
                return;
            }
            mRestored = true;
            final String json = mPreferences.getString(mKey, null);
            if (json == null) {
                return;
            }
            try {
                mValue = mMapper.readValue(json, mType);
                mHasValue = true;
                // Emitted at once, so the first subscriber gets the saved value before any load
                // finishes.
                mUpdates.onNext(mValue);
            } catch (Exception e) {
                // An unreadable saved value is treated as absent, so the first request loads.
                Timber.e(e, "saved %s is not readable", mKey);
            }
        }

        /**
         * A list is written as any collection of its element type: the loaders hand on lists that
         * are not of the collection class the value is read back as.
         */
        private JavaType writtenType() {
            // Example: a type of ArrayList<Badge> is written as Collection<Badge>. Map types are
            // not collection-like and are written as they are.
            return mType.isCollectionLikeType()
                    ? mMapper.getTypeFactory().constructCollectionType(Collection.class, mType.getContentType())
                    : mType;
        }

        /** Must hold the lock. */
        private void save(T value) {
            try {
                // A failed serialization is only logged, and the value is still published to
                // subscribers.
                mPreferences.edit()
                        .putString(mKey, mMapper.writerWithType(writtenType()).writeValueAsString(value))
                        .apply();
            } catch (Exception e) {
                Timber.e(e, "can not save %s", mKey);
            }
        }
    }
}
