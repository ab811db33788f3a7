// Stand-in for Firebase's RemoteMessage (not the real library): an incoming message built from
// the delivery intent's extras: getData holds the sender's string pairs (not google.*, gcm.*,
// from, message_type, collapse_key); getNotification is non-null when gcm.n.* (or
// gcm.notification.*) keys carry a notification block.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) hasNotification = true;
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key")) continue;
            String value = extras.getString(key);
            if (value != null) data.put(key, value);
        }
        // This notification carries no fields, unlike Firebase's, which exposes the title, the
        // body and more.
        notification = hasNotification ? new Notification() : null;
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    /** Marks that the message carried a notification block. */
    public static final class Notification {
        Notification() {}
    }
}
