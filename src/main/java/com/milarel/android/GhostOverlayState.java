/*
 * Tracks whether the floating overlay shortcut is switched on by storing an enabled flag and a
 * keep-visible flag in private shared preferences, and checks them against live platform state:
 * overlay permission, notification permission, app-level notification enablement and this
 * channel's importance. normalize() turns the feature off and stops GhostOverlayService when it is
 * stored as enabled but the overlay permission or channel check fails. status() runs normalize()
 * first, so the JSON report shows the disabled state rather than a stale enabled one. A static
 * flag records whether a notification request was made in this process, which lets status() tell
 * "denied" from "default".
 */
package com.milarel.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public final class GhostOverlayState {
    public static final String CHANNEL = "ghost-floating-shortcut-v1";
    /**
     * Process-wide and not persisted, so it reads false again after the process restarts.
     */
    private static volatile boolean notificationAttempted;

    public static boolean notificationAttempted() { return notificationAttempted; }
    public static void noteNotificationAttempt() { notificationAttempted = true; }
    private final Context context;
    private final SharedPreferences prefs;

    public GhostOverlayState(Context context) {
        this.context = context.getApplicationContext();
        // The channel id also serves as the preferences file name.
        this.prefs = this.context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
    }

    public boolean permission() { return Settings.canDrawOverlays(context); }
    public boolean notifications() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                && manager != null && manager.areNotificationsEnabled();
    }
    public boolean channel() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL);
        // A channel that does not exist yet counts as usable, so the check can pass before the
        // channel is created. Only an explicitly blocked channel (IMPORTANCE_NONE) fails, and the
        // whole check fails whenever notifications() is false.
        return notifications() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }
    public boolean enabled() { return prefs.getBoolean("enabled", false); }
    /**
     * Reads false whenever enabled is false, whatever value is stored.
     */
    public boolean keepVisible() { return enabled() && prefs.getBoolean("keepVisible", false); }
    public void set(boolean enabled, boolean keepVisible) {
        // commit() writes synchronously and returns false on failure, which is raised as
        // IllegalStateException. keepVisible is stored only together with enabled, so set(false,
        // true) stores false and false.
        if (!prefs.edit().putBoolean("enabled", enabled).putBoolean("keepVisible", enabled && keepVisible).commit())
            throw new IllegalStateException("STATE_UNAVAILABLE");
    }
    public void normalize() {
        if (enabled() && (!permission() || !channel())) {
            set(false, false);
            // The flags are cleared before the service is stopped, so anything reading state
            // afterwards already sees the feature as off.
            context.stopService(new Intent(context, GhostOverlayService.class));
        }
    }

    public JSONObject status() throws JSONException {
        normalize();
        // "granted" if notifications are allowed now, otherwise "denied" if a request was noted in
        // this process, otherwise "default".
        String notification = notifications() ? "granted" : notificationAttempted() ? "denied" : "default";
        return new JSONObject()
                .put("version", 1)
                .put("supported", true)
                .put("permission", permission() ? "granted" : "denied")
                .put("notificationPermission", notification)
                .put("channelEnabled", channel())
                .put("enabled", enabled())
                .put("keepVisible", keepVisible())
                .put("running", enabled() && permission() && channel() && GhostOverlayService.running());
    }
}
