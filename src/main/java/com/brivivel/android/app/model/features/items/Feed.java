/*
 * Describes a feed shown as a page, titled by its title and passing its url under PARAM_ARG as the
 * fragment argument.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.Utils;

public class Feed implements PagenableItem {
    public String id;
    public String url;
    public String type;
    public String title;

    @Override
    public Bundle getArgs() {
        return Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, url);
    }

    @Override
    public String getPageTitle(Context context) {
        return title;
    }
}
