package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class ShareBridgeTest {
    /**
     * "GC2.", a UUID, 48 hex digits and 43 characters, joined by dots.
     */
    static final String INVITE = "GC2.123e4567-e89b-42d3-a456-426614174000."
        + "0123456789abcdef0123456789abcdef0123456789abcdef." + "A".repeat(43);

    static JSONObject share(RoboWebMessagePort port, String action, String payload) throws Exception {
        return new JSONObject(AndroidHost.request(port,
            BridgeOriginTest.request("ghost_native_share_request", action, payload)));
    }

    @Test
    public void sharesInviteToWhatsAppAndContactAndRadioThroughChoosers() throws Exception {
        MainActivity activity = AndroidHost.home();
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_share_bridge");
        String invite = "{\"invite\":\"" + INVITE + "\"}";

        // Without a tap first, the share is refused.
        assertEquals("GESTURE_REQUIRED", share(port, "share_invite", invite).getString("error"));
        AndroidHost.tap(activity);
        // Refused while no activity of the target package can take the share.
        assertEquals("WHATSAPP_UNAVAILABLE", share(port, "share_invite", invite).getString("error"));
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        PackageManager manager = activity.getPackageManager();
        // The target activity must also take ACTION_SEND of text/plain in the default category
        // before the invite can go to it.
        shadowOf(manager).addActivityIfNotPresent(whatsapp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(manager).addIntentFilterForActivity(whatsapp, filter);
        // Each share needs a fresh tap.
        AndroidHost.tap(activity);
        assertTrue(share(port, "share_invite", invite).getBoolean("ok"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(GhostInviteSharePolicy.text(INVITE), sent.getStringExtra(Intent.EXTRA_TEXT));
        // The invite goes straight to the package, with no chooser, and only one activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AndroidHost.tap(activity);
        // Contact tokens are "CT1." plus 74 characters. They are sent wrapped in a chooser, with
        // the text inside EXTRA_INTENT.
        assertTrue(share(port, "share_contact", "{\"token\":\"CT1." + "a".repeat(74) + "\"}").getBoolean("ok"));
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        assertTrue(contact.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
            .contains("#contato=CT1."));

        AndroidHost.tap(activity);
        String radio = "GR1.123e4567-e89b-42d3-a456-426614174000." + "B".repeat(43);
        assertTrue(share(port, "share_radio", "{\"invite\":\"" + radio + "\"}").getBoolean("ok"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
