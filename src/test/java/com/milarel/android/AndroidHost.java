package com.milarel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.milarel.android.keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part under Robolectric: starts MainActivity as Android does (the device's key store,
 * the manifest's normal permissions granted, the launcher or a given intent, window focus) and lets a test act as the
 * page: its end of a bridge's port, its requests and a user's tap.
 */
public final class AndroidHost {
    private AndroidHost() {}

    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        AndroidKeyStoreProvider.install();
        grantNormalPermissions();
        // Window focus is given after setup, as a foreground launch would have it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }

    /** MainActivity from the launcher, with the home page loaded and the launch animation run out. */
    public static MainActivity home() {
        MainActivity activity = start(launcher()).get();
        // Runs one second past the launch animation so it has finished.
        idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        return activity;
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Android grants these only when the user allows them: runtime and special permissions. */
    private static final List<String> USER_GRANTED = Arrays.asList(
        "android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA",
        "android.permission.RECORD_AUDIO", "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.REQUEST_INSTALL_PACKAGES");

    /** The manifest's other permissions are granted at install, as a device does. */
    public static void grantNormalPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions) {
                // The rest of the manifest's permissions are granted, so the user-granted ones
                // start as denied.
                if (!USER_GRANTED.contains(permission)) shadowOf(app).grantPermissions(permission);
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    public static WebView web(MainActivity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first; the first WebView found in the view tree wins.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            WebView found = find(((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    /** The page's end of the newest port that a bridge posted with this greeting type. */
    public static RoboWebMessagePort port(MainActivity activity, String type) {
        ShadowHostWebView shadow = Shadow.extract(web(activity));
        List<WebMessage> posted = shadow.posted;
        // Searching from the newest post makes a reopened bridge's port win over stale ones.
        for (int index = posted.size() - 1; index >= 0; index--) {
            if (posted.get(index).getData().contains("\"type\":\"" + type + "\"")) {
                // The single transferred port is the page's end, the bridge's ports[1].
                return (RoboWebMessagePort) posted.get(index).getPorts()[0];
            }
        }
        return null;
    }

    /** Posts the page's message on the port and returns the newest reply after the main loop ran. */
    public static String request(RoboWebMessagePort port, String message) {
        port.postMessage(new WebMessage(message));
        // Delivers the message and runs the handler task the bridge's callback posted.
        idle(0);
        List<String> replies = port.getReceivedMessages();
        // null when no reply came, as for a dropped message.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** Posts the page's message and waits for the reply that a worker thread's result brings. */
    public static String answer(RoboWebMessagePort port, String message) throws InterruptedException {
        int before = port.getReceivedMessages().size();
        port.postMessage(new WebMessage(message));
        // Waits up to 1000 × 10 ms = 10 seconds. Sleeping lets the worker finish, and idle(0) runs
        // its handler.post.
        for (int wait = 0; wait < 1000 && port.getReceivedMessages().size() == before; wait++) {
            Thread.sleep(10);
            idle(0);
        }
        // If nothing arrived, get(before) throws IndexOutOfBoundsException.
        return port.getReceivedMessages().get(before);
    }

    /** A finished tap on the page, as a user's gesture. */
    public static void tap(MainActivity activity) {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP stands for a finished tap, which the host counts as a user gesture.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0);
        web(activity).dispatchTouchEvent(up);
        up.recycle();
    }
}
