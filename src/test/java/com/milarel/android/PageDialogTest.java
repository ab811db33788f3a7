package com.milarel.android;

import static org.junit.Assert.assertEquals;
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
    /** The answers the page got, as "confirm", "cancel" or the prompt's text. */
    private final List<String> answers = new ArrayList<>();
    private final JsResult.ResultReceiver receiver = result -> answers.add(
        result instanceof JsPromptResult && result.getResult() ? ((JsPromptResult) result).getStringResult()
            : result.getResult() ? "confirm" : "cancel");

    private void press(int button) {
        System.out.println("DBG dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " showing=" + ShadowAlertDialog.getLatestAlertDialog().isShowing() + " btn=" + ShadowAlertDialog.getLatestAlertDialog().getButton(button) + " answers=" + answers);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AndroidHost.idle(0);
    }

    @Test
    public void pageDialogsAreAnsweredByTheNativeDialogAndUntrustedOnesCancelled() {
        WebView web = AndroidHost.web(AndroidHost.home());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        assertTrue(chrome.onJsAlert(web, HOME, "Olá", new JsResult(receiver)));
        assertEquals("Olá", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chrome.onJsConfirm(web, HOME, "Sair?", new JsResult(receiver)));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(chrome.onJsPrompt(web, HOME, "Nome?", "Ana", new JsPromptResult(receiver)));
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Ana", input.getText().toString());
        input.setText("Bia");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("confirm", "cancel", "Bia"), answers);

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chrome.onJsConfirm(web, "https://evil.example/", "Sair?", new JsResult(receiver)));
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("cancel", answers.get(3));
    }
}
