/*
 * Tracks one invite handoff as a state machine that GhostInstallContinuation drives from the main
 * thread. Every transition first checks live, which means not terminal and less than 15 s after
 * startedAt on the elapsed-realtime clock. Flags enforce the order: validated and navigated, then
 * requested, then ready, then offered, then cleared. clear makes the state terminal and drops the
 * invite. Static helpers decide whether the automatic probe may run and whether this is a first
 * installation.
 */
package com.milarel.android;

import java.util.Base64;
import java.util.regex.Pattern;

final class GhostInstallContinuationState {
    static final long HANDOFF_MILLIS = 15_000L;
    static final long MAX_INVITE_MILLIS = 5L * 60L * 1_000L;
    /**
     * Both the nonce and the last dot-separated invite segment must also pass canonical32Bytes.
     */
    private static final Pattern INVITE = Pattern.compile(
            "GC2\\.[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"
                    + "\\.[a-f0-9]{48}\\.[A-Za-z0-9_-]{43}");
    private final String nonce;
    private final long startedAt;
    private boolean validated;
    private boolean navigated;
    private boolean requested;
    private boolean ready;
    private boolean offered;
    private boolean terminal;
    private String invite;
    private long expiresAt;
    private long deadline;

    GhostInstallContinuationState(String nonce, long startedAt) {
        if (!canonical32Bytes(nonce)) throw new IllegalArgumentException("Invalid handoff nonce");
        this.nonce = nonce;
        this.startedAt = startedAt;
    }

    /**
     * 43 base64url characters carry 258 bits, and decoding yields 32 bytes. The re-encode
     * comparison rejects strings whose two spare trailing bits are not zero, so each 32-byte value
     * has exactly one accepted string.
     */
    static boolean canonical32Bytes(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) return false;
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            return bytes.length == 32
                    && Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Example: version 7, probed 0, updated at t, now t + 4 min gives true. Probed 7, now t + 6
     * min, or a wall clock earlier than t each give false.
     */
    static boolean automaticProbe(
            long currentVersion,
            long firstInstallMillis,
            long lastUpdateMillis,
            long probedVersion,
            long nowMillis) {
        long updateMillis = Math.max(firstInstallMillis, lastUpdateMillis);
        return currentVersion > 0L
                && currentVersion > probedVersion
                && updateMillis > 0L
                && nowMillis >= updateMillis
                && nowMillis - updateMillis <= 5L * 60L * 1_000L;
    }

    /**
     * Also false if the elapsed clock reads earlier than startedAt.
     */
    boolean live(long nowElapsedMillis) {
        return !terminal && nowElapsedMillis >= startedAt
                && nowElapsedMillis - startedAt < HANDOFF_MILLIS;
    }

    boolean relationship(boolean useAsOrigin, boolean originMatches, boolean approved, long nowElapsedMillis) {
        if (!live(nowElapsedMillis) || !useAsOrigin || !originMatches || !approved) {
            clear();
            return false;
        }
        validated = true;
        return true;
    }

    void navigationFinished(long nowElapsedMillis) {
        if (live(nowElapsedMillis)) navigated = true;
    }

    /**
     * Once the channel is requested, any further navigation change ends the attempt; before that
     * it only forces a new finished navigation.
     */
    void navigationChanged() {
        if (requested) {
            clear();
        } else {
            navigated = false;
        }
    }

    boolean requestChannel(long nowElapsedMillis) {
        if (!live(nowElapsedMillis) || !validated || !navigated || requested) return false;
        requested = true;
        return true;
    }

    boolean channelReady(long nowElapsedMillis) {
        if (!live(nowElapsedMillis) || !requested || ready) return false;
        ready = true;
        return true;
    }

    /**
     * Accepts one offer per attempt, only after the channel is ready. Example: expiry = wall now +
     * 120000 gives remaining 120000 and deadline = elapsed now + 120000; remaining above 300000 is
     * refused.
     */
    boolean accept(
            String offeredNonce,
            String offeredInvite,
            long offeredExpiryMillis,
            long wallNowMillis,
            long elapsedNowMillis) {
        if (!live(elapsedNowMillis)
                || !ready
                || offered
                || !nonce.equals(offeredNonce)
                || offeredInvite == null
                || !INVITE.matcher(offeredInvite).matches()
                || !canonical32Bytes(offeredInvite.substring(offeredInvite.lastIndexOf('.') + 1))
                || offeredExpiryMillis <= wallNowMillis) {
            return false;
        }
        long remaining = offeredExpiryMillis - wallNowMillis;
        if (remaining > MAX_INVITE_MILLIS) return false;
        offered = true;
        invite = offeredInvite;
        expiresAt = offeredExpiryMillis;
        deadline = elapsedNowMillis + remaining;
        return true;
    }

    /**
     * Returns the invite at most once and clears the state on every path, so a second CLEARED or
     * an expired invite gives null; expiry is checked against both the wall and elapsed clocks.
     */
    String cleared(String clearedNonce, long wallNowMillis, long elapsedNowMillis) {
        if (!live(elapsedNowMillis)
                || !offered
                || !nonce.equals(clearedNonce)
                || wallNowMillis >= expiresAt
                || elapsedNowMillis >= deadline) {
            clear();
            return null;
        }
        String accepted = invite;
        clear();
        return accepted;
    }

    long invitationDeadline() { return deadline; }
    String nonce() { return nonce; }

    /**
     * deadline and expiresAt are left unchanged, so invitationDeadline still returns the accepted
     * value after clearing.
     */
    void clear() {
        terminal = true;
        invite = null;
    }

    /**
     * True only when the current positive version has already been recorded as probed, no earlier
     * installation existed and no automatic restore is visible.
     */
    static boolean firstInstallation(
            long currentVersion,
            long probedVersion,
            boolean hadPreviousInstallation,
            boolean automaticRestoreVisible) {
        return currentVersion > 0L
                && currentVersion == probedVersion
                && !hadPreviousInstallation
                && !automaticRestoreVisible;
    }
}
