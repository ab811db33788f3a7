/*
 * Turns a push data map into an invite payload, or returns null on any deviation. Version "1" must
 * carry exactly five keys and is always audible. Version "2" adds a sound key that must be
 * "silent" or "beep". Both ids must match the lowercase UUID pattern. expiresAt must be a positive
 * decimal in the interval (now, now + 5 minutes].
 */
package com.milarel.android;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class GhostInvitePushPayload {
    public static final long MAX_TTL_MILLIS = 5 * 60_000L;
    /**
     * 2^53 − 1, the largest integer a double represents exactly.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    private static final Pattern UUID = Pattern.compile(
        "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    /**
     * At most 16 digits with no leading zero, so zero and signs are excluded and parseLong cannot
     * overflow.
     */
    private static final Pattern DECIMAL = Pattern.compile("[1-9][0-9]{0,15}");
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
        "version", "type", "notificationId", "installationId", "expiresAt"));
    private static final Set<String> SOUND_FIELDS = new HashSet<>(Arrays.asList(
        "version", "type", "notificationId", "installationId", "expiresAt", "sound"));

    public final String notificationId;
    public final String installationId;
    public final long expiresAt;
    public final boolean audible;

    private GhostInvitePushPayload(String notificationId, String installationId,
            long expiresAt, boolean audible) {
        this.notificationId = notificationId;
        this.installationId = installationId;
        this.expiresAt = expiresAt;
        this.audible = audible;
    }

    public static GhostInvitePushPayload parse(Map<String, String> data, long now) {
        try {
            if (now < 0 || data == null) return null;
            if (!"GHOST_INVITE".equals(data.get("type"))) return null;
            boolean version2 = "2".equals(data.get("version"));
            // The key set must equal the expected set exactly, so an extra or missing key rejects;
            // without version "2", version must be exactly "1".
            if (!(version2 ? SOUND_FIELDS : FIELDS).equals(data.keySet())
                || (!version2 && !"1".equals(data.get("version")))) return null;
            if (version2 && !"silent".equals(data.get("sound"))
                && !"beep".equals(data.get("sound"))) return null;
            Object rawNotificationId = data.get("notificationId");
            Object rawInstallationId = data.get("installationId");
            Object rawExpiresAt = data.get("expiresAt");
            // Guards against non-String values reaching the casts through unchecked map use.
            if (!(rawNotificationId instanceof String)
                || !(rawInstallationId instanceof String)
                || !(rawExpiresAt instanceof String)) return null;
            String notificationId = (String) rawNotificationId;
            String installationId = (String) rawInstallationId;
            String rawExpires = (String) rawExpiresAt;
            if (!UUID.matcher(notificationId).matches()
                || !UUID.matcher(installationId).matches()
                || !DECIMAL.matcher(rawExpires).matches()) return null;
            long expiresAt = Long.parseLong(rawExpires);
            // With now 1000, expiresAt 301000 passes (difference 300000), while 301001 and 1000
            // fail.
            if (expiresAt > MAX_SAFE_INTEGER
                || expiresAt <= now || expiresAt - now > MAX_TTL_MILLIS) return null;
            return new GhostInvitePushPayload(
                notificationId, installationId, expiresAt,
                !version2 || "beep".equals(data.get("sound")));
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
