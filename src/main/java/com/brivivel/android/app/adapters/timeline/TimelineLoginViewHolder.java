/*
 * Shows a timeline row that invites the user to log in or complete a profile. The row has no
 * item-specific data, so bindView is empty. A click asks the adapter's flow helper which fragment
 * applies. It then switches to that fragment on the main thread.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;

import rx.android.schedulers.AndroidSchedulers;

public class TimelineLoginViewHolder extends TimelineViewHolder {

    protected TimelineLoginViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context ctx) {

    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_timeline_login, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_create_profile;
    }

    @Override
    public void onClick(View v) {
        final BaseSocialContentAdapter adapter = getBaseSocialContentAdapter();
        // observeOn moves the result to the Android main thread before switchContent, since the
        // fragment transaction touches the UI.
        adapter.mFlowUtils.loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::switchFragment);
    }

    private void switchFragment(BaseAppFragment f) {
        getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity().switchContent(f);
    }
}
