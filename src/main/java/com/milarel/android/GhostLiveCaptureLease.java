/*
 * Tracks one capture lease as a small state machine. prepare records consent for an epoch and
 * generation for 30 s. begin spends that consent to open a lease with a hard deadline and a 5 s
 * heartbeat deadline. renew moves the heartbeat but can only shorten the hard deadline. beginStop
 * marks the lease stopping, and acknowledge from the same owner resets it.
 */
package com.milarel.android;

public final class GhostLiveCaptureLease {
    public static final long CONSENT_MS = 30_000, HEARTBEAT_MS = 5_000,
        MAX_CALL_MS = 15L * 60_000L, CLEANUP_MS = 250;

    /**
     * -1 marks no consent or no owner.
     */
    private int preparedEpoch = -1, preparedGeneration = -1,
            ownerEpoch = -1, ownerGeneration = -1;
    private long preparedUntil, hardDeadline, heartbeatDeadline;
    private String leaseId;
    private boolean stopping;

    public static boolean uuid(String value) {
        return value != null && value.matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    public static boolean callId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{16,128}");
    }

    /**
     * Throws INVALID_REQUEST for a negative base, non-positive delta or overflow, so a negative
     * now makes prepare and begin fail.
     */
    private static long add(long base, long delta) {
        if (base < 0 || delta <= 0 || base > Long.MAX_VALUE - delta)
            throw new IllegalArgumentException("INVALID_REQUEST");
        return base + delta;
    }

    public void prepare(int epoch, int generation, long now) {
        // Refused while a lease exists; a new prepare replaces any earlier consent.
        if (epoch < 0 || generation < 1 || hasCapture())
            throw new IllegalArgumentException("NOT_READY");
        clearPrepared();
        preparedEpoch = epoch; preparedGeneration = generation;
        preparedUntil = add(now, CONSENT_MS);
    }

    public void clearPrepared() {
        preparedEpoch = preparedGeneration = -1; preparedUntil = 0;
    }

    public boolean prepared(int epoch, int generation, long now) {
        // Consent is valid for now in [prepare time, prepare time + 30000).
        return now >= 0 && now < preparedUntil
            && preparedEpoch == epoch && preparedGeneration == generation
            && !hasCapture();
    }

    public String begin(int epoch, int generation, String callId,
            long callEpoch, long durationMs, long now, String id) {
        if (!prepared(epoch, generation, now))
            throw new IllegalArgumentException("CONSENT_REQUIRED");
        // callEpoch is capped at 2^53 − 1.
        if (!callId(callId) || callEpoch < 0 || callEpoch > 9_007_199_254_740_991L
            || durationMs <= 0 || durationMs > MAX_CALL_MS || !uuid(id))
            throw new IllegalArgumentException("INVALID_REQUEST");
        // Example: at now=1000 with durationMs=60000, hard becomes 61000 and heartbeat becomes
        // 6000.
        hardDeadline = add(now, Math.min(durationMs, MAX_CALL_MS));
        heartbeatDeadline = Math.min(hardDeadline, add(now, HEARTBEAT_MS));
        ownerEpoch = epoch; ownerGeneration = generation;
        // Clearing consent means one prepare allows at most one begin.
        leaseId = id; stopping = false; clearPrepared();
        return leaseId;
    }

    public boolean owns(String id, int epoch, int generation) {
        return leaseId != null && leaseId.equals(id)
            && ownerEpoch == epoch && ownerGeneration == generation;
    }

    public boolean live(int epoch, int generation, long now) {
        // False once stopping is set or either deadline is reached.
        return !stopping && leaseId != null
            && ownerEpoch == epoch && ownerGeneration == generation
            && now >= 0 && now < hardDeadline && now < heartbeatDeadline;
    }

    public long remaining(int epoch, int generation, long now) {
        return live(epoch, generation, now)
            ? Math.min(hardDeadline, heartbeatDeadline) - now : 0;
    }

    public long renew(String id, int epoch, int generation,
            long durationMs, long now) {
        if (!owns(id, epoch, generation) || !live(epoch, generation, now))
            throw new IllegalArgumentException("CANCELLED");
        if (durationMs <= 0 || durationMs > MAX_CALL_MS)
            throw new IllegalArgumentException("INVALID_REQUEST");
        long next = add(now, Math.min(durationMs, MAX_CALL_MS));
        // The hard deadline only shrinks. A lease begun at 1000 for 60000 has hard 61000. Renewed
        // at 50000 for 60000, next is 110000, so hard stays 61000, heartbeat becomes 55000, and
        // 5000 is returned.
        hardDeadline = Math.min(hardDeadline, next);
        heartbeatDeadline = Math.min(hardDeadline, add(now, HEARTBEAT_MS));
        return remaining(epoch, generation, now);
    }

    public String expiryReason(int epoch, int generation,
            long now, boolean permitted) {
        // Checked in order: owner mismatch first, then loss of permission, then the hard deadline,
        // then the heartbeat.
        if (leaseId == null || stopping) return null;
        if (ownerEpoch != epoch || ownerGeneration != generation)
            return "document_changed";
        if (!permitted) return "permission_revoked";
        if (now < 0 || now >= hardDeadline) return "deadline";
        if (now >= heartbeatDeadline) return "heartbeat_expired";
        return null;
    }

    /**
     * Clears consent even with no lease. It returns the id the owner must pass to acknowledge;
     * until then the lease stays held but not live.
     */
    public String beginStop() {
        clearPrepared();
        if (leaseId == null) return null;
        stopping = true;
        return leaseId;
    }

    public boolean acknowledge(String id, int epoch, int generation) {
        // Only succeeds after beginStop, and only for the matching id, epoch and generation.
        if (!stopping || !owns(id, epoch, generation)) return false;
        reset();
        return true;
    }

    public boolean hasCapture() { return leaseId != null; }
    public boolean stopping() { return stopping; }
    public String id() { return leaseId; }
    public int ownerEpoch() { return ownerEpoch; }
    public int ownerGeneration() { return ownerGeneration; }

    public void reset() {
        clearPrepared(); leaseId = null; ownerEpoch = ownerGeneration = -1;
        hardDeadline = heartbeatDeadline = 0; stopping = false;
    }
}
