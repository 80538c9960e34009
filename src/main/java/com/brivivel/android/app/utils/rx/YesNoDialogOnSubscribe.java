/*
 * Shows an AlertDialog on each subscribe and emits the user's choice once as a Boolean, then
 * completes; SocialManagerUtils.showYesNoDialog wraps it and runs it on the main thread.
 */
package com.brivivel.android.app.utils.rx;

import android.app.AlertDialog;
import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

final class YesNoDialogOnSubscribe implements Observable.OnSubscribe<Boolean> {

    final Context context;
    final String title;
    final String message;

    YesNoDialogOnSubscribe(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void call(Subscriber<? super Boolean> subscriber) {
        // Shared by all three outcomes and guarded, so nothing is emitted after unsubscribing, and
        // onCompleted is skipped if onNext ended the subscription.
        final Action1<Boolean> onComplete = (b) -> {
            if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(b);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                }
            }
        };

        final AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    onComplete.call(true);
                })
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                    onComplete.call(false);
                }).setOnCancelListener((dialog) -> {
                    // Back press or touching outside counts as "no".
                    onComplete.call(false);
                }).create();
        // The dialog goes when the subscriber does, e.g. with the screen that asked.
        subscriber.add(Subscriptions.create(alert::dismiss));
        // Nothing is emitted until a button is pressed or the dialog is cancelled.
        alert.show();
    }


}
