/*
 * Parses a radio-bip data message into an immutable value and returns null for anything outside
 * the exact schema. The keys must be exactly the five listed fields, version must be 1 and type
 * GHOST_RADIO_BIP, and both ids must be lowercase version-4 UUIDs. expiresAt must be a positive
 * decimal within a double's exact integer range, lying 1 to 90000 ms after the receive time.
 */
package com.milarel.android;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class GhostRadioPushPayload {
    public static final long MAX_TTL_MILLIS = 90_000L;
    private static final Pattern UUID =
            Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    /**
     * A leading nonzero digit and at most 16 digits keep the value positive, free of leading zeros
     * and within long range.
     */
    private static final Pattern NUMBER = Pattern.compile("[1-9][0-9]{0,15}");
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "version", "type", "notificationId", "installationId", "expiresAt"));

    public final String notificationId;
    public final String installationId;
    public final long expiresAt;

    private GhostRadioPushPayload(
            String notificationId,
            String installationId,
            long expiresAt) {
        this.notificationId = notificationId;
        this.installationId = installationId;
        this.expiresAt = expiresAt;
    }

    public static GhostRadioPushPayload parse(
            Map<String, String> data, long receivedAtMillis) {
        try {
            // Set equality rejects both missing and extra keys.
            if (data == null || receivedAtMillis < 0
                    || !data.keySet().equals(FIELDS)
                    || !"1".equals(data.get("version"))
                    || !"GHOST_RADIO_BIP".equals(data.get("type"))) {
                return null;
            }
            final String notificationId = data.get("notificationId");
            final String installationId = data.get("installationId");
            final String expiresAt = data.get("expiresAt");
            if (notificationId == null || installationId == null
                    || expiresAt == null
                    || !UUID.matcher(notificationId).matches()
                    || !UUID.matcher(installationId).matches()
                    || !NUMBER.matcher(expiresAt).matches()) {
                return null;
            }
            final long expiry = Long.parseLong(expiresAt);
            // (1L << 53) - 1 is the largest integer a double holds exactly. For receivedAtMillis
            // 1000, expiresAt 91000 passes, while 91001 and 1000 are rejected.
            if (expiry > (1L << 53) - 1
                    || expiry <= receivedAtMillis
                    || expiry - receivedAtMillis > MAX_TTL_MILLIS) {
                return null;
            }
            return new GhostRadioPushPayload(notificationId, installationId, expiry);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
