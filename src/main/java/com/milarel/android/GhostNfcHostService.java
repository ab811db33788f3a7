/*
 * Answers card-emulation APDUs from a reader, using a session and guard that bind stores in static
 * fields and clear removes. Each command copies session, guard and revision under the class lock.
 * A SELECT records the revision, and a later ticket request is answered only while that revision
 * is current and the session is active in share mode.
 */
package com.milarel.android;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.SystemClock;

public final class GhostNfcHostService extends HostApduService {
    interface Guard { boolean active(); }
    private static GhostNfcSession session;
    private static Guard guard;
    /**
     * Bumped on every bind and every clear that takes effect, so a SELECT made before a rebind no
     * longer authorizes ticket requests.
     */
    private static int revision;

    static synchronized void bind(GhostNfcSession current, Guard active) {
        session = current;
        guard = active;
        revision++;
    }

    static synchronized void clear(GhostNfcSession current) {
        // Only the session still bound can clear, so a clear from an older session leaves a newer
        // binding in place.
        if (session == current) {
            session = null;
            guard = null;
            revision++;
        }
    }

    private int selectedRevision = -1;

    @Override public byte[] processCommandApdu(byte[] command, Bundle extras) {
        final GhostNfcSession current;
        final Guard active;
        final int currentRevision;
        synchronized (GhostNfcHostService.class) {
            current = session;
            active = guard;
            currentRevision = revision;
        }
        final long now = SystemClock.elapsedRealtime();
        if (current == null || active == null || !active.active() || !current.active(now) ||
                !"share".equals(current.mode(now))) {
            selectedRevision = -1;
            // 0x6985: conditions of use not satisfied
            return new byte[]{0x69, (byte) 0x85};
        }
        if (GhostNfcProtocol.isSelect(command)) {
            selectedRevision = currentRevision;
            return GhostNfcProtocol.selected();
        }
        // A ticket request needs a prior SELECT under the same revision; a rebind or deactivation
        // in between forces a new SELECT.
        if (selectedRevision != currentRevision) return new byte[]{0x69, (byte) 0x85};
        final String ticket = GhostNfcProtocol.requestTicket(command);
        // 0x6A80: incorrect data field
        if (ticket == null) return new byte[]{0x6A, (byte) 0x80};
        if (!current.match(ticket, now)) return new byte[]{0x69, (byte) 0x85};
        return GhostNfcProtocol.ticketResponse(current.own(now));
    }

    @Override public void onDeactivated(int reason) {
        selectedRevision = -1;
    }
}
