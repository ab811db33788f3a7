package com.milarel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The contact NFC job through MainActivity: the page reads a peer's ticket, then shares its own. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcBridgeTest.PeerCard.class)
public class NfcBridgeTest {
    static final String OWN = "11111111-1111-4111-8111-111111111111";
    static final String PEER = "22222222-2222-4222-a222-222222222222";

    /** The other phone held to this one: it answers the contact SELECT, then our ticket with its own. */
    @Implements(IsoDep.class)
    public static class PeerCard extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            // Answers SELECT first. Only an exchange carrying OWN gets the PEER ticket back;
            // anything else gets error bytes.
            if (GhostNfcProtocol.isSelect(command)) return GhostNfcProtocol.selected();
            return OWN.equals(GhostNfcProtocol.requestTicket(command))
                ? GhostNfcProtocol.ticketResponse(PEER) : new byte[]{0x6A, (byte) 0x80};
        }
    }

    private static JSONObject request(RoboWebMessagePort port, String action, String payload) throws Exception {
        return new JSONObject(AndroidHost.request(port, "{\"type\":\"ghost_native_nfc_request\",\"version\":1,"
            + "\"requestId\":\"6f1c2a4e-8b3d-4c5e-9a7f-0123456789ab\",\"action\":\"" + action
            + "\",\"payload\":" + payload + "}"));
    }

    private static String start(String ticket, String mode) {
        return "{\"ticket\":\"" + ticket + "\",\"mode\":\"" + mode + "\",\"durationMs\":60000}";
    }

    @Test
    public void pageReadsAPeerTicketAndSharesItsOwn() throws Exception {
        // Hardware, the NFC feature and the host card emulation feature are all set so status
        // reports canShare.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        MainActivity activity = AndroidHost.home();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(true);
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_nfc_bridge");
        JSONObject status = request(port, "get_status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("canShare") && status.getBoolean("enabled"));
        assertEquals("IDLE", status.getString("state"));

        // start needs a fresh tap.
        AndroidHost.tap(activity);
        assertTrue(request(port, "start", start(OWN, "read")).getBoolean("ok"));
        assertTrue(adapter.isInReaderMode());
        // The mock tag offers ISO-DEP, so PeerCard's transceive answers the reader.
        adapter.dispatchTagDiscovered(Tag.createMockTag(new byte[]{1}, new int[]{TagTechnology.ISO_DEP},
            new Bundle[]{new Bundle()}, 0));
        // The tag is read on a worker thread; reader mode ends once the peer ticket is taken.
        for (int wait = 0; wait < 300 && adapter.isInReaderMode(); wait++) { Thread.sleep(10); AndroidHost.idle(0); }
        status = request(port, "get_status", "{}").getJSONObject("data");
        assertEquals("MATCHED", status.getString("state"));
        assertEquals(PEER, status.getString("peerTicket"));

        String shared = "33333333-3333-4333-b333-333333333333";
        AndroidHost.tap(activity);
        // Share mode makes this app's card service the preferred one.
        assertTrue(request(port, "start", start(shared, "share")).getBoolean("ok"));
        assertEquals(new ComponentName(activity, GhostNfcHostService.class), ShadowCardEmulation.getPreferredService());
        GhostNfcHostService card = Robolectric.setupService(GhostNfcHostService.class);
        assertArrayEquals(GhostNfcProtocol.selected(), card.processCommandApdu(GhostNfcProtocol.select(), null));
        // The card hands out the ticket from the latest start, not the earlier one.
        assertArrayEquals(GhostNfcProtocol.ticketResponse(shared),
            card.processCommandApdu(GhostNfcProtocol.exchange(PEER), null));

        assertEquals("IDLE", request(port, "stop", "{}").getJSONObject("data").getString("state"));
        // Stopping also drops the preferred card service.
        assertNull(ShadowCardEmulation.getPreferredService());
        adapter.setEnabled(false);
        AndroidHost.tap(activity);
        // With the adapter off, start fails even after a tap.
        assertEquals("NFC_DISABLED", request(port, "start", start(OWN, "read")).getString("error"));
    }
}
