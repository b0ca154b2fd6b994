// Stand-in for Firebase Performance Monitoring's Trace (com.google.firebase:firebase-perf, not
// served): the time from its start to stop goes to android.util.Log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private final String name;
    private final long startTime;

    public Trace(String name) {
        this.name = name;
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.d("FirebasePerformance", "Trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
