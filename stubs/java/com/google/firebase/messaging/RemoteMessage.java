// Stand-in for Firebase Cloud Messaging's RemoteMessage: the push's data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v != null) data.put(k, String.valueOf(v));
        }
    }

    public Map<String, String> getData() { return data; }
}
