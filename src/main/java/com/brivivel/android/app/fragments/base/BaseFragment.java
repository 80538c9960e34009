package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivivel.android.app.activities.base.BaseActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Root of every content fragment shown by {@link BaseActivity}: it tells the activity its title
 * and whether the notification icon belongs on screen, and inflates its layout resource with the
 * views bound by ButterKnife.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Created on first use and dropped in onDestroyView, so it only ever holds subscriptions made
     * for the current view.
     */
    private CompositeSubscription mRemoveOnDestroyView;

    /**
     * Null until the fragment is attached.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Title shown in the action bar while this fragment is the content. Null lets the activity
     * fall back to the application name.
     */
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Whether the notification icon is shown in the action bar while this fragment is the
     * content.
     */
    public boolean isNotificationMenuVisible() {
        return false;
    }

    /**
     * Leaves this screen the way the back key does, so the activity restores the previous
     * content, its title and its icons. With nothing left to go back to the activity itself may
     * close.
     */
    protected void closeFragment() {
        final BaseActivity activity = getBaseActivity();
        // Does nothing once detached or while the activity is already finishing, so a late call
        // takes no back step.
        if (activity != null && !activity.isFinishing()) {
            activity.onBackPressed();
        }
    }

    /**
     * Layout inflated by {@link #onCreateView}; -1 means the fragment has no layout of its own.
     */
    protected int getLayoutResource() {
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int resource = getLayoutResource();
        // Without a layout the platform default is used, which creates no view, and nothing is
        // bound.
        if (resource == -1) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(resource, container, false);
        // Binding happens before the view is returned, so the injected fields are set by the time
        // subclasses reach onViewCreated.
        ButterKnife.inject(this, root);
        return root;
    }

    /**
     * The subscription is cancelled when the view of this fragment is destroyed.
     */
    public void unsubscrubeOnDestroyView(Subscription subscription) {
        if (mRemoveOnDestroyView == null) {
            mRemoveOnDestroyView = new CompositeSubscription();
        }
        mRemoveOnDestroyView.add(subscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A finished group cannot take new subscriptions, so the next view gets a new one.
        if (mRemoveOnDestroyView != null) {
            // Cancels every subscription added since this view was created.
            mRemoveOnDestroyView.unsubscribe();
            mRemoveOnDestroyView = null;
        }
    }
}
