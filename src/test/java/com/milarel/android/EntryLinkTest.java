package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class EntryLinkTest {
    private static final String HOME = "https://messenger.example/";

    private static String contact(char fill) {
        // A contact entry with a 74-character token; the fill character tells the entries apart.
        return HOME + "#contato=CT1." + String.valueOf(fill).repeat(74);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String script(MainActivity activity) {
        return shadowOf(AndroidHost.web(activity)).getLastEvaluatedJavascript();
    }

    @Test
    public void viewIntentEntryReachesThePageAtStartAndOnNewIntent() {
        ActivityController<MainActivity> controller = AndroidHost.start(view(contact('a')));
        // Idling past the launch view lets the page commit before its URL is checked.
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        MainActivity activity = controller.get();
        assertEquals(contact('a'), AndroidHost.web(activity).getUrl());

        // A later entry is passed to the loaded page as a fragment by script, with no reload.
        controller.newIntent(view(contact('b')));
        AndroidHost.idle(0);
        assertTrue(script(activity).contains("\"#contato=CT1." + "b".repeat(74) + "\""));
        // An entry with a query string is ignored, so the last script still carries the 'b' entry.
        controller.newIntent(view(HOME + "?x=1#contato=CT1." + "c".repeat(74)));
        AndroidHost.idle(0);
        assertTrue(script(activity).contains("b".repeat(74)));
    }

    @Test
    public void badEntryOpensHomeAndAGesturePopupEntryReachesThePage() throws Exception {
        // A token that is too short falls back to the home page.
        MainActivity activity = AndroidHost.start(view(HOME + "#contato=CT1.short")).get();
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        WebView web = AndroidHost.web(activity);
        assertEquals(HOME, web.getUrl());

        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // A popup opened by a user gesture is allowed. Its navigation to a contact link is taken
        // over and passed to the main page.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, opened));
        WebView popup = transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, contact('d')));
        AndroidHost.idle(0);
        assertTrue(script(activity).contains("\"#contato=CT1." + "d".repeat(74) + "\""));

        // The entry closed the bridges; the page's script callback hands it new ports.
        RoboWebMessagePort oldShare = AndroidHost.port(activity, "ghost_native_share_bridge");
        // Running the entry script's callback is what hands the page its new bridge ports.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        AndroidHost.idle(0);
        RoboWebMessagePort share = AndroidHost.port(activity, "ghost_native_share_bridge");
        assertNotSame(oldShare, share);
        // The new share port checks its payload: a one-character token is refused.
        assertEquals("INVALID_REQUEST", new JSONObject(AndroidHost.request(share, BridgeOriginTest.request(
            "ghost_native_share_request", "share_contact", "{\"token\":\"x\"}"))).getString("error"));
        RoboWebMessagePort overlay = AndroidHost.port(activity, "ghost_native_overlay_bridge");
        assertTrue(new JSONObject(AndroidHost.request(overlay, BridgeOriginTest.request(
            "ghost_native_overlay_request", "status", "{}"))).getBoolean("ok"));
    }
}
