package com.milarel.android;

import static org.junit.Assert.assertEquals;

import java.util.function.Predicate;

import org.junit.Test;

/**
 * Table-driven checks of OriginPolicy's predicates. Each call lists inputs that must all give the
 * same answer, so adding a case means adding a string to the right list.
 */
public class OriginPolicyTest {
    /**
     * false builds the ordinary policy and true the laboratory one. The laboratory home is the
     * loopback address checked in the first test.
     */
    private static final OriginPolicy POLICY = new OriginPolicy(false);
    private static final OriginPolicy LABORATORY = new OriginPolicy(true);
    private static final String HOME = "https://messenger.example/";
    /**
     * 44 characters drawn from the base64url alphabet. The tests cut it to 42 or 43 where a token
     * of exactly that length is needed.
     */
    private static final String B64 = "Ab-_".repeat(11);

    /**
     * The input itself is the assertion message, so a failure names the URL that broke.
     */
    private static void rule(Predicate<String> rule, boolean expected, String... values) {
        for (String value : values) assertEquals(value, expected, rule.test(value));
    }

    @Test
    public void trustedIsOnlyTheHomeOriginOrTheLaboratoryLoopback() {
        // An explicit default port 443, a path, a query, a fragment and a missing trailing slash
        // all still count as the home origin.
        rule(POLICY::isTrusted, true, HOME, "https://messenger.example:443/sala?x=1#y", "https://messenger.example");
        // Rejected: wrong scheme or port, lookalike hosts, userinfo, a backslash before '@', a
        // scheme without slashes, and a space in the host.
        rule(POLICY::isTrusted, false, null, "", "/sala", "http://messenger.example/", "https://messenger.example:8443/",
            "https://evil.example/", "https://messenger.example.evil.example/", "https://user@messenger.example/",
            "https://messenger.example\\@evil.example/", "https:messenger.example", "https://messenger example/");
        rule(LABORATORY::isTrusted, true, LABORATORY.home(), "http://127.0.0.1:50359/sala");
        // The laboratory policy accepts neither the production home nor another scheme, another
        // port or the localhost name for the same address.
        rule(LABORATORY::isTrusted, false, HOME, "https://127.0.0.1:50359/", "http://127.0.0.1:50360/", "http://localhost:50359/");
    }

    @Test
    public void resourcesAreTrustedOrTheGeoLookupAndMapTiles() {
        rule(POLICY::isAllowedResource, true, HOME + "app.js", "https://get.geojs.io/v1/ip/geo.json",
            "https://tile.openstreetmap.org/3/4/2.png", "https://tile.openstreetmap.org:443/19/123456789/1.png");
        // Only the exact geo.json path with no query passes. Tiles must use https on port 443 at
        // exactly that host and end in .png with no fragment, and zoom 100 is out of range.
        rule(POLICY::isAllowedResource, false, null, "https://get.geojs.io/v1/ip/country.json",
            "https://get.geojs.io/v1/ip/geo.json?ip=1", "http://tile.openstreetmap.org/3/4/2.png",
            "https://tile.openstreetmap.org/3/4/2.png#x", "https://tile.openstreetmap.org/100/4/2.png",
            "https://tile.openstreetmap.org/3/4/2.jpg", "https://tile.openstreetmap.org:8443/3/4/2.png",
            "https://a.tile.openstreetmap.org/3/4/2.png");
        rule(LABORATORY::isAllowedResource, true, "http://127.0.0.1:50359/app.js");
        // In the laboratory only the loopback origin serves resources, so even a valid tile URL is
        // refused.
        rule(LABORATORY::isAllowedResource, false, "https://tile.openstreetmap.org/3/4/2.png");
    }

    @Test
    public void entriesAreTheHomeWithAKnownToken() {
        String card = "A".repeat(16) + "." + B64.substring(0, 42);
        rule(POLICY::isEntryUrl, true, HOME, "https://messenger.example", HOME + "#",
            HOME + "#contato=CT1." + "x".repeat(74), HOME + "#contato%3DCT1." + "x".repeat(74),
            HOME + "#convite=GC2.0123abcd-0123-4abc-8def-0123456789ab." + "f".repeat(48) + "." + B64.substring(0, 43),
            HOME + "#ativar=PED-0123456789ABCDEF." + "a".repeat(64), HOME + "#verificar-certificado",
            HOME + "#ativar-cartao=CARD-" + card + "w", HOME + "#recarregar=RCH-" + card + "8");
        // Each near miss differs from an accepted case by one detail: 73 characters instead of 74,
        // UUID version digit 1 instead of 4, lowercase hex after PED-, CARD- in place of RCH-, or
        // a malformed escape.
        rule(POLICY::isEntryUrl, false, null, "https://evil.example/#contato=CT1." + "x".repeat(74),
            HOME + "sala#contato=CT1." + "x".repeat(74), HOME + "?x=1#contato=CT1." + "x".repeat(74),
            HOME + "#contato=CT1." + "x".repeat(73),
            HOME + "#convite=GC2.0123abcd-0123-1abc-8def-0123456789ab." + "f".repeat(48) + "." + B64.substring(0, 43),
            HOME + "#ativar=PED-0123456789abcdef." + "a".repeat(64), HOME + "#verificar%2Dcertificado",
            HOME + "#ativar-cartao=CARD-" + card + "x", HOME + "#recarregar=CARD-" + card + "8",
            HOME + "#outra=1", HOME + "#contato=%zz");
    }

    @Test
    public void externalLinksAreDialWhatsAppMapsCopyrightAndTheDownloadPage() {
        rule(POLICY::isExternalLink, true, "tel:+5511999990000", "tel:190", "https://wa.me/", "https://wa.me/5511999990000",
            "https://wa.me/?text=oi%20tudo", "https://www.openstreetmap.org/copyright", HOME + "android.html",
            "https://www.google.com/maps/dir/?api=1&destination=-23.5,-46.6&travelmode=walking");
        rule(POLICY::isExternalLink, false, null, "tel:12", "tel:+55 11", "https://wa.me/12345", "https://wa.me/?text=a&b=c",
            "https://wa.me/?phone=1", "https://wa.me/#x", "http://wa.me/", "https://wa.me:8443/",
            "https://www.openstreetmap.org/copyright?x=1", HOME + "android.html?v=2", HOME,
            "https://www.google.com/maps/dir/", "https://www.google.com/maps/dir/?api=1",
            "https://www.google.com/maps/dir/?destination=a&destination=b", "https://www.google.com/maps/dir/?destination=a&",
            "https://www.google.com/maps/dir/?destination=a&origin=b", "https://www.google.com/maps/dir/?=a",
            "https://www.google.com/maps/?destination=a", "https://wa.me/?text=" + "a".repeat(8180));
        rule(LABORATORY::isExternalLink, false, HOME + "android.html");
    }
}
