package com.brivivel.android.app.utils.rx;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the elements of each list the source emits, in order; a null list emits nothing.
 */
public class FlattenOperator<T> implements Observable.Operator<T, List<T>> {

    @Override
    public Subscriber<? super List<T>> call(final Subscriber<? super T> child) {
        final Subscriber<List<T>> parent = new Subscriber<List<T>>() {
            @Override
            public void onCompleted() {
                // Passed on only after every earlier list has been emitted in full.
                child.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                child.onError(e);
            }

            @Override
            public void onNext(List<T> list) {
                // A null list is skipped; it neither errors nor completes the stream.
                if (list == null) {
                    return;
                }
                for (T item : list) {
                    // Stops in the middle of a list once downstream unsubscribes, so no items go
                    // to a gone subscriber.
                    if (child.isUnsubscribed()) {
                        return;
                    }
                    child.onNext(item);
                }
            }
        };
        // Unsubscribing downstream also stops the source.
        child.add(parent);
        return parent;
    }
}
