package com.brivivel.android.app.fragments;

import android.content.Context;

import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * A short page telling that the app is built on the Brivivel platform, with a way to ask for a
 * demo of it.
 */
public class PoweredByBrivivelFragment extends BaseAppFragment {

    public static PoweredByBrivivelFragment newInstance() {
        return new PoweredByBrivivelFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_powered_by_brivivel;
    }

    @OnClick(R.id.request_a_demo_button)
    public void onRequestADemoClick() {
        // The demo request opens as a new screen in the same activity.
        getBaseActivity().switchContent(RequestADemoFragment.newInstance());
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from resources, so it follows the device language.
        return context.getString(R.string.powered_by_brivivel_title);
    }
}
