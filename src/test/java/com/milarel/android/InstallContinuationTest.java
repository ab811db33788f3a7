package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Install continuation through MainActivity: right after a fresh install the app hands off to a
 * Chrome Custom Tab on the portal page, which gives back the invite; the page's bridge reports and retries.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallContinuationTest {
    private static final String CHROME = "com.android.chrome";
    private static final String INVITE = "GC2.1b4e28ba-2fa1-4d2a-9a3e-0123456789ab."
        + "0123456789abcdef0123456789abcdef0123456789abcdef.abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";

    private static JSONObject request(RoboWebMessagePort port, String action) throws Exception {
        return new JSONObject(AndroidHost.request(port, "{\"type\":\"ghost_native_install_continuation_request\","
            + "\"version\":1,\"requestId\":\"6f1c2a4e-8b3d-4c5e-9a7f-0123456789ab\",\"action\":\"" + action
            + "\",\"payload\":{}}"));
    }

    private static String message(String type, String nonce) throws Exception {
        return new JSONObject().put("protocol", 1).put("type", type).put("nonce", nonce).toString();
    }

    @Test
    public void freshInstallRecoversInviteThroughCustomTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Installed one minute ago, well inside the 300 000 ms window for the automatic handoff.
        packages.getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - 60_000L;
        // A browser that handles https VIEW and offers a Custom Tabs service, so a tab provider
        // can be resolved.
        ComponentName tab = new ComponentName(CHROME, CHROME + ".Main");
        packages.addActivityIfNotPresent(tab);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(tab, view);
        ComponentName service = new ComponentName(CHROME, CHROME + ".CustomTabsService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Binding to that service returns a Binder, so the session connects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(CHROME), service, new Binder());

        ActivityController<MainActivity> controller = AndroidHost.start(AndroidHost.launcher());
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        MainActivity activity = controller.get();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The first activity started opens the portal page in the browser package.
        assertEquals(GhostInstallContinuation.PAGE + " " + CHROME, started.getDataString() + " " + started.getPackage());

        // The tab covers the app; the browser's side answers through the session's callback.
        controller.windowFocusChanged(false).pause().stop();
        CustomTabsSession session = (CustomTabsSession) started.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION);
        CustomTabsCallback browser = session.getCallback();
        // The order matters: relationship validated, navigation finished, then channel ready. The
        // handoff state allows the channel only in that order.
        browser.onRelationshipValidationResult(CustomTabsService.RELATION_USE_AS_ORIGIN,
            Uri.parse(GhostInstallContinuation.ORIGIN), true, null);
        browser.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        AndroidHost.idle(0);
        browser.onMessageChannelReady(null);
        AndroidHost.idle(0);
        // The second message the app posts carries the nonce that the invite must echo.
        String nonce = new JSONObject(session.getMessages().get(1)).getString("nonce");
        browser.onPostMessage(new JSONObject(message("GHOST_INVITE_CONTINUATION", nonce)).put("invite", INVITE)
            .put("expiresAt", System.currentTimeMillis() + 120_000L).toString(), null);
        AndroidHost.idle(0);
        assertEquals(message("GHOST_INVITE_ACK", nonce), session.getMessages().get(2));
        // The page confirms it cleared the invite; the handoff is over.
        browser.onPostMessage(message("GHOST_INVITE_CLEARED", nonce), null);
        AndroidHost.idle(0);

        controller.start().resume().windowFocusChanged(true);
        // Back in front, the page receives the invite as a #convite fragment.
        assertTrue(shadowOf(AndroidHost.web(activity)).getLastEvaluatedJavascript().contains("\"#convite=" + INVITE + "\""));

        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_install_continuation_bridge");
        assertEquals("{\"version\":1,\"supported\":true,\"running\":false}", request(port, "status").getJSONObject("data").toString());
        AndroidHost.tap(activity);
        // Retry needs a tap and restarts the handoff.
        assertTrue(request(port, "retry").getJSONObject("data").getBoolean("started"));
        // With the browser removed, no tab provider is left and retry is NOT_READY.
        packages.removePackage(CHROME);
        AndroidHost.tap(activity);
        assertEquals("NOT_READY", request(port, "retry").getString("error"));
    }
}
