// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics, served only by the
// Fabric repository): the calls the app makes write to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
