/*
 * Persists the push opt-in, identifiers and per-category choices in one private SharedPreferences
 * file, and answers whether a given notification may be shown. Every preference read and write
 * holds the static LOCK, which GhostPushSdk and the notice classes also use, so stored state and
 * posted notices change together. The expected order is beginEnable to mint an installation id,
 * permissionResult after the runtime prompt, observeToken when a token arrives, then bind once the
 * server confirms the owner. A stored epoch counter is bumped on each change that should
 * invalidate earlier messages, and the canShow checks require it to equal the caller's value.
 */
package com.milarel.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GhostPushState {
    /**
     * Static, so every instance and the other push classes synchronize on one monitor regardless
     * of which Context created them.
     */
    static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;

    public GhostPushState(Context context) {
        // The application context is kept, so the object can outlive the activity or service that
        // was passed in.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("ghost-native-public-push-v1", Context.MODE_PRIVATE);
    }

    public boolean permission() {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires a notification manager, app-level notifications turned on, and a channel resolved
     * by GhostPublicPushChannels whose importance is not IMPORTANCE_NONE.
     */
    public boolean channel() {
        final NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        final NotificationChannel channel =
                manager == null ? null : GhostPublicPushChannels.resolve(context);
        return manager != null
                && manager.areNotificationsEnabled()
                && channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public boolean inviteEnabled() {
        synchronized (LOCK) {
            // inviteChoice wins when present; otherwise the invites flag written by bind is used,
            // and a fresh install defaults to true.
            return prefs.getBoolean(
                    "inviteChoice", prefs.getBoolean("invites", true));
        }
    }

    public boolean inviteChannel() { return GhostInvitePushChannel.enabled(context); }

    public boolean bound() {
        synchronized (LOCK) {
            // A leftover bound flag does not count once enabled is false.
            return enabled() && prefs.getBoolean("bound", false);
        }
    }

    public boolean registrationChannel() {
        return channel() || (inviteEnabled() && inviteChannel());
    }

    public void invitePreference(boolean enabled) {
        synchronized (LOCK) {
            // commit is used rather than apply, so a failed disk write surfaces as
            // STATE_UNAVAILABLE instead of being lost. Bumping epoch makes payloads checked
            // against the previous value fail canShowInvite and canShowRadio.
            if (!prefs.edit()
                    .putBoolean("inviteChoice", enabled)
                    .putLong("epoch", epoch() + 1L)
                    .commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
            // Notices already posted are withdrawn, so nothing shown under the old choice stays
            // visible.
            GhostInvitePushNotice.cancel(context);
            GhostRadioPushNotice.cancel(context);
        }
    }

    public boolean enabled() {
        synchronized (LOCK) {
            return prefs.getBoolean("enabled", false);
        }
    }

    public long epoch() {
        synchronized (LOCK) {
            return prefs.getLong("epoch", 0L);
        }
    }

    public String installationId() {
        synchronized (LOCK) {
            return prefs.getString("installation", "");
        }
    }

    public String ownerHash() {
        synchronized (LOCK) {
            return prefs.getString("ownerHash", "");
        }
    }

    public JSONObject status() throws JSONException {
        synchronized (LOCK) {
            final boolean enabled = enabled();
            final boolean granted = permission();
            final boolean asked = prefs.getBoolean("asked", false);
            // Permission is reported as granted, as denied if the prompt was answered before, or
            // as default if the app never asked. tokenReady and bound are forced false while
            // disabled, and tokenReady only says that a token hash is stored.
            final JSONObject output = new JSONObject()
                    .put("version", 1)
                    .put("supported", GhostPushSdk.configured(context))
                    .put("permission", granted ? "granted" : (asked ? "denied" : "default"))
                    .put("channelEnabled", channel())
                    .put("enabled", enabled)
                    .put("tokenReady", enabled && !prefs.getString("tokenHash", "").isEmpty())
                    .put("bound", enabled && prefs.getBoolean("bound", false))
                    .put("inviteNotificationsVersion", 2)
                    .put("inviteEnabled", inviteEnabled())
                    .put("inviteChannelEnabled", inviteChannel());
            final String installation = installationId();
            final String owner = ownerHash();
            // Identifiers are exposed only while enabled; an empty stored string is treated as
            // absent.
            if (enabled && !installation.isEmpty()) output.put("installationId", installation);
            if (enabled && !owner.isEmpty()) output.put("ownerHash", owner);
            return output;
        }
    }

    public void beginEnable() {
        synchronized (LOCK) {
            final String current = installationId();
            // An existing installation id is reused, so re-enabling keeps the same identity; a
            // random UUID is created only when none is stored.
            final String installation =
                    current.isEmpty() ? UUID.randomUUID().toString() : current;
            // Writing inviteEnabled() into inviteChoice pins the current effective value, so later
            // writes to invites by bind no longer change it.
            if (!prefs.edit()
                    .putBoolean("enabled", true)
                    .putBoolean("inviteChoice", inviteEnabled())
                    .putString("installation", installation)
                    .commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
        }
    }

    public void permissionResult(boolean granted) {
        synchronized (LOCK) {
            if (!prefs.edit().putBoolean("asked", true).commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
        }
        // Runs after the lock is released; clearLocal takes LOCK itself. A denial wipes the
        // enabled state and identifiers.
        if (!granted) clearLocal();
    }

    public void observeToken(String token) {
        // The token format is checked before the lock is taken, so malformed input throws even
        // while push is disabled.
        if (!GhostPushPayload.token(token)) {
            throw new IllegalArgumentException("TOKEN_INVALID");
        }
        synchronized (LOCK) {
            if (!enabled()) return;
            final String hash = digest(token);
            // Only a SHA-256 hash of the token is kept. An unchanged token returns here, so a
            // refresh that yields the same value keeps the binding and epoch.
            if (hash.equals(prefs.getString("tokenHash", ""))) return;
            // A different token clears bound and bumps epoch, so the server must bind again before
            // any canShow check passes.
            if (!prefs.edit()
                    .putString("tokenHash", hash)
                    .putBoolean("bound", false)
                    .putLong("epoch", epoch() + 1L)
                    .commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
            GhostInvitePushNotice.cancel(context);
            GhostRadioPushNotice.cancel(context);
        }
    }

    public void bind(
            String installationId,
            String ownerHash,
            boolean invitesEnabled,
            boolean activityEnabled,
            boolean promotionalEnabled) {
        synchronized (LOCK) {
            // Binding needs an installation id equal to the stored one, push enabled with
            // permission and a usable channel, and a recorded token hash.
            if (!GhostPushPayload.uuid(installationId)
                    || !GhostPushPayload.ownerHash(ownerHash)
                    || !installationId.equals(installationId())
                    || !enabled()
                    || !permission()
                    || !registrationChannel()
                    || prefs.getString("tokenHash", "").isEmpty()) {
                throw new IllegalArgumentException("BINDING_INVALID");
            }
            // The server's invite flag must match the local effective choice, so a bind that raced
            // a local preference change is refused.
            if (invitesEnabled != inviteEnabled()) {
                throw new IllegalArgumentException("BINDING_MISMATCH");
            }
            final String previous = ownerHash();
            // Once an owner is stored, only the same owner hash can rebind; with nothing stored,
            // the first valid hash is accepted.
            if (!previous.isEmpty() && !previous.equals(ownerHash)) {
                throw new IllegalArgumentException("BINDING_MISMATCH");
            }
            if (!prefs.edit()
                    .putString("ownerHash", ownerHash)
                    .putBoolean("bound", true)
                    .putBoolean("invites", invitesEnabled)
                    .putBoolean("inviteChoice", inviteEnabled())
                    .putBoolean("activity", activityEnabled)
                    .putBoolean("promotional", promotionalEnabled)
                    .putLong("epoch", epoch() + 1L)
                    .commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
        }
    }

    public boolean canShow(GhostPushPayload payload, long authoritativeEpoch) {
        synchronized (LOCK) {
            // Promotional payloads also need the promotional flag set by bind and the public
            // channel. The epoch must match exactly, and expiry is judged by wall-clock time.
            return payload != null
                    && enabled()
                    && prefs.getBoolean("bound", false)
                    && prefs.getBoolean("promotional", false)
                    && permission()
                    && channel()
                    && payload.installationId.equals(installationId())
                    && epoch() == authoritativeEpoch
                    && payload.expiresAt > System.currentTimeMillis();
        }
    }

    public boolean canPlayInvite(String installationId, String ownerHash) {
        synchronized (LOCK) {
            // Takes no payload or epoch; instead, both identifiers must equal the stored ones.
            return GhostPushPayload.uuid(installationId)
                    && GhostPushPayload.ownerHash(ownerHash)
                    && enabled()
                    && bound()
                    && inviteEnabled()
                    && prefs.getBoolean("invites", false)
                    && permission()
                    && inviteChannel()
                    && installationId.equals(installationId())
                    && ownerHash.equals(ownerHash());
        }
    }

    public boolean canShowInvite(
            GhostInvitePushPayload payload, long authoritativeEpoch) {
        synchronized (LOCK) {
            // Passes payload.audible to GhostInvitePushChannel.enabled, so the channel check can
            // depend on the payload's audible flag.
            return payload != null
                    && enabled()
                    && bound()
                    && inviteEnabled()
                    && prefs.getBoolean("invites", false)
                    && permission()
                    && GhostInvitePushChannel.enabled(context, payload.audible)
                    && payload.installationId.equals(installationId())
                    && epoch() == authoritativeEpoch
                    && payload.expiresAt > System.currentTimeMillis();
        }
    }

    public boolean canShowRadio(
            GhostRadioPushPayload payload, long authoritativeEpoch) {
        synchronized (LOCK) {
            // Radio bips pass the same invite gates as invites but use the one-argument channel
            // check.
            return payload != null
                    && enabled()
                    && bound()
                    && inviteEnabled()
                    && prefs.getBoolean("invites", false)
                    && permission()
                    && GhostInvitePushChannel.enabled(context)
                    && payload.installationId.equals(installationId())
                    && epoch() == authoritativeEpoch
                    && payload.expiresAt > System.currentTimeMillis();
        }
    }

    public void clearLocal() {
        synchronized (LOCK) {
            // Resets to disabled defaults in one commit: identifiers and the token hash are
            // removed, invites and activity return to true, promotional to false, and the
            // effective invite choice is kept. Epoch is bumped so pending payloads fail.
            if (!prefs.edit()
                    .putBoolean("enabled", false)
                    .putBoolean("bound", false)
                    .putBoolean("promotional", false)
                    .putBoolean("inviteChoice", inviteEnabled())
                    .putBoolean("invites", true)
                    .putBoolean("activity", true)
                    .putLong("epoch", epoch() + 1L)
                    .remove("installation")
                    .remove("ownerHash")
                    .remove("tokenHash")
                    .commit()) {
                throw new IllegalStateException("STATE_UNAVAILABLE");
            }
            GhostInvitePushNotice.cancel(context);
            GhostRadioPushNotice.cancel(context);
        }
    }

    private static String digest(String token) {
        try {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
            // characters; for example, byte -1 becomes ff.
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            final StringBuilder output = new StringBuilder(64);
            for (byte value : bytes) {
                output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return output.toString();
        } catch (Exception ignored) {
            throw new IllegalStateException("STATE_UNAVAILABLE");
        }
    }
}
