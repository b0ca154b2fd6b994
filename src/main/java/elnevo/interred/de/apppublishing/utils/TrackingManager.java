/*
 * Turns screen views and events into debug log lines under the class's simple name. The single
 * instance is created lazily on the first getInstance call and is not tied to any context.
 */
package elnevo.interred.de.apppublishing.utils;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Reports screens and events to the analytics service. This build has no analytics service, so
 * the reports are only logged.
 */
public class TrackingManager {

    private static final String TAG = TrackingManager.class.getSimpleName();

    private static TrackingManager instance;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    /**
     * The four fields are joined with slashes, so ("nav", "open", "home", 1) logs "event
     * nav/open/home/1"; null strings appear as "null".
     */
    public void trackEventNew(Context context, String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackEvent(Context context, String event, Map<String, String> parameters) {
        Log.d(TAG, "event " + event + " " + parameters);
    }

    public void trackScreen(Context context, String screen, Map<String, String> parameters) {
        Log.d(TAG, "screen " + screen + " " + parameters);
    }
}
