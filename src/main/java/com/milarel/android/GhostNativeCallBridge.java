/*
 * Bridges a web page shown in a WebView to native camera, microphone and speaker-route control
 * over a private WebMessage channel, and runs a time-limited capture lease for each call. open()
 * hands the page one end of a fresh channel, and receive() checks each JSON request against the
 * current document epoch and channel generation before acting on it. A capture begins with
 * prepare_capture and begin_capture, is kept alive by renew_capture and a polling expiry check,
 * and ends through stop(). stop() asks the page to release the capture and either takes its
 * cleanup acknowledgement or terminates the document on a timeout. All callbacks run on the
 * main-looper handler, so the shared fields are only touched on that thread.
 */
package com.milarel.android;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

/**
 * Holds one channel and at most one capture lease at a time; every entry point must be called on
 * the main thread, because the fields have no other guard.
 */
public final class GhostNativeCallBridge {
/**
 * Request code passed to requestPermissions; permissionResult ignores any result that carries
 * another code.
 */
public static final int MEDIA_PERMISSION_REQUEST = 9062;
/**
 * Requests whose action is not in this set are dropped without any reply.
 */
private static final java.util.Set<String> ACTIONS = new java.util.HashSet<>(java.util.Arrays.asList("status", "prepare_capture", "begin_capture", "renew_capture", "end_capture", "cleanup", "set_speaker"));
/**
 * A failure message outside this set is reported to the page as INVALID_REQUEST.
 */
private static final java.util.Set<String> ERRORS = new java.util.HashSet<>(java.util.Arrays.asList("INVALID_REQUEST", "CANCELLED", "NOT_READY", "GESTURE_REQUIRED", "CONSENT_REQUIRED", "PERMISSION_REQUIRED", "BUSY"));
/**
 * stop() replaces any reason outside this set with "cancelled" before passing it to page script.
 */
private static final java.util.Set<String> REASONS = new java.util.HashSet<>(java.util.Arrays.asList("paused", "focus_lost", "navigation", "cancelled", "destroyed", "deadline", "heartbeat_expired", "permission_revoked", "document_changed", "user_ended", "capture_cancelled"));
public interface Host extends GhostNativePushBridge.Host { void callPermissionDialog(boolean active); void terminateCaptureDocument(WebView view, int documentEpoch); boolean retainedDocument(); }
/**
 * generation rises on every open() and closePorts(), so callbacks tied to an older channel fail
 * their token comparison; expiry is a single Runnable instance so removeCallbacks can always
 * cancel it.
 */
private final Host host; private final Handler handler = new Handler(Looper.getMainLooper()); private final GhostLiveCaptureLease lease = new GhostLiveCaptureLease(); private final GhostCallAudioRoute audio; private WebMessagePort[] ports; private int generation; private boolean permissionPending; private WebView captureDocument; private Runnable cleanupTimeout; private final Runnable expiry = this::checkExpiry;
public GhostNativeCallBridge(Host host) { this.host = host; audio = new GhostCallAudioRoute(host.activity()); }
/**
 * Uses elapsedRealtime, which is monotonic and keeps counting through deep sleep, so wall-clock
 * changes cannot stretch a lease.
 */
private long now() { return SystemClock.elapsedRealtime(); }
/**
 * Accepts only the fixed https origin on the default port, with no user info and an empty or "/"
 * path; query and fragment are not checked here. A null URL or any parse RuntimeException yields
 * false.
 */
private boolean root(WebView view) { if (view == null) return false; try { Uri uri = Uri.parse(view.getUrl()); String path = uri.getEncodedPath(); return "https".equals(uri.getScheme()) && "messenger.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null && ("/".equals(path) || "".equals(path)); } catch (RuntimeException failure) { return false; } }
private boolean permissions() { return host.activity().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && host.activity().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
/**
 * A message counts as live only if it comes from the native end of the current channel, for the
 * current generation and document epoch, while the host document is active and at the root.
 */
private boolean active(WebMessagePort sender, int epoch, int token) { return ports != null && ports[0] == sender && generation == token && host.documentEpoch() == epoch && host.activeDocument() && root(host.web()); }
/**
 * Used during the stop phase: the lease must be stopping and owned by this epoch and generation,
 * and the capture document must still be the current, retained WebView.
 */
private boolean ackScope(WebMessagePort sender, int epoch, int token) { return ports != null && ports[0] == sender && generation == token && lease.stopping() && lease.ownerEpoch() == epoch && lease.ownerGeneration() == token && host.documentEpoch() == epoch && host.web() == captureDocument && host.retainedDocument() && root(captureDocument); }
/**
 * Does nothing while a channel exists, a capture is held, or the document is inactive or off the
 * root. The generation is bumped before the channel is created, and a malformed channel leaves
 * ports null.
 */
public void open() { if (ports != null || lease.hasCapture() || !host.activeDocument() || !root(host.web())) return; final int epoch = host.documentEpoch(); final int token = ++generation; try { ports = host.web().createWebMessageChannel(); if (ports == null || ports.length != 2) { ports = null; return; } ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
// The ready message moves ports[1] to the page and is delivered only to the fixed origin. Any
// failure closes the ports, which bumps the generation again and invalidates this callback.
@Override public void onMessage(WebMessagePort sender, WebMessage message) { if (!active(sender, epoch, token) && !ackScope(sender, epoch, token)) return; receive(sender, message, epoch, token); } }, handler); org.json.JSONObject ready = new org.json.JSONObject().put("type", "ghost_native_call_bridge").put("version", 1).put("apkVersion", 12).put("documentEpoch", epoch).put("generation", token); host.web().postWebMessage(new WebMessage(ready.toString(), new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example")); } catch (Exception failure) { closePorts(); } }
/**
 * Bumps the generation and clears the field before closing, so a message still in flight on the
 * old port is rejected; close failures are ignored so every port gets a close attempt.
 */
private void closePorts() { generation++; WebMessagePort[] current = ports; ports = null; if (current == null) return; for (WebMessagePort port : current) try { port.close(); } catch (RuntimeException ignored) {} }
/**
 * While a capture is held, the ports stay open so the page's cleanup acknowledgement can still
 * arrive; stop() handles the teardown instead.
 */
public void invalidate(String reason) { lease.clearPrepared(); permissionPending = false; host.callPermissionDialog(false); if (lease.hasCapture()) { stop(reason); return; } closePorts(); }
public void close() { invalidate("cancelled"); }
/**
 * Returns true only when the capture document itself navigates. It still fires the page's end
 * event through stop(), then tears down at once without waiting for an acknowledgement: it cancels
 * the pending cleanup timeout, resets the lease and terminates the document directly.
 */
public boolean beforeNavigation(WebView source) { if (!lease.hasCapture() || captureDocument != source) { invalidate("navigation"); return false; } int epoch = lease.ownerEpoch(); stop("navigation"); handler.removeCallbacks(expiry); if (cleanupTimeout != null) handler.removeCallbacks(cleanupTimeout); cleanupTimeout = null; lease.reset(); captureDocument = null; closePorts(); host.terminateCaptureDocument(source, epoch); return true; }
/**
 * Hard teardown with no end event sent to the page; it restores audio and clears every timer, flag
 * and port.
 */
public void destroy() { audio.restore(); handler.removeCallbacks(expiry); if (cleanupTimeout != null) handler.removeCallbacks(cleanupTimeout); cleanupTimeout = null; permissionPending = false; lease.reset(); captureDocument = null; closePorts(); }
/**
 * checkExpiry runs first so an expired lease is stopped before the decision. The requested origin
 * must be the bare root with no query or fragment, and the ternary returns true only when every
 * condition holds.
 */
public boolean permitCombinedCapture(String requested) { checkExpiry(); boolean approved; try { Uri uri = Uri.parse(requested); String path = uri.getEncodedPath(); approved = "https".equals(uri.getScheme()) && "messenger.example".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null && uri.getEncodedQuery() == null && uri.getEncodedFragment() == null && ("/".equals(path) || "".equals(path)); } catch (RuntimeException failure) { approved = false; } return !host.activeDocument() || !root(host.web()) || !approved || !permissions() || !lease.live(host.documentEpoch(), generation, now()) ? false : true; }
/**
 * Polls at most every 250 ms and at least 1 ms later, e.g. 5000 ms remaining gives 250 and 0 or a
 * negative remainder gives 1.
 */
private void scheduleExpiry() { handler.removeCallbacks(expiry); if (!lease.hasCapture() || lease.stopping()) return; long delay = lease.remaining(host.documentEpoch(), generation, now()); handler.postDelayed(expiry, Math.min(250L, Math.max(1L, delay))); }
/**
 * The lease's own reason wins; otherwise a swapped, inactive or off-root document gives
 * document_changed. With no reason it reschedules itself, which keeps the polling loop going.
 */
private void checkExpiry() { if (!lease.hasCapture() || lease.stopping()) return; String reason = lease.expiryReason(host.documentEpoch(), generation, now(), permissions()); if (reason == null) { if (!host.activeDocument() || host.web() != captureDocument || !root(captureDocument)) reason = "document_changed"; } if (reason != null) { stop(reason); return; } scheduleExpiry(); }
// Asks the page to release its capture; if it does not acknowledge within 250 ms the capture document is terminated.
private void stop(String requestedReason) { if (!lease.hasCapture() || lease.stopping()) return; final String reason = REASONS.contains(requestedReason) ? requestedReason : "cancelled"; audio.restore(); final String leaseId = lease.beginStop(); final int epoch = lease.ownerEpoch(); final int token = lease.ownerGeneration(); final WebView source = captureDocument; handler.removeCallbacks(expiry); cleanupTimeout = () -> { if (lease.stopping() && lease.owns(leaseId, epoch, token)) { lease.reset(); captureDocument = null; closePorts(); cleanupTimeout = null; host.terminateCaptureDocument(source, epoch); } }; handler.postDelayed(cleanupTimeout, GhostLiveCaptureLease.CLEANUP_MS); try { source.evaluateJavascript("(()=>{const id=" + org.json.JSONObject.quote(leaseId) + ",reason=" + org.json.JSONObject.quote(reason) + ";dispatchEvent(new CustomEvent('ghost-native-call-ended',{detail:{leaseId:id,reason}}));let result;try{result=typeof window.__ghostStopLiveCallCapture==='function'?window.__ghostStopLiveCallCapture(id,reason):null;}catch(_){result=null;}if(typeof window.__ghostNativeCallCaptureCleanup==='function')window.__ghostNativeCallCaptureCleanup(id,reason,result);})()", null); } catch (RuntimeException ignored) {} }
/**
 * Requires exactly these keys and no extras, so exact(payload) with no names accepts only an empty
 * object; null gives false.
 */
private static boolean exact(org.json.JSONObject object, String... names) { if (object == null || object.length() != names.length) return false; for (String name : names) if (!object.has(name)) return false; return true; }
/**
 * Rejects doubles, strings and booleans, so a version written as 1.0 fails with INVALID_REQUEST.
 */
private static long integer(org.json.JSONObject object, String name) throws Exception { Object value = object.get(name); if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("INVALID_REQUEST"); return object.getLong(name); }
/**
 * Oversized data and messages that carry ports are dropped silently, with any ports closed. Errors
 * thrown from here are mapped through ERRORS and replied to, but reply() drops them when requestId
 * is not a UUID, so malformed JSON gets no answer.
 */
private void receive(WebMessagePort sender, WebMessage message, int epoch, int token) { String requestId = ""; String action = ""; try { if (message == null || message.getData() == null || message.getData().length() > 1024) return; WebMessagePort[] received = message.getPorts(); if (received != null && received.length > 0) { for (WebMessagePort item : received) try { item.close(); } catch (RuntimeException ignored) {} return; } org.json.JSONObject request = new org.json.JSONObject(message.getData()); requestId = request.optString("requestId", ""); action = request.optString("action", ""); if (!GhostLiveCaptureLease.uuid(requestId) || !ACTIONS.contains(action)) return; if (!exact(request, "type", "version", "documentEpoch", "generation", "requestId", "action", "payload") || !"ghost_native_call_request".equals(request.get("type")) || integer(request, "version") != 1 || integer(request, "documentEpoch") != epoch || integer(request, "generation") != token || !(request.get("payload") instanceof org.json.JSONObject)) throw new IllegalArgumentException("INVALID_REQUEST"); org.json.JSONObject payload = request.getJSONObject("payload");
// While a capture is stopping, only the page's cleanup acknowledgement is accepted.
if (lease.stopping()) { if ("cleanup".equals(action) && ackScope(sender, epoch, token)) { if (!exact(payload, "leaseId", "stopped") || !Boolean.TRUE.equals(payload.get("stopped")) || !(payload.get("leaseId") instanceof String) || !lease.acknowledge(payload.getString("leaseId"), epoch, token)) return; if (cleanupTimeout != null) handler.removeCallbacks(cleanupTimeout); cleanupTimeout = null; captureDocument = null; closePorts(); handler.post(this::open); } return; }
// Outside the stop phase, a sender that passed only ackScope is refused; reply() then sends
// nothing because the channel is not active.
if (!active(sender, epoch, token)) throw new IllegalArgumentException("CANCELLED");
// A cleanup that arrives when nothing is stopping is ignored with no reply.
if ("cleanup".equals(action)) return;
// speakerEnabled is reported true only while the lease is live.
if ("status".equals(action)) { if (!exact(payload)) throw new IllegalArgumentException("INVALID_REQUEST"); boolean live = lease.live(epoch, token, now()); org.json.JSONObject data = new org.json.JSONObject().put("apkVersion", 12).put("available", true).put("speakerSupported", audio.supported()).put("speakerEnabled", live && audio.enabled()); reply(sender, epoch, token, requestId, action, data, null); return; }
// The gesture is consumed even when permission is still needed. The page first gets prepared
// false, and a failed permission request rolls back the pending flag and the dialog state.
if ("prepare_capture".equals(action)) { if (!exact(payload) || permissionPending || lease.hasCapture()) throw new IllegalArgumentException("BUSY"); if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED"); host.consumeUserGesture(); lease.clearPrepared(); if (permissions()) { lease.prepare(epoch, token, now()); reply(sender, epoch, token, requestId, action, new org.json.JSONObject().put("prepared", true), null); } else { reply(sender, epoch, token, requestId, action, new org.json.JSONObject().put("prepared", false), null); permissionPending = true; host.callPermissionDialog(true); try { host.activity().requestPermissions(new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO }, MEDIA_PERMISSION_REQUEST); } catch (RuntimeException failure) { permissionPending = false; host.callPermissionDialog(false); } } return; }
// callEpoch and remainingMs must be whole numbers. The capture document is taken as the current
// WebView, and the returned remainingMs is what the lease computes after begin, not the requested
// value.
if ("begin_capture".equals(action)) { if (!exact(payload, "callId", "callEpoch", "remainingMs") || !(payload.get("callId") instanceof String)) throw new IllegalArgumentException("INVALID_REQUEST"); if (!permissions()) throw new IllegalArgumentException("PERMISSION_REQUIRED"); String leaseId = java.util.UUID.randomUUID().toString(); lease.begin(epoch, token, payload.getString("callId"), integer(payload, "callEpoch"), integer(payload, "remainingMs"), now(), leaseId); captureDocument = host.web(); audio.begin(); scheduleExpiry(); org.json.JSONObject data = new org.json.JSONObject().put("leaseId", leaseId).put("remainingMs", lease.remaining(epoch, token, now())).put("speakerSupported", audio.supported()).put("speakerEnabled", audio.enabled()); reply(sender, epoch, token, requestId, action, data, null); return; }
// Renewal needs both the lease id and the remaining time; a bare lease id is refused.
if ("renew_capture".equals(action)) { if (!(exact(payload, "leaseId", "remainingMs") || exact(payload, "leaseId")) || !(payload.get("leaseId") instanceof String)) throw new IllegalArgumentException("INVALID_REQUEST"); String leaseId = payload.getString("leaseId"); if (!exact(payload, "leaseId", "remainingMs") || !permissions()) throw new IllegalArgumentException("PERMISSION_REQUIRED"); org.json.JSONObject data = new org.json.JSONObject().put("remainingMs", lease.renew(leaseId, epoch, token, integer(payload, "remainingMs"), now())); scheduleExpiry(); reply(sender, epoch, token, requestId, action, data, null); return; }
// Here the opposite shape is required: a bare lease id is accepted, and one with remainingMs gets
// CANCELLED. The success reply is posted before the stop sequence starts.
if ("end_capture".equals(action)) { if (!(exact(payload, "leaseId", "remainingMs") || exact(payload, "leaseId")) || !(payload.get("leaseId") instanceof String)) throw new IllegalArgumentException("INVALID_REQUEST"); if (!(exact(payload, "leaseId") && lease.owns(payload.getString("leaseId"), epoch, token))) throw new IllegalArgumentException("CANCELLED"); reply(sender, epoch, token, requestId, action, new org.json.JSONObject(), null); stop("user_ended"); return; }
// Needs a fresh gesture, a live lease owned by this sender and an unchanged capture document. The
// reply carries the state audio.set actually reached, which may differ from the request.
if ("set_speaker".equals(action)) { if (!exact(payload, "leaseId", "enabled") || !(payload.get("leaseId") instanceof String) || !(payload.get("enabled") instanceof Boolean)) throw new IllegalArgumentException("INVALID_REQUEST"); if (!permissions() || !lease.owns(payload.getString("leaseId"), epoch, token) || !lease.live(epoch, token, now()) || captureDocument != host.web()) throw new IllegalArgumentException("CANCELLED"); if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED"); host.consumeUserGesture(); boolean enabled = audio.set(payload.getBoolean("enabled")); org.json.JSONObject data = new org.json.JSONObject().put("speakerSupported", audio.supported()).put("speakerEnabled", enabled); reply(sender, epoch, token, requestId, action, data, null); return; }
} catch (Exception failure) { String code = failure.getMessage(); if (!ERRORS.contains(code)) code = "INVALID_REQUEST"; reply(sender, epoch, token, requestId, action, null, code); } }
/**
 * Results for stale channels or non-UUID request ids are dropped; a failed post invalidates the
 * bridge with "cancelled".
 */
private void reply(WebMessagePort sender, int epoch, int token, String requestId, String action, org.json.JSONObject data, String code) { if (!GhostLiveCaptureLease.uuid(requestId) || !active(sender, epoch, token)) return; try { org.json.JSONObject response = new org.json.JSONObject().put("type", "ghost_native_call_result").put("version", 1).put("documentEpoch", epoch).put("generation", token).put("requestId", requestId).put("action", action).put("ok", code == null); if (code == null) response.put("data", data); else response.put("error", code); sender.postMessage(new WebMessage(response.toString())); } catch (Exception failure) { invalidate("cancelled"); } }
/**
 * Grant results are not read here: the prepared state is cleared either way, so the page must call
 * prepare_capture again on a fresh channel. The posted open() does nothing if a channel is still
 * open.
 */
public boolean permissionResult(int requestCode, String[] permissions, int[] results) { if (requestCode != MEDIA_PERMISSION_REQUEST) return false; permissionPending = false; lease.clearPrepared(); host.callPermissionDialog(false); handler.post(this::open); return true; }
}
