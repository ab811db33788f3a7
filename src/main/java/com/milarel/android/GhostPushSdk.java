/*
 * Gates Firebase Cloud Messaging behind the stored opt-in state. configured checks the bundled
 * Firebase options and the package name. initializeIfEnabled starts or reuses the default
 * FirebaseApp only when GhostPushState reports push enabled and notification permission granted,
 * and registration then requests a token. Every entry point holds GhostPushState.LOCK and shares
 * the static cleanupPending and inFlight fields. unregister turns off auto-init, waits for any
 * pending token request, then deletes the token and the Firebase installation in that order; until
 * that chain finishes, cleanupPending makes initialization and registration refuse.
 */
package com.milarel.android;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

public final class GhostPushSdk {
    /**
     * Set by unregister while the delete chain runs and cleared by its completion listener; while
     * it is true, all three entry points return early, so no new token is issued during cleanup.
     */
    private static boolean cleanupPending;
    /**
     * Latest token request. It is reused while incomplete, so overlapping registration calls share
     * one getToken task, and unregister waits on it before deleting.
     */
    private static Task<String> inFlight;

    private GhostPushSdk() {}

    /**
     * Reads options from the app's resources rather than from a running FirebaseApp, so it works
     * before initialization; any runtime failure counts as not configured.
     */
    public static boolean configured(Context context) {
        try {
            final FirebaseOptions options =
                    FirebaseOptions.fromResource(context.getApplicationContext());
            return options != null && "your-firebase-project-id".equals(options.getProjectId())
                    && GhostPushPayload.PACKAGE.equals(context.getPackageName());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean initializeIfEnabled(Context context) {
        synchronized (GhostPushState.LOCK) {
            // configured is tested last, so the cheaper preference reads short-circuit first.
            if (cleanupPending || !new GhostPushState(context).enabled()
                            || !new GhostPushState(context).permission() || !configured(context)) {
                return false;
            }
            try {
                FirebaseApp app;
                try {
                    // getInstance throws IllegalStateException when no default app exists yet;
                    // only then is one initialized from the application context.
                    app = FirebaseApp.getInstance();
                } catch (IllegalStateException ignored) {
                    app = FirebaseApp.initializeApp(context.getApplicationContext());
                }
                // Rechecks the project id on the live app, because a default app created elsewhere
                // may carry options different from the resource file.
                if (app == null
                        || !"your-firebase-project-id"
                                .equals(app.getOptions().getProjectId())) {
                    return false;
                }
                FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(false);
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    public static Task<String> registration(Context context) {
        synchronized (GhostPushState.LOCK) {
            final GhostPushState state = new GhostPushState(context);
            // registrationChannel accepts either the public channel or an enabled invite channel.
            // Calling initializeIfEnabled while already holding LOCK works because Java monitors
            // are reentrant.
            if (cleanupPending || !state.enabled() || !state.permission()
                    || !state.registrationChannel()
                    || !initializeIfEnabled(context)) {
                // Failure is reported through the returned task rather than thrown, so callers
                // handle it in their listeners.
                return Tasks.forException(new IllegalStateException("NOT_READY"));
            }
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Auto-init is switched on before getToken, and unregister switches it off again.
            messaging.setAutoInitEnabled(true);
            if (inFlight == null || inFlight.isComplete()) {
                inFlight = messaging.getToken();
            }
            return inFlight;
        }
    }

    public static void unregister(Context context) {
        synchronized (GhostPushState.LOCK) {
            if (cleanupPending) return;
            try {
                // With no default app, nothing was registered, so there is nothing to delete and
                // cleanupPending stays false.
                FirebaseApp.getInstance();
            } catch (IllegalStateException absent) {
                return;
            }
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(false);
            cleanupPending = true;
            // A null inFlight is replaced by an already-completed task, so the chain below always
            // has a task to start from.
            final Task<String> ready = (inFlight == null)
                    ? Tasks.forResult(null)
                    : inFlight;
            // continueWithTask runs whether or not the previous task failed, so a failed token
            // request still leads to deleteToken and then to installation deletion.
            ready.continueWithTask(task -> messaging.deleteToken())
                    .continueWithTask(task -> FirebaseInstallations.getInstance().delete())
                    .addOnCompleteListener(task -> {
                        // The listener runs later, after the outer synchronized block has exited,
                        // so it takes LOCK again before resetting the shared fields.
                        synchronized (GhostPushState.LOCK) {
                            inFlight = null;
                            cleanupPending = false;
                        }
                    });
        }
    }
}
