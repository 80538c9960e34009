/*
 * Builds ItemStreamer instances that share the injected ObjectMapper and SharedPreferences, so
 * callers supply only the page source and options. The shorter overloads fill in defaults and
 * delegate to the full one: no transform means the identity transform, and no key or item class
 * means null for both.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;

public class ItemStreamerProvider {
    @Inject
    ObjectMapper mMapper;

    @Inject
    SharedPreferences mSharedPreferences;

    /**
     * The key is passed on unprefixed, and ItemStreamer adds its own prefix.
     */
    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
                                                                                               ItemStreamer.TransformFunc<I> transformFunc,
                                                                                               final String persistanceKey, Class<I> clazz){

        return new ItemStreamer<I, T>(cursorObservableFunc, transformFunc,
            mSharedPreferences, mMapper, persistanceKey, clazz);
    }

    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
                                                                                               ItemStreamer.TransformFunc<I> transformFunc){

        return this.<I, T>createStreamer(cursorObservableFunc, transformFunc, null, null);
    }

    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc){

        return this.<I, T>createStreamer(cursorObservableFunc, ItemStreamerProvider.<I>identity(), null, null);
    }

    @SuppressWarnings("Convert2Lambda")
    private static <I extends Identifiable> ItemStreamer.TransformFunc<I> identity() {
        return new ItemStreamer.TransformFunc<I>() {
            @Override
            public Observable<I> call(Observable<I> obs) {
                return obs;
            }
        };
    }

}
