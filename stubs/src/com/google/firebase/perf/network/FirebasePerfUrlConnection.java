// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection
// (com.google.firebase:firebase-perf, not served): the connection is returned as given.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
