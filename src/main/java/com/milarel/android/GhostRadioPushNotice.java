/*
 * Shows the single radio-bip notification, drops repeated payloads by notificationId, and removes
 * the notice when its time-to-live ends. post checks the payload with GhostPushState.canShowRadio,
 * builds the notification on the invite channel, and posts it under a fixed tag and id, so a newer
 * bip replaces an older one. It then schedules a main-looper timeout that cancels the notice and
 * clears the overlay signal. The static fields are touched only under GhostPushState.LOCK, and
 * cancel advances the sequence so any queued timeout does nothing.
 */
package com.milarel.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GhostRadioPushNotice {
    public static final String TAG = "ghost-radio-bip";
    public static final int ID = 7144;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Maps each posted notificationId to the elapsedRealtime instant its TTL ends.
     */
    private static final Map<String, Long> seen = new LinkedHashMap<>();
    private static Runnable timeout;
    /**
     * Generation counter; each scheduled timeout captures the value current when it was created
     * and acts only if that value is still current.
     */
    private static long sequence;

    private GhostRadioPushNotice() {}

    /**
     * Removes entries whose expiry is at or before the given elapsedRealtime.
     */
    private static void sweep(long nowElapsed) {
        final Iterator<Map.Entry<String, Long>> entries = seen.entrySet().iterator();
        while (entries.hasNext()) {
            if (entries.next().getValue() <= nowElapsed) entries.remove();
        }
    }

    public static void post(Context base, GhostRadioPushPayload payload) {
        if (payload == null) return;
        final Context appContext = base.getApplicationContext();
        synchronized (GhostPushState.LOCK) {
            final GhostPushState state = new GhostPushState(appContext);
            final long elapsed = SystemClock.elapsedRealtime();
            final long now = System.currentTimeMillis();
            // expiresAt is wall-clock epoch milliseconds, so ttl is measured against
            // currentTimeMillis. For example, expiresAt 1500 ms ahead gives ttl 1500, which must
            // lie in 1..90000.
            final long ttl = payload.expiresAt - now;
            final long epoch = state.epoch();
            if (ttl <= 0 || ttl > GhostRadioPushPayload.MAX_TTL_MILLIS
                    || !state.canShowRadio(payload, epoch)) {
                return;
            }
            sweep(elapsed);
            // A repeated notificationId within its TTL is ignored, and at most 64 live ids are
            // tracked, so further bips are dropped until sweep frees room.
            if (seen.containsKey(payload.notificationId) || seen.size() >= 64) return;
            final NotificationManager manager =
                    appContext.getSystemService(NotificationManager.class);
            if (manager == null) return;
            // Secret visibility hides the notice on the lock screen, and setTimeoutAfter lets the
            // system remove it after ttl even if the handler timeout never runs.
            final Notification.Builder builder = new Notification.Builder(appContext, GhostInvitePushChannel.ID)
                    .setSmallIcon(R.drawable.ghost_monochrome)
                    .setContentTitle("Rádio Ghost")
                    .setContentText("Um contato enviou um bip. Abra o Rádio para conferir.")
                    .setContentIntent(GhostRadioPushRoute.pending(appContext))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setShowWhen(false)
                    .setLocalOnly(true)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setTimeoutAfter(ttl);
            // Repeats the state check with the same epoch and rechecks expiry just before notify,
            // because building the notification took time.
            if (!state.canShowRadio(payload, epoch) || payload.expiresAt <= System.currentTimeMillis()) {
                return;
            }
            // A failed notify returns before the id is recorded, so the same bip can be tried
            // again.
            try { manager.notify(TAG, ID, builder.build()); }
            catch (RuntimeException ignored) { return; }
            // Expiry is stored on the elapsedRealtime clock, so sweep is unaffected by wall-clock
            // changes.
            seen.put(payload.notificationId, elapsed + ttl);
            // Only one timeout is kept: the previous one is removed and the sequence advanced, so
            // the display lasts until the newest bip's TTL.
            if (timeout != null) HANDLER.removeCallbacks(timeout);
            final long generationId = ++sequence;
            timeout = () -> {
                synchronized (GhostPushState.LOCK) {
                    // A cancel or newer post since scheduling changed sequence, so this stale
                    // callback does nothing.
                    if (generationId != sequence) return;
                    sweep(SystemClock.elapsedRealtime());
                    try {
                        final NotificationManager current =
                                appContext.getSystemService(NotificationManager.class);
                        if (current != null) current.cancel(TAG, ID);
                    } catch (RuntimeException ignored) { }
                    timeout = null;
                    GhostOverlayService.clearSignalIfRunning();
                }
            };
            HANDLER.postDelayed(timeout, ttl);
            GhostOverlayService.signalRadio(ttl);
        }
    }

    public static void cancel(Context base) {
        synchronized (GhostPushState.LOCK) {
            // Advancing sequence also stops a timeout that is already running and waiting for
            // LOCK, which removeCallbacks alone cannot do.
            sequence += 1L;
            if (timeout != null) HANDLER.removeCallbacks(timeout);
            timeout = null;
            // Clearing seen lets a notificationId be shown again after cancel.
            seen.clear();
            try {
                final NotificationManager manager = base.getSystemService(NotificationManager.class);
                if (manager != null) manager.cancel(TAG, ID);
            } catch (RuntimeException ignored) { }
            // Cancels the PendingIntent, so tapping a stale notice no longer launches the radio
            // route.
            try { GhostRadioPushRoute.pending(base).cancel(); }
            catch (RuntimeException ignored) { }
            GhostOverlayService.clearSignalIfRunning();
        }
    }
}
