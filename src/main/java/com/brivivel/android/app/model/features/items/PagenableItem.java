package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * An item shown as one page, with a title and the arguments for its fragment.
 * <p>
 * Only fields are JSON properties: getArgs builds a Bundle and is not part of the saved config.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface PagenableItem {
    String getPageTitle(Context context);

    Bundle getArgs();
}
