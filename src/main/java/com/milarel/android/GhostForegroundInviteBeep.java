package com.milarel.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toca o bip privado de convite com o app aberto, respeitando o modo de
 * toque, o volume de notificação, o Não perturbe e o canal de convites.
 */
public final class GhostForegroundInviteBeep {
    private static final GhostInviteBeepPolicy policy =
            new GhostInviteBeepPolicy();
    private final Context context;
    private MediaPlayer player;

    public GhostForegroundInviteBeep(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The played flag is true only for "PLAYED"; any other reason reports not played.
     */
    public static JSONObject response(String reason) throws JSONException {
        return new JSONObject()
                .put("version", 1)
                .put("played", "PLAYED".equals(reason))
                .put("reason", reason);
    }

    /**
     * Reserva do bip do sistema. A política é estática para ser compartilhada
     * entre todas as instâncias.
     */
    public static boolean systemAudible(long elapsedRealtime) {
        return policy.claimSystem(elapsedRealtime);
    }

    private boolean audible() {
        try {
            AudioManager audio =
                    context.getSystemService(AudioManager.class);
            NotificationManager notifications =
                    context.getSystemService(NotificationManager.class);
            NotificationChannel channel =
                    GhostInvitePushChannel.resolve(context);
            if (audio == null || notifications == null || channel == null) return false;
            int interruptions = notifications.getCurrentInterruptionFilter();
            // Every condition must hold: normal ringer, notification volume above zero, no Do Not
            // Disturb filter, a channel of at least default importance and a channel sound.
            return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
                    && interruptions == NotificationManager.INTERRUPTION_FILTER_ALL
                    && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT
                    && channel.getSound() != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean fresh(long expiresAtEpochMillis) {
        long now = System.currentTimeMillis();
        // Só aceita prazos que vencem nos próximos dois segundos.
        return expiresAtEpochMillis > now
                && expiresAtEpochMillis - now <= 2000L;
    }

    public JSONObject play(String installationId, String ownerHash, String eventId,
                           long expiresAtEpochMillis) throws JSONException {
        // Verificação e reserva ficam na mesma seção crítica.
        synchronized (GhostPushState.LOCK) {
            if (!fresh(expiresAtEpochMillis)) {
                return response("UNAVAILABLE");
            }
            GhostPushState state = new GhostPushState(context);
            if (!state.canPlayInvite(installationId, ownerHash)) {
                return response("DISABLED");
            }
            if (!audible()) {
                return response("SILENCED");
            }
            // The claim is spent before playback, so a later failure still consumes this key.
            String decision = policy.claim(eventId, SystemClock.elapsedRealtime());
            if (!"PLAYED".equals(decision)) {
                return response(decision);
            }
            try {
                // Only one player per instance; any earlier sound is cut off first.
                stop();
                android.media.AudioAttributes attributes =
                        new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setAllowedCapturePolicy(
                                        android.media.AudioAttributes.ALLOW_CAPTURE_BY_NONE)
                                .build();
                MediaPlayer playback = MediaPlayer.create(
                        context, R.raw.ghost_invitation_tone, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (playback == null) {
                    return response("UNAVAILABLE");
                }
                this.player = playback;
                playback.setLooping(false);
                playback.setVolume(0.65f, 0.65f);
                playback.setOnCompletionListener(this::release);
                playback.setOnErrorListener((failed, what, extra) -> {
                    // Returning true marks the error handled, so no completion callback follows.
                    release(failed);
                    return true;
                });
                // Re-verifica: o estado pode mudar durante a criação do MediaPlayer.
                if (!fresh(expiresAtEpochMillis)
                        || !state.canPlayInvite(installationId, ownerHash)
                        || !audible()) {
                    // Clears this.player, which was set above, and releases the player.
                    stop();
                    return response("UNAVAILABLE");
                }
                playback.start();
                return response("PLAYED");
            } catch (RuntimeException ignored) {
                stop();
                return response("UNAVAILABLE");
            }
        }
    }

    private void release(MediaPlayer playback) {
        synchronized (GhostPushState.LOCK) {
            // The field is cleared only if it still points to this player, so a newer player
            // started later is kept.
            if (player == playback) player = null;
            try { playback.release(); } catch (RuntimeException ignored) { }
        }
    }

    public void stop() {
        synchronized (GhostPushState.LOCK) {
            MediaPlayer playback = player;
            // Cleared before stopping so a completion callback racing in does not release the same
            // player twice.
            player = null;
            if (playback == null) return;
            try { playback.stop(); } catch (RuntimeException ignored) { }
            try { playback.release(); } catch (RuntimeException ignored) { }
        }
    }
}
