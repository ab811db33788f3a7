package com.milarel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The call job through MainActivity: a capture lease lets the page's camera+microphone request through. */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeTest {
    /** The page's getUserMedia({video, audio}) as the WebView hands it to MainActivity. */
    static final class Media extends PermissionRequest {
        /**
         * Stays null until the host calls grant, so a refused request shows up in denied, not as
         * an empty array.
         */
        String[] granted;
        boolean denied;
        @Override public Uri getOrigin() { return Uri.parse("https://messenger.example/"); }
        @Override public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private JSONObject greeting;
    private RoboWebMessagePort port;

    /**
     * Keeps the last call-bridge greeting seen, so request() echoes its current documentEpoch and
     * generation. It runs again after cleanup because the bridge is offered on a new port.
     */
    private void connect(MainActivity activity) throws Exception {
        List<WebMessage> posted = ((ShadowHostWebView) Shadow.extract(AndroidHost.web(activity))).posted;
        for (WebMessage message : posted) {
            if (message.getData().contains("\"ghost_native_call_bridge\"")) greeting = new JSONObject(message.getData());
        }
        port = AndroidHost.port(activity, "ghost_native_call_bridge");
    }

    private JSONObject request(String action, String payload) throws Exception {
        String reply = AndroidHost.request(port, "{\"type\":\"ghost_native_call_request\",\"version\":1,"
            + "\"documentEpoch\":" + greeting.getInt("documentEpoch") + ",\"generation\":" + greeting.getInt("generation")
            + ",\"requestId\":\"0b6f3c2a-5d4e-4f1a-8b9c-0123456789ab\",\"action\":\"" + action + "\",\"payload\":" + payload + "}");
        // A null reply gives null, and so does a reply without a data object.
        return reply == null ? null : new JSONObject(reply).optJSONObject("data");
    }

    private static Media ask(MainActivity activity) {
        Media media = new Media();
        shadowOf(AndroidHost.web(activity)).getWebChromeClient().onPermissionRequest(media);
        return media;
    }

    @Test
    public void leaseGrantsCombinedCaptureUntilThePageEndsIt() throws Exception {
        MainActivity activity = AndroidHost.home();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        connect(activity);
        JSONObject status = request("status", "{}");
        assertTrue(status.getBoolean("available") && status.getBoolean("speakerSupported"));
        // The system permissions are granted, but with no lease the page's camera+microphone
        // request is still denied.
        assertTrue(ask(activity).denied);

        // The tap supplies the user gesture that prepare_capture needs.
        AndroidHost.tap(activity);
        assertTrue(request("prepare_capture", "{}").getBoolean("prepared"));
        JSONObject lease = request("begin_capture", "{\"callId\":\"call_0123456789abcdef\",\"callEpoch\":1,\"remainingMs\":60000}");
        assertTrue(lease.getBoolean("speakerEnabled"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
            ask(activity).granted);

        String id = lease.getString("leaseId");
        // The page asks for 60 000 ms and renewal gives back 5 000: one heartbeat, not the
        // requested time.
        assertEquals(5_000, request("renew_capture", "{\"leaseId\":\"" + id + "\",\"remainingMs\":60000}").getLong("remainingMs"));
        // Switching the speaker also needs a fresh tap.
        AndroidHost.tap(activity);
        assertFalse(request("set_speaker", "{\"leaseId\":\"" + id + "\",\"enabled\":false}").getBoolean("speakerEnabled"));
        // With the speaker off the route falls back to the earpiece, the only other communication
        // device offered.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());

        assertEquals(0, request("end_capture", "{\"leaseId\":\"" + id + "\"}").length());
        // The page is told of the ended lease through evaluated script that names the lease id.
        assertTrue(shadowOf(AndroidHost.web(activity)).getLastEvaluatedJavascript().contains(id));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        RoboWebMessagePort ended = port;
        request("cleanup", "{\"leaseId\":\"" + id + "\",\"stopped\":true}");
        // The cleanup acknowledgement came within this second, so the activity keeps running.
        AndroidHost.idle(1000);
        // Acknowledged in time: the document stays, and the bridge is offered again on a new port.
        assertFalse(activity.isFinishing());
        connect(activity);
        assertNotSame(ended, port);
        // With the lease gone, a new capture request is denied again.
        assertTrue(ask(activity).denied);
    }
}
