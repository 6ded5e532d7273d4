package de.lanrito.huelle;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Die reinen, Android-freien Regeln der nativen Anmeldung: Herkunft, Anmeldestart,
 * PKCE und die Rückkehr über das eigene URL-Schema.
 */
public final class AppAuthRules {

    private AppAuthRules() {}

    // Die Apps der Suite: Kennung und Ursprung.
    private static final Map<String, String> APPS = Map.of("pdf", "https://eu-pdf.de");

    // Schemata, die ein Unterrahmen laden darf.
    private static final Set<String> EMBEDDED = Set.of("https", "about", "data", "blob");

    /** Liegt {@code url} auf dem Ursprung von {@code origin}? */
    public static boolean origin(String url, String origin) {
        String o = url == null ? null : ShellRules.origin(url);
        return o != null && o.equals(ShellRules.origin(origin));
    }

    /** Der eigene Anmeldelink der Seite, den die App außerhalb der WebView ausführt. */
    public static boolean plainStart(String url, String origin, String app) {
        if (!origin(url, origin)) return false;
        try {
            URI u = URI.create(url);
            return ShellRules.safePath(u) != null && ShellRules.under(u.getPath(), "/anmelden");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean embeddedScheme(String scheme) {
        return scheme != null && EMBEDDED.contains(scheme.toLowerCase(Locale.ROOT));
    }

    public static boolean suite(String app) {
        return APPS.containsKey(app);
    }

    public static String base(String app) {
        return APPS.get(app);
    }

    /** {@code bytes} zufällige Bytes, base64url ohne Auffüllung. */
    public static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** PKCE S256: base64url ohne Auffüllung von SHA-256 des Verifiers. */
    public static String challenge(String verifier) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    /** Die Adresse des Anmeldestarts für diese App mit Rückkehr über das eigene Schema. */
    public static String start(String origin, String app, String scheme, String challenge, String state, String weiter) {
        return origin + "/anmelden?client=" + encode("app:" + app)
                + "&redirect_uri=" + encode(scheme + "://auth")
                + "&code_challenge=" + encode(challenge)
                + "&code_challenge_method=S256&state=" + encode(state)
                + (weiter != null ? "&weiter=" + encode(weiter) : "");
    }

    /** Code und State aus {@code <scheme>://auth?code=..&state=..}, sonst {@code null}. */
    public static Map<String, String> parseReturn(String uri, String scheme) {
        URI u;
        try {
            u = URI.create(uri);
        } catch (Exception e) {
            return null;
        }
        if (!scheme.equalsIgnoreCase(u.getScheme()) || !"auth".equals(u.getHost()) || u.getRawQuery() == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (String kv : u.getRawQuery().split("&")) {
            String[] kvParts = kv.split("=", 2);
            if (kvParts.length == 2 && (kvParts[0].equals("code") || kvParts[0].equals("state"))) {
                map.put(kvParts[0], URLDecoder.decode(kvParts[1], StandardCharsets.UTF_8));
            }
        }
        if (map.getOrDefault("code", "").isEmpty() || map.getOrDefault("state", "").isEmpty()) {
            return null;
        }
        return map;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
