package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageDialogTest {
    private static final String HOME = "https://messenger.example/";
    /** What the page was confirmed with: "confirm" or the prompt's text (Robolectric records a cancel on the result). */
    private final List<String> confirmed = new ArrayList<>();
    /**
     * A prompt records the text it was confirmed with, and any other result records "confirm". A
     * cancel adds nothing to the list.
     */
    private final JsResult.ResultReceiver receiver = result -> confirmed.add(
        result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : "confirm");

    /**
     * The idle lets the click handler and the dialog dismissal run before the next assertion.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AndroidHost.idle(0);
    }

    @Test
    public void pageDialogsAreAnsweredByTheNativeDialogAndUntrustedOnesCancelled() {
        WebView web = AndroidHost.web(AndroidHost.home());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // true means the app shows its own dialog in place of the WebView's.
        assertTrue(chrome.onJsAlert(web, HOME, "Olá", new JsResult(receiver)));
        assertEquals("Olá", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(web, HOME, "Sair?", confirm));
        // The negative button cancels the confirm, which is why the list below holds only the
        // alert's "confirm" and the prompt's text.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        assertTrue(chrome.onJsPrompt(web, HOME, "Nome?", "Ana", new JsPromptResult(receiver)));
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Ana", input.getText().toString());
        // The page must receive the edited text, not the default value.
        input.setText("Bia");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("confirm", "Bia"), confirmed);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        JsResult untrusted = new JsResult(receiver);
        // An untrusted origin gets no dialog at all (the latest dialog is unchanged) and a
        // cancelled result. The method still returns true, so the WebView shows nothing either.
        assertTrue(chrome.onJsConfirm(web, "https://evil.example/", "Sair?", untrusted));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(untrusted).wasCancelled());
    }
}
