/*
 * Describes a saved query shown as a page, using the query string both as the page title and as
 * the PARAM_ARG fragment argument.
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.utils.Utils;

public class Query implements PagenableItem {
    public String query;
    public String type;
    public String id;

    @Override
    public String getPageTitle(Context context) {
        return query;
    }

    @Override
    public Bundle getArgs() {
        return Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, query);
    }

    @Override
    public String toString() {
        // Shows query, type and id, each in single quotes; a null field prints as 'null'.
        final StringBuilder sb = new StringBuilder("Query{");
        sb.append("query='").append(query).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
