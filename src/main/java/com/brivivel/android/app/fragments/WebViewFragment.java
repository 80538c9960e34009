package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;

/**
 * Shows either a URL (a web page or a file:///android_asset/ page) or a piece of HTML, with an
 * optional title for the action bar.
 */
public class WebViewFragment extends BaseAppFragment {

    /**
     * The keys carry the class name so that subclasses can add their own arguments without a
     * clash.
     */
    protected static final String PARAM_TITLE = "WebViewFragment.PARAM_TITLE";
    protected static final String PARAM_URL_CONTENT = "WebViewFragment.PARAM_URL_CONTENT";
    protected static final String PARAM_IS_URL = "WebViewFragment.PARAM_IS_URL";

    @InjectView(R.id.web_view)
    protected WebView mWebView;

    /**
     * @param title        action bar title, may be null
     * @param urlOrContent the URL to load when isUrl is true, otherwise the HTML to show
     * @param isUrl        whether urlOrContent is a URL
     */
    public static WebViewFragment newInstance(String title, String urlOrContent, boolean isUrl) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(createArgs(title, urlOrContent, isUrl));
        return fragment;
    }

    /**
     * Subclasses build on these arguments and add their own.
     */
    protected static Bundle createArgs(String title, String urlOrContent, boolean isUrl) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL_CONTENT, urlOrContent);
        args.putBoolean(PARAM_IS_URL, isUrl);
        return args;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing flag means the text is treated as HTML.
        final boolean isUrl = getArguments().getBoolean(PARAM_IS_URL, false);
        String urlOrContent = getArguments().getString(PARAM_URL_CONTENT);

        // JavaScript runs only for pages loaded by URL; HTML content runs without it.
        mWebView.getSettings().setJavaScriptEnabled(isUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Pages opened by URL keep their links inside the view; links found in plain HTML
                // content go to an outside app, so the content itself stays on screen.
                if (isUrl) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                openExternally(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Callbacks can arrive after the fragment is detached, and subclass hooks may need
                // the activity.
                if (isAdded()) {
                    onOpenWebLink(url);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The history is up to date only once the page is finished.
                if (isAdded()) {
                    onOpenWebLink(url);
                }
            }
        });

        if (isUrl) {
            // A null URL loads nothing, so the view stays blank.
            if (urlOrContent != null) {
                mWebView.loadUrl(urlOrContent);
            }
        } else {
            // With no base URL, relative links in the HTML do not resolve. Null content shows an
            // empty page.
            mWebView.loadDataWithBaseURL(null, urlOrContent != null ? urlOrContent : "", "text/html", "utf-8", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view is null before it is created and after it is destroyed.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public String getTitle(Context context) {
        // May be null, because the title argument is optional.
        return getArguments().getString(PARAM_TITLE);
    }

    /**
     * Called when a page starts and when it finishes loading, so subclasses can follow the
     * navigation (for example the state of back and forward buttons).
     */
    protected void onOpenWebLink(String url) {
    }

    private void openExternally(String url) {
        try {
            // Any failure to start an app, such as no app for the link, ends in an alert and not a
            // crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Utils.showAlert(getActivity(), "Can't find app to open link");
        }
    }
}
