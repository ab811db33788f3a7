/*
 * Classifies URLs for the app into four groups: its own origin, third-party resources it may load,
 * entry URLs whose fragment carries an action token, and links it may hand to outside apps. Every
 * check starts from the shared parse step. Laboratory mode swaps the origin for a fixed loopback
 * address and port, and it disallows both the third-party resources and the android.html link.
 */
package com.milarel.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashSet;

public final class OriginPolicy {
    private final boolean laboratory;

    public OriginPolicy(boolean laboratory) { this.laboratory = laboratory; }

    public String home() {
        return laboratory ? "http://127.0.0.1:50359/" : "https://messenger.example/";
    }

    private URI parse(String value) {
        // Backslashes are refused outright. Only absolute, hierarchical URIs that have a host and
        // no user info are returned; every other case yields null.
        if (value == null || value.indexOf('\\') >= 0) return null;
        try {
            URI uri = new URI(value);
            if (!uri.isAbsolute() || uri.isOpaque() || uri.getRawUserInfo() != null || uri.getHost() == null)
                return null;
            return uri;
        } catch (URISyntaxException error) {
            return null;
        }
    }

    public boolean isTrusted(String value) {
        URI uri = parse(value);
        if (uri == null) return false;
        // In laboratory mode only plain HTTP to the loopback address on the fixed port counts.
        // Otherwise the URL must be HTTPS on the fixed host, with the default port or an explicit
        // 443.
        if (laboratory) {
            return "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost()) && uri.getPort() == 50359;
        }
        return "https".equals(uri.getScheme()) && "messenger.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    public boolean isAllowedResource(String value) {
        if (isTrusted(value)) return true;
        if (laboratory) return false;
        URI uri = parse(value);
        // Outside the origin, only two HTTPS shapes are allowed, both without query or fragment.
        // One is a single fixed JSON path on one host. The other is a tile path of the form
        // zoom/x/y.png with parts of 1–2, 1–9 and 1–9 digits, such as /12/2048/1361.png.
        return uri != null && "https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getRawQuery() == null && uri.getRawFragment() == null
            && (("get.geojs.io".equals(uri.getHost()) && "/v1/ip/geo.json".equals(uri.getRawPath()))
                || ("tile.openstreetmap.org".equals(uri.getHost()) && uri.getRawPath() != null
                    && uri.getRawPath().matches("/[0-9]{1,2}/[0-9]{1,9}/[0-9]{1,9}\\.png")));
    }

    public boolean isEntryUrl(String value) {
        // isTrusted fails on null first, so value.length() and the later parse always receive a
        // string that parses.
        if (!isTrusted(value) || value.length() > 1024) return false;
        URI uri = parse(value);
        // Only the root path, written as / or left empty, is accepted, and only without a query.
        if ((!"/".equals(uri.getRawPath()) && !"".equals(uri.getRawPath())) || uri.getRawQuery() != null) return false;
        String fragment = uri.getRawFragment();
        if (fragment == null || fragment.isEmpty()) return true;
        // URLDecoder turns "+" into a space, which a URI fragment does not mean; reject unencoded "+".
        if (fragment.indexOf('+') >= 0) return false;
        String decoded;
        try { decoded = URLDecoder.decode(fragment, "UTF-8"); } catch (Exception error) { return false; }
        // This fragment is compared in its raw form, while the prefixes below are matched on the
        // decoded text. Each substring offset equals the length of its prefix, for example 8 for
        // contato=.
        if ("verificar-certificado".equals(fragment)) return true;
        if (decoded.startsWith("contato=")) {
            return decoded.substring(8).matches("CT1\\.[A-Za-z0-9_-]{74}");
        }
        if (decoded.startsWith("convite=")) {
            // The invitation carries a UUID in version-4 form, whose variant digit is 8, 9, a or
            // b.
            return decoded.substring(8).matches("GC2\\.[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-"
                + "[89ab][a-f0-9]{3}-[a-f0-9]{12}\\.[a-f0-9]{48}\\.[A-Za-z0-9_-]{43}");
        }
        if (decoded.startsWith("ativar=")) {
            return decoded.substring(7).matches("PED-[A-F0-9]{16}\\.[a-f0-9]{64}");
        }
        if (decoded.startsWith("ativar-cartao=")) {
            // 42 URL-safe characters plus one character from this restricted final set form a
            // canonical 43-character unpadded base64url value.
            return decoded.substring(14).matches("CARD-[A-F0-9]{16}\\.[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
        }
        if (decoded.startsWith("recarregar=")) {
            return decoded.substring(11).matches("RCH-[A-F0-9]{16}\\.[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
        }
        return false;
    }

    public boolean isExternalLink(String value) {
        if (value == null || value.length() > 8192) return false;
        // Dial links pass when they have an optional leading plus and 3 to 20 digits.
        if (value.matches("tel:\\+?[0-9]{3,20}")) return true;
        URI uri = parse(value);
        if (uri == null || !"https".equals(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawFragment() != null) return false;
        String host = uri.getHost(), path = uri.getRawPath(), query = uri.getRawQuery();
        if (!laboratory && "messenger.example".equals(host) && "/android.html".equals(path) && query == null) return true;
        if ("wa.me".equals(host)) {
            // Chat links allow the bare root or one number of 6 to 20 digits, plus at most a
            // single text parameter without & or line breaks.
            if (path == null || !path.matches("/(?:[0-9]{6,20})?")) return false;
            return query == null || query.matches("text=[^&\\r\\n]*");
        }
        if ("www.openstreetmap.org".equals(host)) {
            return "/copyright".equals(path) && query == null;
        }
        if (!"www.google.com".equals(host) || !"/maps/dir/".equals(path) || query == null) return false;
        HashSet<String> keys = new HashSet<>();
        // Every query pair must use one of the four known keys, at most once, and the key must not
        // be empty. The -1 limit keeps empty pieces, so a trailing & fails. api=1&destination=X
        // passes, while destination=A&destination=B, or a pair without =, fails.
        for (String pair : query.split("&", -1)) {
            int equals = pair.indexOf('=');
            if (equals < 1) return false;
            String key = pair.substring(0, equals);
            boolean known = "api".equals(key) || "destination".equals(key) || "destination_place_id".equals(key)
                || "travelmode".equals(key);
            if (!known || !keys.add(key)) return false;
        }
        // A query lacking destination is refused even when all of its keys are known.
        return keys.contains("destination");
    }
}
