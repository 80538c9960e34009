package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * A feature that shows one web page.
 */
public class WebViewFeature extends Feature {

    /**
     * Named after the JSON key "webview". It is null when the config has none.
     */
    public WebPage webview;

    public static class WebPage {
        public String url;
    }
}
