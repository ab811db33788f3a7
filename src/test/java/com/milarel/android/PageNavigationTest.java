package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    /** A request as the WebView hands it to the client. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A plain GET with no redirect and no headers. Only the URL, frame and gesture flags vary
        // between cases.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A gesture navigation to an external link, answered with the dialog's button. */
    private static Intent answerExternal(MainActivity activity, String url, int button) {
        WebView web = AndroidHost.web(activity);
        // true keeps the WebView from loading the link, and the app asks with its own dialog
        // first.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true, true)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Abrir outro aplicativo?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        AndroidHost.idle(0);
        assertFalse(dialog.isShowing());
        // null when the chosen button started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void trustedStaysInsideUntrustedIsRefusedAndExternalLinksAskFirst() {
        MainActivity activity = AndroidHost.home();
        WebView web = AndroidHost.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView navigate itself within the home origin.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://messenger.example/sala", true, true)));
        // An untrusted main-frame navigation is blocked silently, with no dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evil.example/", true, true)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent dial = answerExternal(activity, "tel:+5511999990000", DialogInterface.BUTTON_POSITIVE);
        // tel links open the dialer (ACTION_DIAL), which does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+5511999990000", dial.getDataString());
        String chat = "https://wa.me/5511999990000?text=oi";
        Intent view = answerExternal(activity, chat, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(chat, view.getDataString());
        // The view intent is limited to browsable handlers.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The negative button starts nothing.
        assertNull(answerExternal(activity, "https://www.google.com/maps/dir/?api=1&destination=-23.5,-46.6",
            DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void blockedResourceGetsThe403AndAnAllowedTilePasses() throws Exception {
        WebView web = AndroidHost.web(AndroidHost.home());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A refused subresource gets an empty 403 marked no-store, so the page cannot cache it.
        // null for the tile means the WebView loads it normally.
        android.webkit.WebResourceResponse blocked =
            client.shouldInterceptRequest(web, request("https://tracker.example/pixel.png", false, false));
        assertEquals(403, blocked.getStatusCode());
        assertEquals("no-store", blocked.getResponseHeaders().get("Cache-Control"));
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(web, request("https://tile.openstreetmap.org/3/4/2.png", false, false)));
    }
}
