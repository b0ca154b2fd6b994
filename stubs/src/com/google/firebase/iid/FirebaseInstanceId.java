// Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase:firebase-iid): the
// served library needs a configured FirebaseApp, firebase-installations and Google's servers.
// Here the token is made from a random UUID once per app instance (process) and delivered at once.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
