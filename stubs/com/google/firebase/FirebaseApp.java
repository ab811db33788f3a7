// Stand-in for Firebase's FirebaseApp (not the real library): keeps the default app, made by
// initializeApp from the app's resource options; getInstance throws IllegalStateException when
// there is none.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp != null) return defaultApp;
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        if (options == null) return null;
        defaultApp = new FirebaseApp(context.getApplicationContext(), options);
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    public FirebaseOptions getOptions() { return options; }

    public Context getApplicationContext() { return context; }
}
