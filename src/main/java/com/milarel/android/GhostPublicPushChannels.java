/*
 * Manages the notification channels for public campaign pushes: a legacy channel under
 * GhostPushPayload.CHANNEL and a current one with a bundled tone. resolve() looks up both
 * channels, derives blocked, quiet and pristine flags here, and lets GhostPublicPushChannelPolicy
 * pick which channel to use. ensure() creates the current channel only when push is enabled and
 * permitted, notifications are on, the current channel is absent, and any legacy channel is still
 * pristine, meaning unchanged from its baseline settings. Both methods swallow RuntimeException,
 * returning null or doing nothing.
 */
package com.milarel.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Objects;

final class GhostPublicPushChannels {
    static final String CURRENT = "ghost_promotions_v2";
    private static final String NAME = "Promoções e novidades";
    private static final String DESCRIPTION = "Campanhas públicas autorizadas por você. Mensagens das salas não aparecem neste canal.";
    static final String TONE_NAME = "ghost_notification_tone";

    static boolean publicChannel(String id) {
        return GhostPushPayload.CHANNEL.equals(id) || CURRENT.equals(id);
    }

    static Uri tone() {
        // Built from the fixed package name rather than context.getPackageName().
        return Uri.parse("android.resource://com.milarel.android/raw/" + TONE_NAME);
    }

    /**
     * The settings the legacy channel had when created. It is used only as the reference that
     * pristine() compares against.
     */
    private static NotificationChannel baseline() {
        NotificationChannel channel = new NotificationChannel(
                GhostPushPayload.CHANNEL, NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        return channel;
    }

    static boolean pristine(NotificationChannel channel) {
        // A null channel is not pristine. A user-set sound or importance, an importance other than
        // default, a sound other than the system default notification URI, or DND bypass all mark
        // the channel as customized.
        if (channel == null || channel.hasUserSetSound() || channel.hasUserSetImportance()
                || channel.getImportance() != NotificationManager.IMPORTANCE_DEFAULT
                || !Settings.System.DEFAULT_NOTIFICATION_URI.equals(channel.getSound()) || channel.canBypassDnd()) return false;
        // The remaining attributes are compared against a freshly built baseline, so platform
        // defaults are matched without hard-coding them. Any conversation, demotion or
        // parent-channel setting also disqualifies the channel.
        NotificationChannel expected = baseline();
        if (!Objects.equals(channel.getGroup(), expected.getGroup())
                || channel.shouldVibrate() != expected.shouldVibrate()
                || !Arrays.equals(channel.getVibrationPattern(), expected.getVibrationPattern())
                || channel.shouldShowLights() != expected.shouldShowLights()
                || channel.getLightColor() != expected.getLightColor()
                || channel.canShowBadge() != expected.canShowBadge()
                || channel.getLockscreenVisibility() != expected.getLockscreenVisibility()
                || !Objects.equals(channel.getAudioAttributes(), expected.getAudioAttributes())
                || channel.canBubble() != expected.canBubble() || channel.isConversation()
                || channel.isImportantConversation() || channel.isDemoted() || channel.getConversationId() != null
                || channel.getParentChannelId() != null) return false;
        // getVibrationEffect exists only from API 35 (VANILLA_ICE_CREAM), so older devices skip
        // this check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || channel.getVibrationEffect() == null;
    }

    private static boolean blocked(NotificationChannel channel) {
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    private static boolean quiet(NotificationChannel channel) {
        // Importance below default (for example LOW) or no sound counts as quiet. A blocked
        // channel also satisfies this, but the policy tests blocked first.
        return channel != null && (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                || channel.getSound() == null);
    }

    private static NotificationChannel select(NotificationManager manager) {
        NotificationChannel legacy = manager.getNotificationChannel(GhostPushPayload.CHANNEL);
        NotificationChannel current = manager.getNotificationChannel(CURRENT);
        // Example: if both channels exist, neither is blocked or quiet, and legacy is pristine,
        // every legacy rule fails and CURRENT is returned. If neither channel exists, the result
        // is null.
        switch (GhostPublicPushChannelPolicy.select(
                legacy != null, blocked(legacy), quiet(legacy), pristine(legacy),
                current != null, blocked(current), quiet(current))) {
            case GhostPublicPushChannelPolicy.LEGACY: return legacy;
            case GhostPublicPushChannelPolicy.CURRENT: return current;
            default: return null;
        }
    }

    static NotificationChannel resolve(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            return manager == null ? null : select(manager);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static void ensure(Context context) {
        // Holding GhostPushState.LOCK serializes this check-then-create sequence with other code
        // that holds the same lock.
        synchronized (GhostPushState.LOCK) {
            try {
                GhostPushState state = new GhostPushState(context);
                if (!state.enabled() || !state.permission()) return;
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                if (manager == null) return;
                NotificationChannel legacy = manager.getNotificationChannel(GhostPushPayload.CHANNEL);
                NotificationChannel current = manager.getNotificationChannel(CURRENT);
                // Example: if a legacy channel exists but the user has customized it, no current
                // channel is created and the user's legacy settings stay in effect.
                if (!GhostPublicPushChannelPolicy.mayCreate(
                        manager.areNotificationsEnabled(), current != null, legacy != null, pristine(legacy))) return;
                // getIdentifier returns 0 when the raw tone is missing. Creation is skipped then,
                // because an app cannot change a channel's sound after the channel is created.
                if (context.getResources().getIdentifier(TONE_NAME, "raw", GhostPushPayload.PACKAGE) == 0) return;
                NotificationChannel channel = new NotificationChannel(
                        CURRENT, NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(DESCRIPTION);
                channel.setShowBadge(false);
                channel.setSound(tone(), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // Creating a channel whose id already exists would not apply this sound, which is
                // why mayCreate requires current to be absent.
                manager.createNotificationChannel(channel);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
