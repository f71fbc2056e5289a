// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google Play services' push client is
// not served here): hands out the push token that the system last delivered with the NEW_TOKEN
// intent, as a Task of Google's tasks library.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Set by FirebaseMessagingService when it turns a NEW_TOKEN intent into onNewToken. */
    static volatile String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        String t = token;
        return t != null ? Tasks.forResult(t) : Tasks.forException(new java.io.IOException("no push token yet"));
    }
}
