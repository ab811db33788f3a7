package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.webkit.WebMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    /**
     * 64 hex characters standing for the owner hash.
     */
    static final String OWNER = "ab".repeat(32);

    /** The page's request; waits for its reply, which a token fetch may send later. */
    static JSONObject ask(RoboWebMessagePort port, String action, String payload) throws Exception {
        // The reply count is taken before posting, so the first new message is this request's
        // reply.
        int before = port.getReceivedMessages().size();
        port.postMessage(new WebMessage("{\"type\":\"ghost_native_push_request\",\"version\":1,\"requestId\":"
            + "\"0b7e4c2a-5d1f-4a3b-8c9d-0123456789ab\",\"action\":\"" + action + "\",\"payload\":" + payload + "}"));
        AndroidHost.idle(0);
        // Polls for up to 300 × 10 ms, about 3 s, for a reply that a background token fetch may
        // send late. If none arrives, the get below throws.
        for (int wait = 0; port.getReceivedMessages().size() == before && wait < 300; wait++) {
            Thread.sleep(10);
            AndroidHost.idle(0);
        }
        return new JSONObject(port.getReceivedMessages().get(before));
    }

    static JSONObject data(RoboWebMessagePort port, String action, String payload) throws Exception {
        return ask(port, action, payload).getJSONObject("data");
    }

    /** Lets the token teardown that clearing starts run out, as it would on a device. */
    static void settle() throws InterruptedException {
        // 30 turns of idle plus 10 ms, about 300 ms, before the test ends.
        for (int turn = 0; turn < 30; turn++) {
            AndroidHost.idle(0);
            Thread.sleep(10);
        }
    }

    @Test
    public void pageEnablesRegistersBindsAndClearsPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = AndroidHost.home();
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_push_bridge");
        JSONObject status = data(port, "status", "{}");
        assertTrue(status.getBoolean("supported") && !status.getBoolean("enabled"));
        // Without a recent tap, the permission request is refused.
        assertEquals("GESTURE_REQUIRED", ask(port, "request_permission", "{}").getString("error"));

        AndroidHost.tap(activity);
        // enabled is reported true while the notification permission is being requested.
        assertTrue(data(port, "request_permission", "{}").getBoolean("enabled"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result is delivered by hand with the request code the bridge uses.
        activity.onRequestPermissionsResult(GhostNativePushBridge.NOTIFICATION_PERMISSION_REQUEST,
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        AndroidHost.idle(0);
        // Later requests go through the port as fetched again after the permission result.
        port = AndroidHost.port(activity, "ghost_native_push_bridge");
        assertEquals("granted", data(port, "status", "{}").getString("permission"));

        JSONObject registration = data(port, "get_registration", "{}");
        assertTrue(GhostPushPayload.token(registration.getString("token")));
        // The binding must reuse the installationId from the registration and send all three
        // preferences.
        String binding = "{\"installationId\":\"" + registration.getString("installationId") + "\",\"ownerHash\":\""
            + OWNER + "\",\"preferences\":{\"invites\":true,\"activity\":true,\"promotional\":true}}";
        JSONObject bound = data(port, "set_binding", binding);
        assertTrue(bound.getBoolean("bound") && bound.getBoolean("tokenReady"));
        assertEquals(OWNER, bound.getString("ownerHash"));

        // A device's notification volume is up by default and it plays the bundled tone.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Lets MediaPlayer prepare any source, so the bundled tone can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The event expires 1.5 s after now, so it is still live when played.
        JSONObject beep = data(port, "play_invite_beep", "{\"installationId\":\"" + registration.getString("installationId")
            + "\",\"ownerHash\":\"" + OWNER + "\",\"eventId\":\"" + "cd".repeat(32) + "\",\"expiresAt\":"
            + (System.currentTimeMillis() + 1500) + "}");
        assertEquals("PLAYED", beep.getString("reason"));
        assertEquals("STOPPED", data(port, "stop_invite_beep", "{}").getString("reason"));
        // Changing the invite preference needs another tap.
        AndroidHost.tap(activity);
        assertFalse(data(port, "set_invite_preference", "{\"enabled\":false}").getBoolean("inviteEnabled"));

        JSONObject cleared = data(port, "clear_binding", "{}");
        // Clearing drops the binding, disables push and removes the installationId from the reply.
        assertFalse(cleared.getBoolean("bound") || cleared.getBoolean("enabled") || cleared.has("installationId"));
        // An unknown payload key makes even status invalid.
        assertEquals("INVALID_REQUEST", ask(port, "status", "{\"extra\":1}").getString("error"));
        settle();
    }
}
