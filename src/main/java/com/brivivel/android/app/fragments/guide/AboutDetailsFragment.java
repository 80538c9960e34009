package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.fragments.WebViewFragment;

/**
 * One about entry (or any titled piece of HTML, such as a news entry): the title goes to the
 * action bar and the HTML content fills the page.
 */
public class AboutDetailsFragment extends WebViewFragment {

    public static AboutDetailsFragment newInstance(String title, String content) {
        AboutDetailsFragment fragment = new AboutDetailsFragment();
        // Title and content travel in the arguments, so they survive the fragment being recreated.
        fragment.setArguments(createArgs(title, content, false));
        return fragment;
    }
}
