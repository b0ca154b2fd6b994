// Stand-in for Fabric Answers (com.crashlytics.sdk.android:answers, served only by the Fabric
// repository): custom events are written to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "Custom event: " + event.getEventName());
    }
}
