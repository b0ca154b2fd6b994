package elnevo.interred.de.apppublishing.utils;

import android.view.View;

/**
 * Ids for views created in code.
 */
public class ViewIdGenerator {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
