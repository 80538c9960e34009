/*
 * Represents one schedule day, holding its sessions and turning itself into a page title and
 * fragment arguments.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.Utils;

import java.util.Date;
import java.util.List;

public class Day implements PagenableItem {
    public String id;
    public Date date;
    public String title;
    public List<Session> sessions;

    @Override
    public String getPageTitle(Context context) {
        // FORMAT_UTC shows the date in UTC rather than the device zone; date must be non-null
        // here.
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC);
    }

    @Override
    public Bundle getArgs() {
        return Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, id);
    }
}
