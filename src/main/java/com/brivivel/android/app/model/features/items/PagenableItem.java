package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

/**
 * An item shown as one page, with a title and the arguments for its fragment.
 */
public interface PagenableItem {
    String getPageTitle(Context context);

    Bundle getArgs();
}
