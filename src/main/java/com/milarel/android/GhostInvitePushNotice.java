/*
 * Posts one invite notice under a fixed tag and ID, and remembers each shown notificationId in a
 * bounded static map keyed to its boot-clock deadline, so repeats are dropped until that deadline
 * passes. A successful post arms two main-thread timers. One dismisses the notification after the
 * remaining lifetime. The other clears the overlay signal once every remembered entry has expired.
 * Every change to the map and timers runs under GhostPushState.LOCK, and generation counters turn
 * stale runnables into no-ops. cancel clears all of this state at once.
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

public final class GhostInvitePushNotice {
    private GhostInvitePushNotice() {
    }

    public static final String TAG = "ghost-invite";
    public static final int ID = 7136;
    /**
     * Once 64 live entries are held, further invites are dropped until a sweep removes expired
     * ones.
     */
    private static final int MAX_SEEN = 64;
    /**
     * notificationId mapped to its deadline on the elapsedRealtime clock, so wall-clock changes do
     * not move it.
     */
    private static final Map<String, Long> seen = new LinkedHashMap<>();
    /**
     * Both timers run on the main thread and take the lock again before touching shared state.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable timeout;
    /**
     * Incremented on each scheduled dismissal and on cancel; a runnable holding an older value
     * returns without acting, so a callback already dequeued cannot remove a newer notice.
     */
    private static long generation;
    private static Runnable badgeTimeout;
    private static long badgeGeneration;

    /**
     * Removes every entry whose deadline is at or before now; callers hold the lock.
     */
    private static void sweep(long now) {
        Iterator<Map.Entry<String, Long>> iterator = seen.entrySet().iterator();
        while (iterator.hasNext())
            if (iterator.next().getValue() <= now)
                iterator.remove();
    }

    /**
     * Arms one timer for the earliest deadline in seen. With deadlines 5000 and 9000 at now 4000,
     * it waits 1000 ms. The delay is at least 1 ms so a past deadline still fires, and each firing
     * re-arms for the next deadline.
     */
    private static void scheduleBadgeExpiry() {
        if (badgeTimeout != null)
            handler.removeCallbacks(badgeTimeout);
        badgeTimeout = null;
        // Bumped even when seen is empty, so an already queued older runnable does nothing.
        long ownGeneration = ++badgeGeneration;
        if (seen.isEmpty())
            return;
        long earliest = Long.MAX_VALUE;
        for (long value : seen.values())
            earliest = Math.min(earliest, value);
        badgeTimeout = () -> {
            synchronized (GhostPushState.LOCK) {
                if (ownGeneration != badgeGeneration)
                    return;
                sweep(SystemClock.elapsedRealtime());
                // The signal stays while a live entry remains.
                if (seen.isEmpty())
                    GhostOverlayService.clearSignalIfRunning();
                scheduleBadgeExpiry();
            }
        };
        handler.postDelayed(badgeTimeout, Math.max(1L, earliest - SystemClock.elapsedRealtime()));
    }

    public static void post(Context context, GhostInvitePushPayload payload) {
        if (payload == null)
            return;
        Context appContext = context.getApplicationContext();
        synchronized (GhostPushState.LOCK) {
        GhostPushState state = new GhostPushState(appContext);
        long activeEpoch = state.epoch();
        long walltime = System.currentTimeMillis();
        long boottime = SystemClock.elapsedRealtime();
        // expiresAt is wall-clock millis; at wall 1_000_000_000 an expiresAt of 1_000_300_000
        // gives 300000, which equals the cap and is accepted.
        long remaining = payload.expiresAt - walltime;
        if (remaining <= 0 || remaining > GhostInvitePushPayload.MAX_TTL_MILLIS || !state.canShowInvite(payload, activeEpoch))
            return;
        // Sweeping first lets an expired id be shown again and keeps expired entries out of the
        // MAX_SEEN count.
        sweep(boottime);
        if (seen.containsKey(payload.notificationId) || seen.size() >= MAX_SEEN)
            return;
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null)
            return;

        // Sound needs both the payload request and systemAudible at this boot time; otherwise the
        // silent channel is used.
        boolean audible = payload.audible
            && GhostForegroundInviteBeep.systemAudible(boottime);
        String channelId = audible ? GhostInvitePushChannel.ID : GhostInvitePushChannel.SILENT_ID;
        Notification.Builder builder = new Notification.Builder(appContext, channelId)
            .setSmallIcon(R.drawable.ghost_monochrome)
            .setContentTitle("Ghost Chat")
            .setContentText("Novo aviso de convite. Abra Convites para conferir.")
            .setContentIntent(GhostInvitePushRoute.pending(appContext))
            .setAutoCancel(true).setOnlyAlertOnce(false).setShowWhen(false)
            .setLocalOnly(true).setVisibility(Notification.VISIBILITY_SECRET)
            .setCategory(Notification.CATEGORY_MESSAGE).setTimeoutAfter(remaining);
        // The silent path also blanks sound, vibration and defaults, and its group alerts only
        // through a summary.
        if (!audible)
            builder.setSound(null).setVibrate(new long[0]).setDefaults(0)
                .setGroup("ghost-invites-silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        Notification notification = builder.build();
        // Checked again just before notify, so a state change or expiry while building suppresses
        // the notice.
        if (!state.canShowInvite(payload, activeEpoch) || payload.expiresAt <= System.currentTimeMillis())
            return;
        try {
            // Reusing one tag and ID makes a newer invite replace the shown one rather than add
            // another.
            manager.notify(TAG, ID, notification);
        } catch (RuntimeException exception) {
            return;
        }
        // Recorded only after notify succeeds, so a failed post does not block a retry of the same
        // id.
        seen.put(payload.notificationId, boottime + remaining);
        scheduleBadgeExpiry();
        // Only the newest notice keeps a dismissal timer; the earlier one is removed and its
        // generation invalidated.
        if (timeout != null)
            handler.removeCallbacks(timeout);
        long ownGeneration = ++generation;
        timeout = () -> {
            synchronized (GhostPushState.LOCK) {
                if (ownGeneration != generation)
                    return;
                sweep(SystemClock.elapsedRealtime());
                try {
                    NotificationManager current = appContext.getSystemService(NotificationManager.class);
                    if (current != null)
                        current.cancel(TAG, ID);
                } catch (RuntimeException ignored) {
                }
                timeout = null;
                GhostOverlayService.clearSignalIfRunning();
            }
        };
        handler.postDelayed(timeout, remaining);
        GhostOverlayService.signal();
        }
    }

    /**
     * Clears the dedup map, so ids already shown can post again. It invalidates both timers,
     * removes the notification and its pending intent, and clears the signal. Service failures are
     * swallowed so the later steps still run.
     */
    public static void cancel(Context context) {
        synchronized (GhostPushState.LOCK) {
        generation++;
        if (timeout != null)
            handler.removeCallbacks(timeout);
        timeout = null;
        seen.clear();
        badgeGeneration++;
        if (badgeTimeout != null)
            handler.removeCallbacks(badgeTimeout);
        badgeTimeout = null;
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null)
                manager.cancel(TAG, ID);
        } catch (RuntimeException ignored) {
        }
        try {
            GhostInvitePushRoute.pending(context).cancel();
        } catch (RuntimeException ignored) {
        }
        GhostOverlayService.clearSignalIfRunning();
        }
    }
}
