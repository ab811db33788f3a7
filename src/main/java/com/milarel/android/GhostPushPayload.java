/*
 * Validates incoming push data against fixed schemas and holds the accepted promotion fields.
 * parse requires exactly the eight REQUIRED keys plus an optional imageUrl, checks each value's
 * format and length, and requires an expiry within one hour of now. It returns null on any
 * mismatch instead of throwing. publicAction checks a separate four-key wake message whose values
 * are typed rather than strings. data() rebuilds the string map that parse accepts, so a payload
 * can be parsed again while it is still unexpired.
 */
package com.milarel.android;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GhostPushPayload {
    public static final String PACKAGE = "com.milarel.android";
    public static final String PROJECT = "your-project-id";
    public static final String CHANNEL = "ghost_promotions_v1";
    public static final String WORK_TAG = "ghost-public-promotion-v1";
    /**
     * One hour, 3,600,000 ms; both parse and publicAction reject any expiry farther ahead than
     * this.
     */
    public static final long MAX_TTL_MILLIS = 60L * 60L * 1000L;
    /**
     * 1 MiB limit, applied to the image's declared length and to the bytes actually read.
     */
    public static final int MAX_IMAGE_BYTES = 1_048_576;
    /**
     * Lowercase version-4 UUID form whose variant digit is 8, 9, a or b.
     */
    private static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}";
    private static final Set<String> REQUIRED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("version", "type", "campaignId", "title", "body", "action", "installationId", "expiresAt")));
    private static final Set<String> ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("home", "recharge", "plans", "guide", "account", "none")));
    private static final Set<String> TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ADMIN_PROMOTION", "ADMIN_NOTICE", "ADMIN_TEST")));
    /**
     * imageUrl is null when the payload had no imageUrl key; every other field is non-null after
     * parse.
     */
    public final String type; public final String campaignId; public final String title; public final String body; public final String action; public final String installationId; public final String imageUrl; public final long expiresAt;
    private GhostPushPayload(Map<String,String> data, long expires) { type=data.get("type"); campaignId=data.get("campaignId"); title=data.get("title"); body=data.get("body"); action=data.get("action"); installationId=data.get("installationId"); imageUrl=data.get("imageUrl"); expiresAt=expires; }
    public static boolean uuid(String value) { return value != null && value.matches(UUID); }
    public static boolean ownerHash(String value) { return value != null && value.matches("[a-f0-9]{64}"); }
    public static boolean action(String value) { return ACTIONS.contains(value); }
    /**
     * Accepts 20 to 4096 characters drawn from letters, digits, colon, underscore and hyphen.
     */
    public static boolean token(String value) { return value != null && value.matches("[A-Za-z0-9:_-]{20,4096}"); }

    /**
     * A null key set passes, while any null key or key starting with gcm.n. or gcm.notification.
     * fails the whole set.
     */
    public static boolean sdkFieldsAllowed(Set<String> keys) {
        if (keys == null) return true;
        for (String key : keys) if (key == null || key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return false;
        return true;
    }

    // Accepts only the exact wake-signal schema and returns its action, otherwise null.
    public static String publicAction(Map<String,?> data, boolean hasNotification, boolean recipientMatches, long localEpoch, long now) {
        Set<String> exact = new HashSet<>(Arrays.asList("version","action","epoch","expiresAt"));
        // The key set must equal the four names exactly, so one extra or missing key returns null.
        if (data == null || hasNotification || !recipientMatches || !data.keySet().equals(exact)) return null;
        Object version=data.get("version"), action=data.get("action"), epoch=data.get("epoch"), expires=data.get("expiresAt");
        // version must be the Integer 1 and epoch a Long equal to localEpoch; an epoch boxed as
        // Integer fails even when numerically equal.
        if (!(version instanceof Integer) || (Integer)version != 1 || !(action instanceof String) || !action((String)action) || !(epoch instanceof Long) || (Long)epoch != localEpoch || !(expires instanceof Long)) return null;
        // With now at 1000, an expiry of 3,601,000 passes and 3,601,001 is rejected.
        long exp = (Long)expires; if (exp <= now || exp - now > MAX_TTL_MILLIS) return null; return (String)action;
    }
    /**
     * Only an https URL on this fixed path with a UUID file name and a jpg, png or webp extension
     * matches.
     */
    public static boolean image(String value) { return value != null && value.matches("https://media\\.example/push-media/" + UUID + "\\.(jpg|png|webp)"); }

    private static boolean text(String value, int max) {
        // Requires non-blank text with no leading or trailing whitespace and no longer than max.
        // Control characters, bidirectional embedding or isolate characters, and the substring
        // "GC2." are all rejected.
        return value != null && !value.trim().isEmpty() && value.length() <= max && value.equals(value.trim()) && !value.matches("(?s).*[\\x00-\\x1f\\x7f\\u202a-\\u202e\\u2066-\\u2069].*") && !value.contains("GC2.");
    }

    public static GhostPushPayload parse(Map<String,String> data, long now) {
        // Together with the loop below, this size range admits exactly the required keys plus at
        // most imageUrl.
        if (data == null || !data.keySet().containsAll(REQUIRED) || data.size() < REQUIRED.size() || data.size() > REQUIRED.size() + 1) return null;
        for (String key : data.keySet()) if (!REQUIRED.contains(key) && !"imageUrl".equals(key)) return null;
        if (!"1".equals(data.get("version")) || !TYPES.contains(data.get("type")) || !uuid(data.get("campaignId")) || !uuid(data.get("installationId")) || !text(data.get("title"), 60) || !text(data.get("body"), 160) || !action(data.get("action"))) return null;
        // The pattern allows 1 to 16 digits with no leading zero, so parseLong cannot overflow
        // here.
        String expiresText = data.get("expiresAt"); if (expiresText == null || !expiresText.matches("[1-9][0-9]{0,15}")) return null; long exp; try { exp = Long.parseLong(expiresText); } catch (NumberFormatException e) { return null; }
        // 9,007,199,254,740,991 is 2^53 - 1, the largest integer a double holds exactly. The
        // expiry must also fall after now and within MAX_TTL_MILLIS.
        if (exp > 9_007_199_254_740_991L || exp <= now || exp - now > MAX_TTL_MILLIS || (data.containsKey("imageUrl") && !image(data.get("imageUrl")))) return null; return new GhostPushPayload(data, exp);
    }

    /**
     * Always writes version "1" and omits imageUrl when it is null, matching what parse requires;
     * the returned map cannot be modified.
     */
    public Map<String,String> data() { Map<String,String> data=new HashMap<>(); data.put("version","1"); data.put("type",type); data.put("campaignId",campaignId); data.put("title",title); data.put("body",body); data.put("action",action); data.put("installationId",installationId); data.put("expiresAt",Long.toString(expiresAt)); if (imageUrl != null) data.put("imageUrl",imageUrl); return Collections.unmodifiableMap(data); }
}
