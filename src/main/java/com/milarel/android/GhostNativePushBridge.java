/*
 * Connects a WebView page to native push, notification and invite-beep features over a
 * WebMessageChannel. open() keeps port 0 with a message callback and hands port 1 to the page in a
 * handshake message. Each incoming request is checked against the current port, generation and
 * document epoch, parsed strictly, then dispatched by action; every answer goes through reply(),
 * which also cancels that request's 30-second timeout. The pending map is shared by receive,
 * reply, the timeouts and close(). close() bumps the generation so callbacks tied to an older
 * channel are dropped, and permissionResult() closes and then posts open() again.
 */
package com.milarel.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class GhostNativePushBridge {
  /**
   * Request code passed to requestPermissions and matched in permissionResult; other codes are
   * left to the caller.
   */
  public static final int NOTIFICATION_PERMISSION_REQUEST = 9051;

  /**
   * The epoch is captured at open and compared again on every message and reply, so traffic from a
   * page that has since changed is dropped. Actions that need a gesture check recentUserGesture
   * and then consume it, so one gesture unlocks one such request.
   */
  public interface Host {
    Activity activity();
    WebView web();
    int documentEpoch();
    boolean activeDocument();
    boolean recentUserGesture();
    void consumeUserGesture();
  }

  private final Host host;
  /**
   * Message callbacks, timeouts, public-action delivery and the reopen after a permission result
   * are all run through this main-looper handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final GhostForegroundInviteBeep inviteBeep;
  /**
   * Maps a requestId to its timeout runnable; an entry means that request still awaits its reply.
   * receive refuses new entries once four are held.
   */
  private final Map<String, Runnable> pending = new HashMap<>();
  /**
   * Two-element channel: index 0 stays native with the callback, index 1 is transferred to the
   * page. Null whenever the bridge is closed.
   */
  private WebMessagePort[] ports;
  /**
   * Bumped by both open and close; open captures the new value as the id that active() later
   * compares.
   */
  private int generation;
  /**
   * Set by a status request and cleared by close; public actions are delivered only while it is
   * true.
   */
  private boolean listenerReady;
  /**
   * True from requestPermissions until permissionResult, so a second request_permission in between
   * gets BUSY.
   */
  private boolean permissionPending;
  /**
   * Holds only the latest accepted action; a newer one overwrites it before delivery.
   */
  private String publicAction;
  /**
   * Requests whose action is not listed here get no reply at all.
   */
  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
    "status", "request_permission", "get_registration", "set_binding",
    "clear_binding", "open_settings", "set_invite_preference",
    "open_invite_settings", "play_invite_beep", "stop_invite_beep"));
  /**
   * Error codes the page may see; receive maps any other exception message to INVALID_REQUEST and
   * reply maps any other code to TRY_LATER.
   */
  private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
    "INVALID_REQUEST", "CANCELLED", "BUSY", "NOT_READY", "GESTURE_REQUIRED",
    "TOKEN_INVALID", "BINDING_INVALID", "BINDING_MISMATCH", "STATE_UNAVAILABLE",
    "TRY_LATER"));

  public GhostNativePushBridge(Host host) {
    this.host = host;
    inviteBeep = new GhostForegroundInviteBeep(host.activity());
  }

  /**
   * Builds a fresh GhostPushState on every call; no instance is kept.
   */
  private GhostPushState state() {
    return new GhostPushState(host.activity());
  }

  /**
   * Values other than the ones GhostPushPayload.action accepts, or invites and radio, are ignored.
   * When the page listener is not ready yet, the value waits until a status request.
   */
  public void publicAction(String action) {
    if (GhostPushPayload.action(action) || "invites".equals(action)
        || "radio".equals(action)) {
      publicAction = action;
      if (listenerReady) handler.post(this::deliverPublicAction);
    }
  }

  /**
   * A message or reply counts only if it uses the current port 0, the generation captured at open,
   * the same document epoch, and the document is still active. For example, after close moves
   * generation from 3 to 4, a callback captured with id 3 is rejected.
   */
  private boolean active(WebMessagePort source, int epoch, int id) {
    return ports != null
      && ports[0] == source
      && id == generation
      && host.documentEpoch() == epoch
      && host.activeDocument();
  }

  public void open() {
    // Returns without effect while a channel already exists, so repeated calls do not stack
    // channels.
    if (ports != null || !host.activeDocument() || host.web() == null) return;
    int epoch = host.documentEpoch();
    int id = ++generation;
    try {
      GhostPushState pushState = state();
      // Notification channels are ensured here only when push is enabled and permission is held.
      if (pushState.enabled() && pushState.permission()) {
        GhostPublicPushChannels.ensure(host.activity());
        if (pushState.inviteEnabled()) {
          GhostInvitePushChannel.ensure(host.activity());
        }
      }
      ports = host.web().createWebMessageChannel();
      // Anything but a two-port channel is discarded and leaves the bridge closed.
      if (ports == null || ports.length != 2) {
        ports = null;
        return;
      }
      ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override public void onMessage(WebMessagePort source, WebMessage message) {
          if (active(source, epoch, id)) receive(source, message, epoch, id);
        }
      }, handler);
      // Handshake that carries port 1 to the page at this origin; the page answers through that
      // port.
      host.web().postWebMessage(new WebMessage(
        "{\"type\":\"ghost_native_push_bridge\",\"version\":1}",
        new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example"));
    } catch (RuntimeException e) {
      // Any runtime failure during setup resets ports and bumps the generation.
      close();
    }
  }

  /**
   * Stops the beep, invalidates the captured generation, cancels every pending timeout without
   * replying, and closes both ports while ignoring close errors. Calling it when already closed
   * only repeats the reset.
   */
  public void close() {
    inviteBeep.stop();
    generation++;
    listenerReady = false;
    for (Runnable timeout : pending.values()) handler.removeCallbacks(timeout);
    pending.clear();
    WebMessagePort[] current = ports;
    ports = null;
    if (current == null) return;
    for (WebMessagePort port : current) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * True only when the object has exactly these keys and no others; with no names it requires an
   * empty object, and null yields false.
   */
  private static boolean exact(JSONObject value, String... names) {
    if (value == null || value.length() != names.length) return false;
    for (String name : names) if (!value.has(name)) return false;
    return true;
  }

  /**
   * Exceptions thrown here become error replies in the catch below, and reply itself drops them
   * unless requestId and action passed validation.
   */
  private void receive(WebMessagePort port, WebMessage message, int epoch, int id) {
    String requestId = "";
    String action = "";
    try {
      if (message == null || message.getData() == null) return;
      // Messages over 4096 characters are dropped without a reply.
      if (message.getData().length() > 4096) return;
      WebMessagePort[] transferred = message.getPorts();
      // Ports handed in by the page are closed and the message is ignored.
      if (transferred != null && transferred.length > 0) {
        for (WebMessagePort transferredPort : transferred) {
          try { transferredPort.close(); } catch (RuntimeException ignored) {}
        }
        return;
      }
      JSONObject request = new JSONObject(message.getData());
      requestId = request.optString("requestId", "");
      action = request.optString("action", "");
      if (!GhostPushPayload.uuid(requestId)) return;
      if (!ACTIONS.contains(action)) return;
      // The envelope must hold exactly these five keys, a string type, an Integer version equal to
      // 1 and an object payload; for example, version 1.0 parses as a Double and yields
      // INVALID_REQUEST.
      if (!exact(request, "type", "version", "requestId", "action", "payload")
          || !"ghost_native_push_request".equals(request.get("type"))
          || !(request.get("version") instanceof Integer)
          || request.getInt("version") != 1
          || !(request.get("payload") instanceof JSONObject)) {
        throw new IllegalArgumentException("INVALID_REQUEST");
      }
      JSONObject payload = request.getJSONObject("payload");
      // Handled before the pending-limit check, so it is answered even while four requests wait.
      if ("stop_invite_beep".equals(action)) {
        if (!exact(payload)) throw new IllegalArgumentException("INVALID_REQUEST");
        inviteBeep.stop();
        reply(port, epoch, id, requestId, action, GhostForegroundInviteBeep.response("STOPPED"), null);
        return;
      }
      // At most four requests may wait at once, and a requestId already waiting is refused rather
      // than replaced. The waiting request's entry is held aside while the BUSY reply goes out, so
      // it keeps its timeout and its own reply.
      if (pending.size() >= 4 || pending.containsKey(requestId)) {
        Runnable waiting = pending.remove(requestId);
        reply(port, epoch, id, requestId, action, null, "BUSY");
        if (waiting != null) pending.put(requestId, waiting);
        return;
      }
      // requestId and action are assigned more than once, so the lambdas below need these
      // single-assignment copies.
      String replyId = requestId;
      String replyAction = action;
      // Fires after 30 seconds; removing the entry first means it replies only if nothing else has
      // answered.
      Runnable timeout = () -> {
        if (pending.remove(replyId) != null) {
          reply(port, epoch, id, replyId, replyAction, null, "TRY_LATER");
        }
      };
      // Registered before payload validation, so a later INVALID_REQUEST reply removes this entry
      // and cancels its timeout.
      pending.put(replyId, timeout);
      handler.postDelayed(timeout, 30_000L);
      if ("play_invite_beep".equals(action)) {
        // expiresAt may be Long or Integer; eventId is checked with the same format test as
        // ownerHash.
        if (!exact(payload, "installationId", "ownerHash", "eventId", "expiresAt")
            || !(payload.get("installationId") instanceof String)
            || !(payload.get("ownerHash") instanceof String)
            || !(payload.get("eventId") instanceof String)
            || !(payload.get("expiresAt") instanceof Long ||
                payload.get("expiresAt") instanceof Integer)
            || !GhostPushPayload.uuid(payload.getString("installationId"))
            || !GhostPushPayload.ownerHash(payload.getString("ownerHash"))
            || !GhostPushPayload.ownerHash(payload.getString("eventId"))) {
          throw new IllegalArgumentException("INVALID_REQUEST");
        }
        reply(port, epoch, id, requestId, action, inviteBeep.play(
          payload.getString("installationId"), payload.getString("ownerHash"),
          payload.getString("eventId"), payload.getLong("expiresAt")), null);
        return;
      }
      if ("set_invite_preference".equals(action)) {
        if (!exact(payload, "enabled") || !(payload.get("enabled") instanceof Boolean)) {
          throw new IllegalArgumentException("INVALID_REQUEST");
        }
        // Checked after the shape checks, so a malformed request does not use up the gesture.
        if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
        host.consumeUserGesture();
        if (!payload.getBoolean("enabled")) inviteBeep.stop();
        state().invitePreference(payload.getBoolean("enabled"));
        // The invite channel is created only once push is enabled, permitted and invites are on.
        if (state().enabled() && state().permission() && state().inviteEnabled()) {
          GhostInvitePushChannel.ensure(host.activity());
        }
        reply(port, epoch, id, requestId, action, state().status(), null);
        return;
      }
      if ("set_binding".equals(action)) {
        if (!exact(payload, "installationId", "ownerHash", "preferences")
            || !(payload.get("installationId") instanceof String)
            || !(payload.get("ownerHash") instanceof String)
            || !(payload.get("preferences") instanceof JSONObject)) {
          throw new IllegalArgumentException("INVALID_REQUEST");
        }
        JSONObject preferences = payload.getJSONObject("preferences");
        if (!exact(preferences, "invites", "activity", "promotional")
            || !(preferences.get("invites") instanceof Boolean)
            || !(preferences.get("activity") instanceof Boolean)
            || !(preferences.get("promotional") instanceof Boolean)) {
          throw new IllegalArgumentException("INVALID_REQUEST");
        }
        // A new binding stops the beep and cancels the worker and any shown invite and radio
        // notices before replying with the new status.
        inviteBeep.stop();
        state().bind(payload.getString("installationId"), payload.getString("ownerHash"),
          preferences.getBoolean("invites"), preferences.getBoolean("activity"),
          preferences.getBoolean("promotional"));
        GhostPublicPushWorker.cancel(host.activity());
        GhostInvitePushNotice.cancel(host.activity());
        GhostRadioPushNotice.cancel(host.activity());
        reply(port, epoch, id, requestId, action, state().status(), null);
        return;
      }
      // Every remaining action takes an empty payload.
      if (!exact(payload)) throw new IllegalArgumentException("INVALID_REQUEST");
      if ("status".equals(action)) {
        // The delivery is posted after the reply, so the page receives its status before any
        // public action event.
        listenerReady = true;
        reply(port, epoch, id, requestId, action, state().status(), null);
        handler.post(this::deliverPublicAction);
        return;
      }
      if ("clear_binding".equals(action)) {
        clear();
        reply(port, epoch, id, requestId, action, state().status(), null);
        return;
      }
      if ("request_permission".equals(action)) {
        if (permissionPending) throw new IllegalArgumentException("BUSY");
        if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
        host.consumeUserGesture();
        // Checked after the gesture is consumed, so a NOT_READY answer still uses it up.
        if (!GhostPushSdk.configured(host.activity())) throw new IllegalArgumentException("NOT_READY");
        state().beginEnable();
        createChannel();
        // The status is sent before any system dialog; if permission is still missing, the page
        // learns the outcome through the reopened channel after permissionResult.
        boolean granted = state().permission();
        reply(port, epoch, id, requestId, action, state().status(), null);
        if (!granted) {
          permissionPending = true;
          host.activity().requestPermissions(
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            NOTIFICATION_PERMISSION_REQUEST);
        }
        return;
      }
      if ("open_invite_settings".equals(action)) {
        if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
        host.consumeUserGesture();
        reply(port, epoch, id, requestId, action, state().status(), null);
        // Opens the invite channel's settings when that channel resolves, otherwise the app's
        // notification settings; the reply goes out first.
        NotificationChannel channel = GhostInvitePushChannel.resolve(host.activity());
        Intent settings = new Intent(channel != null
          ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
          : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, GhostPushPayload.PACKAGE);
        if (channel != null) settings.putExtra(Settings.EXTRA_CHANNEL_ID, GhostInvitePushChannel.ID);
        host.activity().startActivity(settings);
        return;
      }
      if ("open_settings".equals(action)) {
        if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
        host.consumeUserGesture();
        reply(port, epoch, id, requestId, action, state().status(), null);
        // Without a NotificationManager the app-level settings page is opened instead of a channel
        // page.
        NotificationManager manager = host.activity().getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null
          : GhostPublicPushChannels.resolve(host.activity());
        Intent settings = new Intent(channel != null
          ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
          : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, GhostPushPayload.PACKAGE);
        if (channel != null) settings.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
        host.activity().startActivity(settings);
        return;
      }
      if (!"get_registration".equals(action)) return;
      // Captured before the asynchronous call so the listener can detect a change of installation
      // or epoch meanwhile.
      final String installationId = state().installationId();
      final long storedEpoch = state().epoch();
      if (!state().enabled() || !state().permission()
          || !state().registrationChannel() || !GhostPushPayload.uuid(installationId)) {
        throw new IllegalArgumentException("NOT_READY");
      }
      GhostPushSdk.registration(host.activity()).addOnCompleteListener(task -> {
        // Drop the result if the request timed out or the bridge/state changed meanwhile
        if (!pending.containsKey(replyId) || !active(port, epoch, id) || !state().enabled()
            || storedEpoch != state().epoch()
            || !installationId.equals(state().installationId())
            || !state().permission() || !state().registrationChannel()) return;
        try {
          // A failed task gives null, which goes through the same token check as a returned token.
          String token = task.isSuccessful() ? task.getResult() : null;
          if (!GhostPushPayload.token(token)) {
            reply(port, epoch, id, replyId, replyAction, null, "TRY_LATER");
            return;
          }
          // The token is recorded in state before the page receives it with version and
          // installationId.
          state().observeToken(token);
          reply(port, epoch, id, replyId, replyAction,
            new JSONObject().put("version", 1).put("installationId", installationId)
              .put("token", token), null);
        } catch (Exception ignored) {
          reply(port, epoch, id, replyId, replyAction, null, "TRY_LATER");
        }
      });
    } catch (Exception e) {
      // Exceptions carrying a listed code are passed through; JSON errors and every other message
      // become INVALID_REQUEST.
      reply(port, epoch, id, requestId, action, null,
        ERRORS.contains(e.getMessage()) ? e.getMessage() : "INVALID_REQUEST");
    }
  }

  /**
   * Removes the pending entry and cancels its timeout before any check, so once it runs the
   * timeout and the registration listener find the entry gone and stay silent. It sends only while
   * the channel is active; a failed post closes the bridge.
   */
  private void reply(WebMessagePort port, int epoch, int id, String requestId,
                     String action, JSONObject data, String error) {
    Runnable timeout = pending.remove(requestId);
    if (timeout != null) handler.removeCallbacks(timeout);
    if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)
        || !active(port, epoch, id)) return;
    try {
      JSONObject out = new JSONObject().put("type", "ghost_native_push_result")
        .put("version", 1).put("requestId", requestId).put("action", action)
        .put("ok", error == null);
      if (error == null) out.put("data", data);
      else out.put("error", ERRORS.contains(error) ? error : "TRY_LATER");
      port.postMessage(new WebMessage(out.toString()));
    } catch (Exception e) {
      close();
    }
  }

  /**
   * Public channels are always ensured; the invite channel only when invites are enabled.
   */
  private void createChannel() {
    GhostPublicPushChannels.ensure(host.activity());
    if (state().inviteEnabled()) GhostInvitePushChannel.ensure(host.activity());
  }

  /**
   * Counts as granted only when exactly one permission, POST_NOTIFICATIONS, comes back granted. On
   * denial the worker is cancelled and the SDK unregistered even if the cancel throws. The channel
   * is then closed and a fresh open is posted, so the page gets a new port.
   */
  public boolean permissionResult(int requestCode, String[] permissions, int[] results) {
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return false;
    permissionPending = false;
    boolean granted = permissions.length == 1
      && Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0])
      && results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED;
    try {
      state().permissionResult(granted);
      if (!granted) {
        try { GhostPublicPushWorker.cancel(host.activity()); }
        finally { GhostPushSdk.unregister(host.activity()); }
      }
    } catch (RuntimeException e) {
      // A failure while recording the result falls back to a full local clear.
      try { clear(); } catch (RuntimeException ignored) {}
    }
    close();
    handler.post(this::open);
    return true;
  }

  /**
   * The finally chain runs the worker cancel and SDK unregister even if clearLocal throws;
   * overlay-stop errors are swallowed, but the others still propagate.
   */
  public void clear() {
    inviteBeep.stop();
    try { GhostOverlayService.stop(host.activity()); }
    catch (RuntimeException ignored) {}
    try { state().clearLocal(); }
    finally {
      try { GhostPublicPushWorker.cancel(host.activity()); }
      finally { GhostPushSdk.unregister(host.activity()); }
    }
  }

  /**
   * Delivers the stored action once and clears it; nothing happens when none is stored or the
   * document is inactive. The detail comes from JSONObject, so the action is inserted as a quoted
   * JSON string.
   */
  private void deliverPublicAction() {
    if (publicAction == null || !host.activeDocument()) return;
    String value = publicAction;
    publicAction = null;
    try {
      JSONObject detail = new JSONObject().put("version", 1).put("action", value);
      host.web().evaluateJavascript("window.dispatchEvent(new CustomEvent('ghost-native-public-push-action',{detail:"
        + detail.toString() + "}));", null);
    } catch (Exception ignored) {}
  }
}
