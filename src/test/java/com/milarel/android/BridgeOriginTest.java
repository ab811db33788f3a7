package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeOriginTest {
    /**
     * A requestId in UUID form; the bridges drop requests whose id fails GhostPushPayload.uuid.
     */
    static final String ID = "123e4567-e89b-42d3-a456-426614174000";

    /**
     * Builds the exact five-key envelope with version 1 that every bridge requires.
     */
    static String request(String type, String action, String payload) {
        return "{\"type\":\"" + type + "\",\"version\":1,\"requestId\":\"" + ID + "\",\"action\":\""
            + action + "\",\"payload\":" + payload + "}";
    }

    @Test
    public void everyBridgeReachesTheAppsPageAndItsDownloadLinkOpensOutside() throws Exception {
        MainActivity activity = AndroidHost.home();
        ShadowHostWebView page = Shadow.extract(AndroidHost.web(activity));
        // Every greeting must have been posted only to the trusted origin.
        assertFalse(page.origins.isEmpty());
        for (Uri origin : page.origins) assertEquals("https://messenger.example", origin.toString());
        // status needs no tap, so these bridges answer right after launch.
        for (String bridge : new String[] {"guardian", "install_continuation"}) {
            RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_" + bridge + "_bridge");
            JSONObject reply = new JSONObject(AndroidHost.request(port,
                request("ghost_native_" + bridge + "_request", "status", "{}")));
            assertTrue(bridge, reply.getBoolean("ok"));
        }
        RoboWebMessagePort share = AndroidHost.port(activity, "ghost_native_share_bridge");
        JSONObject refused = new JSONObject(AndroidHost.request(share,
            request("ghost_native_share_request", "share_contact", "{\"token\":\"x\"}")));
        // The id and action pass the first gate, so the refusal comes back as an INVALID_REQUEST
        // reply rather than silence.
        assertEquals("INVALID_REQUEST", refused.getString("error"));
        assertNotNull(AndroidHost.port(activity, "ghost_native_push_bridge"));
        assertNotNull(AndroidHost.port(activity, "ghost_native_bridge"));

        WebView web = AndroidHost.web(activity);
        // A link to another page of the site is taken over: a dialog asks before leaving, and the
        // WebView stays on the root page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
            PageNavigationTest.request("https://messenger.example/android.html", true, true)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Abrir outro aplicativo?", shadowOf(dialog).getTitle().toString());
        assertEquals("https://messenger.example/", web.getUrl());
    }
}
