/*
 * Shows a web page in a fragment with a navigation bar whose back, forward, share and refresh
 * buttons act on the inherited mWebView. newInstance packs the title and URL into the arguments,
 * and getTitle reads the title back from them. Once the views exist, onViewCreated tints and
 * reveals the bar and turns on zoom. Each call to onOpenWebLink brings the back and forward
 * buttons in line with the WebView's history, and the click handlers move through that same
 * history.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

public class WebViewFeatureFragment extends WebViewFragment implements Injectable {

    @ForApplication
    @Inject
    SharedPreferences mAppSharedPreferences;

    @InjectView(R.id.navigation_bar)
    View mNavigationBarContainer;

    @InjectView(R.id.go_back)
    ImageButton mGoBack;

    @InjectView(R.id.go_forward)
    ImageButton mGoForward;

    /**
     * Sets PARAM_IS_URL to true alongside PARAM_URL_CONTENT; getTitle later reads these same
     * arguments.
     */
    public static WebViewFeatureFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL_CONTENT, url);
        args.putBoolean(PARAM_IS_URL, true);

        WebViewFeatureFragment webViewFragment = new WebViewFeatureFragment();
        webViewFragment.setArguments(args);

        return webViewFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the color saved under APP_COLOR in the app-wide preferences, or the given fallback
        // when none is stored.
        int color = mAppSharedPreferences.getInt(BaseAppActivity.APP_COLOR, 0xFF249CDD);
        mNavigationBarContainer.setBackgroundColor(color);
        mNavigationBarContainer.setVisibility(View.VISIBLE);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }

    @Override
    protected void onOpenWebLink(String url) {
        // Swapping the icon alone would leave the button clickable, so each direction also gets
        // setEnabled. With no back history, the disabled drawable shows and taps are ignored.
        if (mWebView.canGoBack()) {
            mGoBack.setImageResource(R.drawable.ic_web_view_back);
        } else {
            mGoBack.setImageResource(R.drawable.ic_web_view_back_disabled);
        }
        mGoBack.setEnabled(mWebView.canGoBack());

        if (mWebView.canGoForward()) {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward);
        } else {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward_disabled);
        }
        mGoForward.setEnabled(mWebView.canGoForward());
    }

    @OnClick(R.id.go_back)
    public void onBackClick() {
        mWebView.goBack();
    }

    @OnClick(R.id.go_forward)
    public void onForwardClick() {
        mWebView.goForward();
    }

    @OnClick(R.id.share)
    public void onShareClick() {
        // Opens the current page in another app with ACTION_VIEW, and does nothing while the
        // WebView has no URL. If no app handles the intent, the exception from startActivity is
        // caught and an alert is shown.
        if (mWebView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mWebView.getUrl()));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Utils.showAlert(getActivity(), "Can't find app to open link");
            }
        }
    }

    @OnClick(R.id.refresh)
    public void onRefreshClick() {
        mWebView.reload();
    }
}
