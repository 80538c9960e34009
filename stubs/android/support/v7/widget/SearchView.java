// Stand-in for appcompat-v7's SearchView (not served by any registry): the platform's android.widget.SearchView, with appcompat's part ids.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The platform search view. Its listeners and {@code SearchAutoComplete} text field are the
 * platform's own. appcompat's search view names its parts with ids of the app's package
 * ({@code R.id.search_src_text}, ...), so the parts the platform inflated under the framework's
 * ids are given the app's ids of the same name, where the app declares them.
 */
public class SearchView extends android.widget.SearchView {

    /**
     * Only these parts get the app's ids. appcompat's own SearchView, a widget of its own, names
     * all of its parts with app ids.
     */
    private static final String[] PART_ID_NAMES = {
            "search_src_text", "search_plate", "search_close_btn"
    };

    public SearchView(Context context) {
        super(context);
        usePackageIds(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        usePackageIds(context);
    }

    private void usePackageIds(Context context) {
        for (String name : PART_ID_NAMES) {
            final int frameworkId = getResources().getIdentifier(name, "id", "android");
            final int packageId = getResources().getIdentifier(name, "id", context.getPackageName());
            if (frameworkId == 0 || packageId == 0) {
                continue;
            }
            final View part = findViewById(frameworkId);
            if (part != null) {
                part.setId(packageId);
            }
        }
    }
}
