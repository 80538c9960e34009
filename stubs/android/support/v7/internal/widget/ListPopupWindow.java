// Stand-in for appcompat-v7's internal ListPopupWindow (not served by any registry): the platform's android.widget.ListPopupWindow.
package android.support.v7.internal.widget;

import android.content.Context;

public class ListPopupWindow extends android.widget.ListPopupWindow {

    public ListPopupWindow(Context context) {
        super(context);
    }
}
