/*
 * Holds this device's ticket for a limited window and records the single peer ticket matched
 * against it. Each reading method first calls expire, so a read past the deadline clears the
 * session and reports EXPIRED. All state changes run under the instance lock.
 */
package com.milarel.android;

public final class GhostNfcSession {
    private String ticket;
    private String peer;
    private String mode;
    private long deadline;
    private String state = "IDLE";

    public synchronized void start(String nextTicket, String nextMode, long windowMs, long now) {
        if (!GhostNfcProtocol.ticket(nextTicket) || !"read".equals(nextMode) && !"share".equals(nextMode) ||
                windowMs < 1 || windowMs > GhostNfcProtocol.MAX_WINDOW_MS) {
            throw new IllegalArgumentException("INVALID_REQUEST");
        }
        expire(now);
        // Restarting with the same ticket only switches mode and keeps the deadline; once a peer
        // is matched it throws NFC_BUSY instead.
        if (nextTicket.equals(ticket)) {
            if (peer != null) throw new IllegalArgumentException("NFC_BUSY");
            mode = nextMode;
            return;
        }
        ticket = nextTicket;
        peer = null;
        mode = nextMode;
        state = "WAITING";
        deadline = now + windowMs;
    }

    private void expire(long now) {
        // The deadline is inclusive: with now 1000 and a window of 500, a read at 1500 already
        // expires.
        if (ticket != null && now >= deadline) {
            clear();
            state = "EXPIRED";
        }
    }

    public synchronized boolean active(long now) {
        expire(now);
        return ticket != null;
    }

    public boolean match(String value, long now) {
        synchronized (this) {
            // Rejects the device's own ticket and, once a peer is set, any other ticket; the same
            // peer sent again still matches.
            if (!active(now) || !GhostNfcProtocol.ticket(value) || value.equals(ticket)
                    || peer != null && !peer.equals(value)) return false;
            peer = value;
            state = "MATCHED";
            return true;
        }
    }

    public synchronized String own(long now) {
        expire(now);
        return ticket;
    }

    public synchronized String peer(long now) {
        expire(now);
        return peer;
    }

    public synchronized String mode(long now) {
        expire(now);
        return mode;
    }

    public synchronized String state(long now) {
        expire(now);
        return state;
    }

    public synchronized long remaining(long now) {
        expire(now);
        // Zero when idle or expired, and never negative.
        return ticket == null ? 0 : Math.max(0, deadline - now);
    }

    public synchronized void clear() {
        ticket = null;
        peer = null;
        mode = null;
        deadline = 0;
        state = "IDLE";
    }
}
