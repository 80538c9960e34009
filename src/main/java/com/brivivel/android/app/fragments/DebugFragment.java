/*
 * Fragment that holds three injected services and offers helpers that log stream events under the
 * tag "debug". Injection runs in onAttach through the base activity. setRetainInstance keeps this
 * instance, and its injected fields, across configuration changes.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rest.RestClient;

import javax.inject.Inject;

import rx.Observer;

public class DebugFragment extends BaseAppFragment {

    @Inject
    protected HoustonProvider mHoustonProvider;
    @Inject
    protected SocialProvider mSocialProvider;
    @Inject
    protected RestClient mRestClient;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs after super.onAttach, so the fields are set before onCreate and the later lifecycle
        // methods.
        getBaseActivity().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    private void log(String msg) {
        Log.d("debug", msg);
    }

    /**
     * Returns an Observer that logs completion, errors and each item. onNext calls toString on the
     * item, so a null item throws.
     */
    private <T> Observer<T> dObs() {
        return new Observer<T>() {
            @Override
            public void onCompleted() {
                log("completed");
            }

            @Override
            public void onError(final Throwable e) {
                Log.e("debug", "error receiverd:", e);
            }

            @Override
            public void onNext(final T t) {
                log("item receiverd: " + t.toString());
            }
        };
    }
}
