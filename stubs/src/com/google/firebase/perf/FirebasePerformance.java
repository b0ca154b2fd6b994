// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf, not served):
// a trace measures its time and writes it to android.util.Log when stopped.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    public static Trace startTrace(String traceName) {
        return new Trace(traceName);
    }
}
