package com.milarel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the NFC and call bridges. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    static final String OWN = "11111111-1111-4111-8111-111111111111";
    static final String PEER = "22222222-2222-4222-a222-222222222222";
    /**
     * The answer the card gives to a ticket exchange that has no SELECT under the current binding.
     */
    static final byte[] REFUSED = {0x69, (byte) 0x85};

    /**
     * Returns the IllegalArgumentException message, or null when nothing is thrown; any other
     * exception still fails the test.
     */
    private static String error(Runnable action) {
        try { action.run(); return null; } catch (IllegalArgumentException failure) { return failure.getMessage(); }
    }

    @Test
    public void nfcApdusSessionWindowAndCardSelection() {
        byte[] select = GhostNfcProtocol.select();
        assertEquals(15, select.length);
        // Only the full 15-byte SELECT is recognised.
        assertFalse(GhostNfcProtocol.isSelect(Arrays.copyOf(select, 14)));
        // Tickets are accepted in lower case only.
        assertFalse(GhostNfcProtocol.ticket(PEER.toUpperCase()));
        assertEquals("NFC_INVALID", error(() -> GhostNfcProtocol.exchange("ticket")));
        byte[] command = GhostNfcProtocol.exchange(OWN);
        // A valid exchange with byte 4 changed no longer parses. This malformed command is sent to
        // the card again below.
        command[4] = 35;
        assertNull(GhostNfcProtocol.requestTicket(command));
        byte[] response = GhostNfcProtocol.ticketResponse(PEER);
        response[36] = 0x6A;
        assertNull(GhostNfcProtocol.responseTicket(response));

        // Same ticket again changes only the mode and keeps the deadline; a matched session is busy.
        GhostNfcSession session = new GhostNfcSession();
        // A window longer than MAX_WINDOW_MS is refused before any state changes.
        assertEquals("INVALID_REQUEST", error(() -> session.start(OWN, "read", GhostNfcProtocol.MAX_WINDOW_MS + 1, 0)));
        session.start(OWN, "read", 1_000, 0);
        session.start(OWN, "share", 60_000, 500);
        // Restarting with the same ticket keeps the first deadline: started at 0 for 1 000 ms, 500
        // ms remain at time 500 despite the 60 000 asked.
        assertEquals(500, session.remaining(500));
        // Our own ticket never matches. The same peer matches again, and a different peer is
        // refused.
        assertFalse(session.match(OWN, 600));
        assertTrue(session.match(PEER, 600) && session.match(PEER, 700));
        assertFalse(session.match("33333333-3333-4333-b333-333333333333", 700));
        assertEquals("NFC_BUSY", error(() -> session.start(OWN, "read", 1_000, 800)));
        // At the deadline itself the session is EXPIRED and no longer hands out its own ticket.
        assertEquals("EXPIRED", session.state(1_000));
        assertNull(session.own(1_000));

        // The card answers a ticket only after SELECT under the current binding.
        GhostNfcSession shared = new GhostNfcSession();
        // Starting at the current elapsedRealtime keeps the 60 s window open through the card
        // exchange below.
        shared.start(OWN, "share", 60_000, SystemClock.elapsedRealtime());
        GhostNfcHostService card = Robolectric.setupService(GhostNfcHostService.class);
        GhostNfcHostService.bind(shared, () -> true);
        assertArrayEquals(REFUSED, card.processCommandApdu(GhostNfcProtocol.exchange(PEER), null));
        card.processCommandApdu(select, null);
        // After SELECT, the malformed command gets a different error than the missing-SELECT
        // refusal.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x80}, card.processCommandApdu(command, null));
        // Binding again drops the earlier SELECT.
        GhostNfcHostService.bind(shared, () -> true);
        assertArrayEquals(REFUSED, card.processCommandApdu(GhostNfcProtocol.exchange(PEER), null));
        // The binding is static, so it is cleared before other tests run.
        GhostNfcHostService.clear(shared);
    }

    @Test
    public void captureLeaseConsentHeartbeatCapAndStop() {
        GhostLiveCaptureLease lease = new GhostLiveCaptureLease();
        String id = "0b6f3c2a-5d4e-4f1a-8b9c-0123456789ab", call = "call_0123456789abcdef";
        lease.prepare(1, 1, 0);
        // A preparation holds only for the same two numbers and expires before 30 000 ms.
        assertFalse(lease.prepared(2, 1, 0) || lease.prepared(1, 2, 0) || lease.prepared(1, 1, 30_000));
        assertEquals("CONSENT_REQUIRED", error(() -> lease.begin(1, 1, call, 1, 10_000, 30_000, id)));
        lease.prepare(1, 1, 0);
        assertEquals("INVALID_REQUEST", error(() -> lease.begin(1, 1, "short", 1, 10_000, 0, id)));
        lease.begin(1, 1, call, 1, 10_000, 0, id);
        // A preparation is used up by one successful begin.
        assertEquals("CONSENT_REQUIRED", error(() -> lease.begin(1, 1, call, 1, 10_000, 0, id)));

        // A 5 s heartbeat inside a 10 s cap: renewing moves the heartbeat, never the cap.
        assertEquals("heartbeat_expired", lease.expiryReason(1, 1, 5_000, true));
        assertEquals(5_000, lease.renew(id, 1, 1, 60_000, 4_000));
        // Renewing at 8 000 gets only the 2 000 ms left before the cap.
        assertEquals(2_000, lease.renew(id, 1, 1, 60_000, 8_000));
        // A renewal from a different document is cancelled.
        assertEquals("CANCELLED", error(() -> lease.renew(id, 2, 1, 1_000, 8_000)));
        assertEquals("document_changed", lease.expiryReason(1, 2, 9_000, true));
        assertEquals("permission_revoked", lease.expiryReason(1, 1, 9_000, false));
        assertEquals("deadline", lease.expiryReason(1, 1, 10_000, true));

        // Stopping returns the lease id and ends the lease. Capture is still reported until the
        // right id is acknowledged in the same document.
        assertEquals(id, lease.beginStop());
        assertFalse(lease.live(1, 1, 9_000) || lease.acknowledge(PEER, 1, 1) || lease.acknowledge(id, 2, 1));
        assertTrue(lease.hasCapture());
    }

    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Gives each device its own id through the hidden port handle, because AudioDeviceInfo
        // equality compares ids.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", id);
        return device;
    }

    @Test
    public void callAudioKeepsAHeadsetAndPutsThePriorRouteBack() {
        AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager shadow = shadowOf(manager);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3);
        shadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, headset));
        GhostCallAudioRoute route = new GhostCallAudioRoute(RuntimeEnvironment.getApplication());
        // Without a speaker among the communication devices, the speaker cannot be set.
        assertEquals("NOT_READY", error(() -> route.set(true)));

        shadow.setAvailableCommunicationDevices(Arrays.asList(earpiece, device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2), headset));
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        manager.setCommunicationDevice(headset);
        // begin keeps a wired headset that is already the communication device.
        route.begin();
        assertEquals(headset, manager.getCommunicationDevice());
        assertTrue(route.set(true));
        assertFalse(route.set(false));
        // With a headset present, turning the speaker off leaves the headset as the route.
        assertEquals(headset, manager.getCommunicationDevice());
        route.set(true);
        // restore puts back the device and mode that were in place before begin.
        route.restore();
        assertEquals(headset, manager.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getMode());

        // A refused route puts the mode straight back.
        manager.setMode(AudioManager.MODE_NORMAL);
        // While the device change is refused, begin puts the mode straight back to MODE_NORMAL.
        shadow.lockCommunicationDevice(true);
        route.begin();
        shadow.lockCommunicationDevice(false);
        assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    }
}
