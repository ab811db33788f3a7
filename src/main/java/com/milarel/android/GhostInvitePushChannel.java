/*
 * Manages two high-importance invite notification channels: one plays a bundled tone and one has
 * neither sound nor vibration, and both hide from the lock screen and show no badge. ensure
 * creates whichever is missing. The enabled checks combine the app-wide notification switch with
 * each channel's importance.
 */
package com.milarel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

public final class GhostInvitePushChannel {
    public static final String ID = "ghost_invites_v1";
    public static final String SILENT_ID = "ghost_invites_silent_v1";

    private GhostInvitePushChannel() { }

    /**
     * Returns null when no NotificationManager is available or ensure has not yet created the
     * channel.
     */
    public static NotificationChannel resolve(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager == null ? null : manager.getNotificationChannel(ID);
    }

    /**
     * False when notifications are off for the app, the channel is missing, or its importance was
     * set to NONE.
     */
    public static boolean enabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = resolve(context);
        return manager != null
                && manager.areNotificationsEnabled()
                && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The main channel must always be enabled; without sound the silent channel must be enabled as
     * well.
     */
    public static boolean enabled(Context context, boolean sound) {
        if (!enabled(context)) return false;
        if (sound) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(SILENT_ID);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Existing channels are left untouched, so settings the user changed on them are kept.
     */
    public static void ensure(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (manager.getNotificationChannel(ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    ID,
                    "Convites Ghost Chat",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Avisos de convite sem nomes, links ou conteúdo de conversa.");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // The tone is loaded from a raw resource addressed through the fixed package name in
            // the URI.
            channel.setSound(
                    Uri.parse("android.resource://com.milarel.android/raw/ghost_invitation_tone"),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            manager.createNotificationChannel(channel);
        }
        if (manager.getNotificationChannel(SILENT_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    SILENT_ID,
                    "Convites sem som",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Avisos visuais de convite, sem som nem vibração.");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // A null sound with sound disabled and vibration off makes this channel purely visual.
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }
}
