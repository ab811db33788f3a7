// Stand-in for Firebase's FirebaseMessaging (not the real library): getToken gives this
// installation a random registration token, made here and kept in the installation's store until
// deleteToken (or FirebaseInstallations.delete); both run on a background thread. No metrics are
// exported and no token is fetched at start, so the two setters have nothing to change.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FirebaseMessaging");
        thread.setDaemon(true);
        return thread;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences store;

    private FirebaseMessaging(Context context) {
        store = context.getSharedPreferences(FirebaseInstallations.STORE, Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enabled) {}

    public void setAutoInitEnabled(boolean enabled) {}

    public Task<String> getToken() {
        return Tasks.call(EXECUTOR, () -> {
            String token = store.getString("token", null);
            if (token == null) {
                // A random id, ':' and a random body, all in [A-Za-z0-9:_-] (GhostPushPayload.token).
                token = random(16) + ":" + random(96);
                store.edit().putString("token", token).commit();
            }
            return token;
        });
    }

    public Task<Void> deleteToken() {
        return Tasks.call(EXECUTOR, () -> {
            store.edit().remove("token").commit();
            return null;
        });
    }

    private static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
