// Stand-in for Firebase's FirebaseInstallations (not the real library): this installation's data
// (its registration token, written by FirebaseMessaging) lives in the STORE preferences; delete
// clears them on a background thread.
package com.google.firebase.installations;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseInstallations {
    public static final String STORE = "firebase-installation";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FirebaseInstallations");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;

    private FirebaseInstallations(Context context) { this.context = context; }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<Void> delete() {
        return Tasks.call(EXECUTOR, () -> {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit();
            return null;
        });
    }
}
