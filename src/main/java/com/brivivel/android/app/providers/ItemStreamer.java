/*
 * Streams a list of identifiable items drawn from a cursor-paged source, kept de-duplicated by id
 * and sorted by id in descending order. getStream seeds the list from items stored as JSON in
 * SharedPreferences. If that read fails, it loads every page from the network instead, and the
 * seed passes through the injected transform. Each LoadAction pushed through updateFromTo is
 * chained onto the previous list: the matching items are fetched and merged into it. Pages are
 * fetched one after another by following each page's cursor until it is "0". Actions sit in a
 * ReplaySubject, so a stream subscribed later replays every earlier action in order.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subjects.ReplaySubject;
import rx.util.async.Async;

/**
 *
 * I - Identifiable
 * T - Response with items which implements Streamable
 */
public final class ItemStreamer<I extends Identifiable, T extends Streamable<I>> {
    /** limit on position change defines the maximum number of returned items **/
    private final ReplaySubject<LoadAction> actionsQueue = ReplaySubject.create();
    /**
     * Maps a cursor to the observable of that page. A null cursor asks for the first page.
     */
    private final CursorObservableFunc<I, T> mCursorFunc;
    private final TransformFunc<I> mTransformFunc;
    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;
    private final String persistanceKey;
    private final Class<I> itemClazz;

    protected ItemStreamer(CursorObservableFunc<I, T> cursorFunc, TransformFunc<I> transformFunc, SharedPreferences preferences,
                           ObjectMapper mapper, String persistanceKey, Class<I> itemClazz) {
        mCursorFunc = cursorFunc;
        mTransformFunc = transformFunc;
        mPreferences = preferences;
        this.itemClazz = itemClazz;
        mMapper = mapper;
        // Prefixed so streamer entries share one naming scheme in the shared preferences file.
        this.persistanceKey = "stream_" + persistanceKey;
    }

    public Observable<List<I>> getStream() {
        // Integer.MAX_VALUE means the seed list is not capped.
        return getStream(Integer.MAX_VALUE);
    }

    public Observable<List<I>> getStream(int initialCount) {
        // cache() makes the stored-or-network load run once. Both the emitted seed and every
        // chained action reuse its result.
        final Observable<List<I>> initialMessages = transform(initialMessages())
                .take(initialCount)
                .toList()
                .cache();

        // scan chains each action onto the observable of the previous list. With actions A1 and A2
        // the steps are seed, seed then A1, and (seed then A1) then A2. Each step is cached, so a
        // later action reuses earlier results instead of fetching again.
        Observable<Observable<List<I>>> afterActions = actionsQueue.scan(initialMessages,
                new Func2<Observable<List<I>>, LoadAction, Observable<List<I>>>() {
                    @Override
                    public Observable<List<I>> call(Observable<List<I>> obs, final LoadAction act) {

                        // switchMap drops the fetch for an older list if the previous step emits a
                        // newer list first.
                        return obs.switchMap(new Func1<List<I>, Observable<List<I>>>() {
                            @Override
                            public Observable<List<I>> call(List<I> vec) {

                                return applyAction(vec, act);
                            }
                        })
                        .cache();
                    }
                });

        // rx 0.20's scan emits its seed only with the first action, so the seed goes out at once
        // here and scan's late copy of it is skipped.
        return Observable.concat(Observable.concat(Observable.just(initialMessages), afterActions.skip(1)));
    }

    public void updateFromTo(String from, String to, int limit){
        // Takes effect on every stream from getStream, including ones subscribed later, because
        // the replay subject keeps all actions.
        actionsQueue.onNext(new LoadAction(from, to, limit));
    }

    private Observable<I> initialMessages() {
        // Async.start begins the read at once on a background scheduler. Any exception in the
        // read, whether a missing value or bad JSON, makes onErrorResumeNext switch to a full
        // network load.
        return Async.start(new Func0<List<I>>() {
                @Override
                public List<I> call() {
                    try {
                        List<I> savedMessages = mMapper.readValue(
                                mPreferences.getString(persistanceKey, null),
                                mMapper.getTypeFactory().constructCollectionType(List.class, itemClazz));
                        // fails on a null list so that loading falls back to the network
                        savedMessages.isEmpty();
                        return savedMessages;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } })
                .lift(new FlattenOperator<I>())
                .onErrorResumeNext(loadAll());
    }

    public Observable<I> loadAll() {
        // Starts from a null cursor and follows cursors through every page.
        return unwrapStreamables(loadFrom(null));
    }

    private Observable<T> loadFrom(final String cursor) {
        Observable<T> obs = getObservableFromCursor(cursor);
        return obs.flatMap(new Func1<T, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(final T streamable) {
                final String nextCursor = streamable.getCursor();

                // "0" marks the last page. Otherwise the page is emitted and the next cursor's
                // pages are subscribed into the same subscriber. The subscription is added to that
                // subscriber, so unsubscribing stops the chain before the next page is requested.
                return "0".equals(nextCursor)
                        ? Observable.just(streamable)
                        : Observable.create(new Observable.OnSubscribe<T>() {
                        @Override
                        public void call(Subscriber<? super T> subscriber) {

                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(streamable);

                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.add(loadFrom(nextCursor).subscribe(subscriber));
                                }
                            }
                        }
                    });
                }
            });
    }

    public Observable<I> loadFromTo(final String fromId, final String toId) {

        // fromId is used as the start cursor. takeWhile keeps items while their id compares at
        // least toId as a string, so pages must come newest first. With toId "m" and ids z, q, m,
        // c, the stream yields z, q, m and stops at c.
        return unwrapStreamables(loadFrom(fromId))
                .takeWhile(new Func1<I, Boolean>() {
                    @Override
                    public Boolean call(I item) {
                        return  (toId == null || item.getId().compareTo(toId) >= 0);
                    }
                });
    }

    private Observable<I> unwrapStreamables(Observable<T> stream) {
        // concatMap keeps the items of each page together and in page order.
        return stream.concatMap(new Func1<T, Observable<I>>() {
            @Override
            public Observable<I> call(T resp) {
                return Observable.from(resp.getItems());
            }
            });
    }

    protected Observable<T> getObservableFromCursor(String cursor) {
        return mCursorFunc.call(cursor);
    }

    protected Observable<I> transform(Observable<I> source) {
        return mTransformFunc.call(source);
    }

    //////
    //Streamer as Updatable
    //////
    public ReactivePersistanceEngine.Updatable<List<I>, LoadAction> getUpdatable(){

        // Exposes the same merge step used by getStream, so an outside engine can apply
        // LoadActions to a list it holds.
        return new ReactivePersistanceEngine.Updatable<List<I>, LoadAction>() {
            @Override
            public Observable<List<I>> update(List<I> old, LoadAction action) {

                return ItemStreamer.this.applyAction(old, action);
            }
        };
    }

    private Observable<List<I>> applyAction(final List<I> old, LoadAction action) {

        Observable<I> additionsObservable;

        // No action means a plain first load: the 20 newest items.
        if(action == null) {

            additionsObservable = loadFromTo(null, null).take(20);
        }
        else {
            // todo: extract this hack in some smarter
            additionsObservable = loadFromTo(action.fromId, action.toId);
            // With only toId set, this keeps the last limit items before toId. For example, a
            // limit of 5 with 12 items down to toId keeps the 5 nearest toId. With only fromId
            // set, it keeps the first limit items after fromId.
            if(action.fromId == null && action.toId != null && action.limit > 0) {

                // Loading older
                additionsObservable = additionsObservable.takeLast(action.limit);
            } else if(action.toId == null && action.limit > 0){

                // Loading newer.
                additionsObservable = additionsObservable.take(action.limit);
            } else {

                // Loading the most recent items
                additionsObservable = additionsObservable.take(20);
            }
        }

        return additionsObservable
                .toList()
                .flatMap(new Func1<List<I>, Observable<List<I>>>() {

                    @Override
                    public Observable<List<I>> call(List<I> additions) {

                        // Additions come first, so distinct keeps the fetched copy of any id
                        // already in the old list. For example, old ids c and a merged with
                        // additions d and c give d, c, a, with c taken from the additions.
                        Observable<I> observable = (old == null)
                                ? Observable.<I>empty()
                                : Observable.from(old);

                        return Observable.concat(Observable.from(additions), observable)
                                .distinct(new Func1<I, String>() {
                                    @Override
                                    public String call(I item) {
                                        return item.getId();
                                    }
                                })
                                .toSortedList(new Func2<I, I, Integer>() {
                                    @Override
                                    public Integer call(I item1, I item2) {
                                        // The arguments are compared in reverse order, so the list
                                        // is sorted by id as a descending string.
                                        return item2.getId().compareTo(item1.getId());
                                    }
                                });
                    }
                });
    }

    /**
     * Applied once to the seed items in getStream, not to items loaded by actions.
     */
    public static interface TransformFunc<I extends Identifiable> extends Func1<Observable<I>, Observable<I>> {}
    public static interface CursorObservableFunc<I extends Identifiable, T extends Streamable<I>> extends Func1<String, Observable<T>> {}
    public static class LoadAction{
        /**
         * Package-private, so applyAction reads these fields directly. A null fromId starts at the
         * first page, and a null toId sets no lower bound.
         */
        final String fromId, toId;
        final int limit;

        public LoadAction(String fromId, String toId, int limit) {
            this.fromId = fromId;
            this.toId = toId;
            this.limit = limit;
        }
    }
}
