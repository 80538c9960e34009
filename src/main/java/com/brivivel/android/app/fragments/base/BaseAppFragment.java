/*
 * Base for fragments that injects Injectable subclasses on attach and keeps three subscription
 * sets, each ended at the close of its lifecycle span. removeOnDestroy lives from onCreate to
 * onDestroy, removeOnDestroyView from onViewCreated to onDestroyView, and removeOnPause from
 * onResume to onPause. Adding to a set before the callback that creates it has run fails on a null
 * set.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.utils.Injectable;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseAppFragment extends BaseFragment {

    public static final String PARAM_IS_LAUNCHED_FROM_GUIDE = "BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE";

    private CompositeSubscription removeOnDestroy;
    private CompositeSubscription removeOnDestroyView;
    private CompositeSubscription removeOnPause;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Running injection here fills the @Inject fields before onCreate, where subclasses first
        // read them.
        if (this instanceof Injectable) {
            getBaseActivity().inject(this);
        }
    }

    /**
     * Once the set has been unsubscribed, a newly added subscription is unsubscribed at once.
     */
    public void unsubscrubeOnDestroy(Subscription subscription) {
        removeOnDestroy.add(subscription);
    }

    public void unsubscrubeOnDestroyView(Subscription subscription) {
        removeOnDestroyView.add(subscription);
    }

    protected void unsubscrubeOnPause(Subscription subscription) {
        removeOnPause.add(subscription);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        removeOnDestroy = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        int resource = getLayoutResource();
        // -1 is the getLayoutResource default meaning no layout. In that case the superclass view
        // is used and no views are bound.
        if (resource != -1) {
            root = inflater.inflate(resource, container, false);
            ButterKnife.inject(this, root);
        } else {
            root = super.onCreateView(inflater, container, savedInstanceState);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        removeOnDestroyView = new CompositeSubscription();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An unsubscribed set can't be reused, so each resume gets a fresh one. The null check
        // covers the first resume.
        if (removeOnPause != null && !removeOnPause.isUnsubscribed()) {
            removeOnPause.unsubscribe();
        }

        removeOnPause = new CompositeSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard for whichever view holds focus before the pause-scoped
        // subscriptions end.
        View view = getBaseActivity().getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        removeOnPause.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The set is null when onCreate never ran, so this check avoids a NullPointerException.
        if (removeOnDestroy != null) {
            removeOnDestroy.unsubscribe();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The set is null when onViewCreated never ran.
        if (removeOnDestroyView != null) {
            removeOnDestroyView.unsubscribe();
        }
    }

    protected int getLayoutResource() {
        return -1;
    }

    @Override
    public BaseAppActivity getBaseActivity() {
        return (BaseAppActivity) super.getBaseActivity();
    }

    /**
     * Generates standard title
     */
    protected View generateTitle(String text) {
        // The view is inflated with no parent, so the caller decides where the title goes.
        TextView tv = (TextView) getBaseActivity().getLayoutInflater().inflate(R.layout.title_text_view, null);
        tv.setText(text);

        return tv;
    }

    protected boolean isLaunchedFromGuide() {
        // Arguments without the flag count as not launched from the guide.
        return getArguments().getBoolean(PARAM_IS_LAUNCHED_FROM_GUIDE, false);
    }
}
