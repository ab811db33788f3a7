package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OverlayBridgeTest {
    /**
     * Wraps a payload in the overlay bridge envelope with a fixed version and requestId, and
     * returns the parsed reply.
     */
    private static JSONObject request(RoboWebMessagePort port, String action, String payload) throws Exception {
        return new JSONObject(AndroidHost.request(port, "{\"type\":\"ghost_native_overlay_request\",\"version\":1,"
            + "\"requestId\":\"6f1c2a4e-8b3d-4c5e-9a7f-0123456789ab\",\"action\":\"" + action
            + "\",\"payload\":" + payload + "}"));
    }

    @Test
    public void pageTurnsFloatingShortcutOnAndOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AndroidHost.start(AndroidHost.launcher());
        // Waits past the launch animation so the page and its bridge ports exist before the first
        // request.
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        MainActivity activity = controller.get();
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_overlay_bridge");

        JSONObject status = request(port, "status", "{}");
        assertEquals("denied", status.getJSONObject("data").getString("permission"));
        // The tap before each set gives the request a user gesture. Even with one, the set fails
        // here because overlay permission is still missing.
        AndroidHost.tap(activity);
        assertEquals("PERMISSION_REQUIRED",
            request(port, "set", "{\"enabled\":true,\"keepVisible\":false}").getString("error"));

        // Both the overlay permission and notification posting are granted before enabling.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AndroidHost.tap(activity);
        assertTrue(request(port, "set", "{\"enabled\":true,\"keepVisible\":false}").getBoolean("ok"));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them. Building the service from the
        // recorded intent is what makes status report running.
        ServiceController<GhostOverlayService> service =
            Robolectric.buildService(GhostOverlayService.class, started).create().startCommand(0, 1);
        assertTrue(request(port, "status", "{}").getJSONObject("data").getBoolean("running"));

        // With the activity stopped, signal() must update the floating badge. The badge is found
        // by its content description in every window the window manager holds.
        controller.pause().stop();
        GhostOverlayService.signal();
        AndroidHost.idle(100);
        ArrayList<View> badges = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View window : windows.getViews()) {
            window.findViewsWithText(badges, "Avisos temporários", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertEquals("1", ((TextView) badges.get(0)).getText().toString());

        // The activity is back in the foreground with focus before the tap and the off request.
        controller.start().resume().windowFocusChanged(true);
        AndroidHost.tap(activity);
        JSONObject off = request(port, "set", "{\"enabled\":false,\"keepVisible\":false}");
        assertEquals(GhostOverlayService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Status is read only after destroy: the stop request alone is just recorded as a stopped
        // service by the shadow application.
        service.destroy();
        assertTrue(!off.getJSONObject("data").getBoolean("enabled")
            && !request(port, "status", "{}").getJSONObject("data").getBoolean("running"));
    }
}
