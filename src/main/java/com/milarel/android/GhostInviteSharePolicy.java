/*
 * Accepts only invite tokens of one exact shape, and wraps an accepted token into share text; text
 * throws INVALID_REQUEST for anything else.
 */
package com.milarel.android;

import java.util.Base64;

public final class GhostInviteSharePolicy {
    private GhostInviteSharePolicy() {}

    public static final String WHATSAPP = "com.whatsapp";
    public static final String BUSINESS = "com.whatsapp.w4b";

    public static boolean invite(String url) {
        if (url == null
            || !url.matches("GC2\\.[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}\\.[a-f0-9]{48}\\.[A-Za-z0-9_-]{43}"))
            return false;
        // The last segment has 43 base64url characters (258 bits). It must decode to 32 bytes and
        // re-encode to the same string, which rejects forms whose final two spare bits are
        // nonzero.
        String key = url.substring(url.lastIndexOf('.') + 1);
        try {
            byte[] raw = Base64.getUrlDecoder().decode(key);
            return raw.length == 32
                && Base64.getUrlEncoder().withoutPadding().encodeToString(raw).equals(key);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static String text(String url) {
        if (!invite(url)) throw new IllegalArgumentException("INVALID_REQUEST");
        return "https://share-portal.example/#convite=" + url
            + "\n\nGhost Chat — convite para sala protegida.\nInstale o Ghost Chat para entrar. O convite expira em até 5 minutos.";
    }
}
