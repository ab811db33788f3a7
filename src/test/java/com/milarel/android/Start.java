package com.milarel.android;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: Robolectric is the host. MainActivity starts from the manifest's launcher
 * intent with focus, and what the screen shows is printed before and after the page has loaded
 * and the launch animation has run. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = AndroidHost.start(AndroidHost.launcher()).get();
        print("started", activity);
        // The animation's duration plus a 1_000 ms margin.
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        print("page loaded, launch animation run", activity);
    }

    private static void print(String moment, MainActivity activity) {
        WebView web = AndroidHost.web(activity);
        // Reads private fields by name, so renaming curtain or status in MainActivity breaks this
        // class.
        View curtain = ReflectionHelpers.getField(activity, "curtain");
        TextView status = ReflectionHelpers.getField(activity, "status");
        System.out.println("[" + moment + "] WebView: " + (web == null ? "none" : web.getUrl())
            + " | curtain: " + (curtain.getVisibility() == View.VISIBLE
                ? "\"" + status.getText() + "\"" : "hidden, page shown"));
    }
}
