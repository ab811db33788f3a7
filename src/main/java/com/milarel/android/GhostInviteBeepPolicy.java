/*
 * Decides whether an invite alert may make a sound. Event ids, which must be 64 lowercase hex
 * characters, are remembered for five minutes so repeats report DUPLICATE, with at most 64
 * remembered at once. Audible alerts from claim and claimSystem share one 1.5 s coalescing window.
 * Both public entry points lock on the instance.
 */
package com.milarel.android;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class GhostInviteBeepPolicy {
    public static final int MAX_EVENTS = 64;
    public static final long COALESCE_MS = 1_500L;
    public static final long RETAIN_MS = 300_000L;
    private static final Pattern EVENT = Pattern.compile("[a-f0-9]{64}");
    private final Map<String, Long> seen = new LinkedHashMap<>();
    private long nextAudible = -1L;
    private long lastNow = -1L;

    /**
     * Rejects negative times, times near overflow of now + RETAIN_MS, and times earlier than the
     * last accepted one, then drops every id whose retention has ended.
     */
    private boolean clock(long now) {
        if (now < 0L || now > Long.MAX_VALUE - RETAIN_MS
                || now < lastNow) return false;
        lastNow = now;
        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() <= now) it.remove();
        }
        return true;
    }

    /** Returns PLAYED, DUPLICATE, RATE_LIMITED or UNAVAILABLE for one lowercase hex event id. */
    public synchronized String claim(String event, long now) {
        if (event == null || !EVENT.matcher(event).matches() || !clock(now)) {
            return "UNAVAILABLE";
        }
        if (seen.containsKey(event)) return "DUPLICATE";
        if (seen.size() >= MAX_EVENTS) return "RATE_LIMITED";
        // Stored before the audible check, so a rate-limited id still reports DUPLICATE if
        // repeated. Example: claim A at 0 plays and sets nextAudible to 1500; claim B at 1000 is
        // stored but rate-limited.
        seen.put(event, now + RETAIN_MS);
        if (now < nextAudible) return "RATE_LIMITED";
        nextAudible = now + COALESCE_MS;
        return "PLAYED";
    }

    /** Coalesces alerts without accepting or storing any event id. */
    public boolean claimSystem(long now) {
        // Uses the same nextAudible as claim, so an event claim within 1.5 s silences this and the
        // reverse.
        synchronized (this) {
            if (!clock(now) || now < nextAudible) return false;
            nextAudible = now + COALESCE_MS;
            return true;
        }
    }

    public synchronized int retained() { return seen.size(); }
}
