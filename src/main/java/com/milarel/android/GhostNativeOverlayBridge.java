package com.milarel.android;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Lets the page turn the floating shortcut (GhostOverlayService) on and off over a WebMessage
 * channel; the channel outlives pause and focus loss, all work runs on the main looper.
 */
public final class GhostNativeOverlayBridge {
  /**
   * Request code for the notification prompt; permissionResult claims only results that carry it.
   */
  public static final int NOTIFICATION_PERMISSION_REQUEST = 9071;

  /**
   * retainedDocument lets active() keep a channel working while the page is paused or unfocused,
   * where activeDocument would not.
   */
  public interface Host extends GhostNativePushBridge.Host {
    boolean retainedDocument();
  }

  private final Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebMessagePort[] ports;
  /**
   * open() and close() both bump this, and each callback or reply captures the value from its
   * open, so anything from an earlier channel fails active().
   */
  private int generation;
  /**
   * At most one notification request waits at a time; while this is non-null a second one gets
   * BUSY.
   */
  private Runnable permissionReply;
  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
    "status", "request_overlay_permission", "request_notification_permission", "set"));
  private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
    "INVALID_REQUEST", "CANCELLED", "BUSY", "GESTURE_REQUIRED", "PERMISSION_REQUIRED",
    "STATE_UNAVAILABLE", "TRY_LATER"));

  public GhostNativeOverlayBridge(Host host) {
    this.host = host;
  }

  private GhostOverlayState state() {
    return new GhostOverlayState(host.activity());
  }

  // Only the bare root document of the trusted origin may open the bridge.
  private boolean root() {
    if (host.web() == null) return false;
    try {
      Uri url = Uri.parse(host.web().getUrl());
      String path = url.getEncodedPath();
      // Needs https, the exact host, the default port (absent or 443), no user info, and a path of
      // "/" or empty. For example, port 8443 or path "/x" fails.
      return "https".equals(url.getScheme()) && "messenger.example".equals(url.getHost())
        && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null
        && ("/".equals(path) || "".equals(path));
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * A message or reply counts while the same port, generation and document epoch are current and
   * the document is retained, even paused or unfocused.
   */
  private boolean active(WebMessagePort source, int epoch, int id) {
    // ports[0] is this side's end; a message from any other port object never counts.
    return ports != null
      && ports[0] == source
      && id == generation
      && host.documentEpoch() == epoch
      && host.retainedDocument();
  }

  public void open() {
    // Calling open() while a channel is open does nothing, so repeated calls never stack channels.
    if (ports != null || !host.activeDocument() || !root()) return;
    int epoch = host.documentEpoch();
    int id = ++generation;
    try {
      ports = host.web().createWebMessageChannel();
      // Anything other than a pair leaves the bridge closed without a greeting.
      if (ports == null || ports.length != 2) {
        ports = null;
        return;
      }
      ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort source, WebMessage message) {
          if (active(source, epoch, id)) receive(source, message, epoch, id);
        }
      }, handler);
      // Only ports[1] goes to the page, and only to the trusted origin. The greeting type is how
      // the page and the tests tell the bridges apart.
      host.web().postWebMessage(new WebMessage(
        "{\"type\":\"ghost_native_overlay_bridge\",\"version\":1}",
        new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example"));
    } catch (RuntimeException e) {
      // Releases any ports already created and bumps generation, so the half-built callback stays
      // inert.
      close();
    }
  }

  public void close() {
    // A waiting permission reply is kept; the bumped generation makes it fail active().
    generation++;
    // ports is cleared before the ports close, so a callback that fires during close already fails
    // active().
    WebMessagePort[] current = ports;
    ports = null;
    if (current == null) return;
    for (WebMessagePort port : current) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  private static boolean exact(JSONObject value, String... names) {
    // The object must have exactly these keys. With no names, only an empty object passes.
    if (value == null || value.length() != names.length) return false;
    for (String name : names) if (!value.has(name)) return false;
    return true;
  }

  private void receive(WebMessagePort port, WebMessage message, int epoch, int id) {
    String requestId = "";
    String action = "";
    try {
      if (message == null || message.getData() == null) return;
      // Requests over 512 characters are dropped without any reply.
      if (message.getData().length() > 512) return;
      WebMessagePort[] transferred = message.getPorts();
      // Ports sent in by the page are closed and the message is dropped, so the page can never
      // hand this side a port.
      if (transferred != null && transferred.length > 0) {
        for (WebMessagePort transferredPort : transferred) {
          try { transferredPort.close(); } catch (RuntimeException ignored) {}
        }
        return;
      }
      JSONObject request = new JSONObject(message.getData());
      requestId = request.optString("requestId", "");
      action = request.optString("action", "");
      // Without a UUID requestId and a known action, reply() would refuse anyway, so these
      // requests are dropped silently.
      if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)) return;
      // The request needs exactly five keys. version must be the Integer 1, so 1.0 parsed as a
      // Double fails.
      if (!exact(request, "type", "version", "requestId", "action", "payload")
          || !"ghost_native_overlay_request".equals(request.get("type"))
          || !(request.get("version") instanceof Integer)
          || request.getInt("version") != 1
          || !(request.get("payload") instanceof JSONObject)) {
        throw new IllegalArgumentException("INVALID_REQUEST");
      }
      JSONObject payload = request.getJSONObject("payload");
      if ("set".equals(action)) {
        if (!exact(payload, "enabled", "keepVisible")
            || !(payload.get("enabled") instanceof Boolean)
            || !(payload.get("keepVisible") instanceof Boolean)) {
          throw new IllegalArgumentException("INVALID_REQUEST");
        }
      } else if (!exact(payload)) {
        throw new IllegalArgumentException("INVALID_REQUEST");
      }
      if ("status".equals(action)) {
        // status needs no gesture and no foreground page.
        reply(port, epoch, id, requestId, action, state().status(), null);
        return;
      }
      // Every other action changes something: the page must be in front and one tap authorizes
      // one call.
      if (!host.activeDocument()) throw new IllegalArgumentException("CANCELLED");
      if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
      // The tap is used up before the action runs, so a later BUSY or PERMISSION_REQUIRED still
      // costs it.
      host.consumeUserGesture();
      if ("request_overlay_permission".equals(action)) {
        // The reply goes out before Settings opens, since the page loses focus then.
        reply(port, epoch, id, requestId, action, state().status(), null);
        host.activity().startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + host.activity().getPackageName())));
        return;
      }
      if ("request_notification_permission".equals(action)) {
        if (permissionReply != null) throw new IllegalArgumentException("BUSY");
        GhostOverlayState.noteNotificationAttempt();
        String replyId = requestId;
        String replyAction = action;
        // Answered with the new status once permissionResult arrives.
        permissionReply = () -> {
          try {
            reply(port, epoch, id, replyId, replyAction, state().status(), null);
          } catch (Exception e) {
            reply(port, epoch, id, replyId, replyAction, null, "STATE_UNAVAILABLE");
          }
        };
        host.activity().requestPermissions(
          new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST);
        return;
      }
      GhostOverlayState overlay = state();
      if (payload.getBoolean("enabled")) {
        // Enabling needs both the overlay permission and the channel; disabling needs neither.
        if (!overlay.permission() || !overlay.channel()) {
          throw new IllegalArgumentException("PERMISSION_REQUIRED");
        }
        // The stored setting is written before the service starts.
        overlay.set(true, payload.getBoolean("keepVisible"));
        GhostOverlayService.startFromActivity(host.activity());
      } else {
        GhostOverlayService.stop(host.activity());
      }
      reply(port, epoch, id, requestId, action, overlay.status(), null);
    } catch (Exception e) {
      // Only known error codes pass; parse errors and anything else become INVALID_REQUEST.
      reply(port, epoch, id, requestId, action, null,
        ERRORS.contains(e.getMessage()) ? e.getMessage() : "INVALID_REQUEST");
    }
  }

  private void reply(WebMessagePort port, int epoch, int id, String requestId,
                     String action, JSONObject data, String error) {
    // A stale channel or an unreplyable id or action sends nothing.
    if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)
        || !active(port, epoch, id)) return;
    try {
      JSONObject out = new JSONObject().put("type", "ghost_native_overlay_result")
        .put("version", 1).put("requestId", requestId).put("action", action)
        .put("ok", error == null);
      if (error == null) out.put("data", data);
      else out.put("error", error);
      port.postMessage(new WebMessage(out.toString()));
    } catch (Exception e) {
      // A failed post shuts the whole channel, and the page must open a new one.
      close();
    }
  }

  /**
   * Claims only this bridge's request code, so the activity routes other results on.
   */
  public boolean permissionResult(int requestCode, String[] permissions, int[] results) {
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return false;
    // The pending reply is cleared before it runs, so it runs at most once and a new request can
    // start. The code is claimed even when nothing waits.
    Runnable waiting = permissionReply;
    permissionReply = null;
    if (waiting != null) waiting.run();
    return true;
  }
}
