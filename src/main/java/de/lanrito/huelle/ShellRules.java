package de.lanrito.huelle;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Die reine, Android-freie Entscheidungslogik der Hülle: wohin eine URL
 * führt (In-App, Suiten-App, Browser, System), wie eingehende URLs in die
 * Hülle geleitet werden und wohin nach der Anmeldung zurückgekehrt werden darf.
 */
public final class ShellRules {

    private ShellRules() {}

    // -- reine Helfer ------------------------------------------------------------

    /**
     * Scheme://host[:port] eines absoluten URL, lowercase, Standardport
     * entfallend. {@code null} bei allem Ungültigen oder mit Benutzerangabe.
     */
    public static String origin(String url) {
        try {
            URI u = URI.create(url);
            // A URL with user info yields null, so it can never count as an own origin.
            if (u.getScheme() == null || u.getHost() == null || u.getUserInfo() != null) {
                return null;
            }
            String scheme = u.getScheme().toLowerCase(Locale.ROOT);
            int port = u.getPort();
            boolean defaultPort = port == -1 || (scheme.equals("https") && port == 443)
                    || (scheme.equals("http") && port == 80);
            return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT)
                    + (defaultPort ? "" : ":" + port);
        } catch (Exception e) {
            return null;
        }
    }

    /** {@code p} liegt unter {@code base} (Segmentgrenze), {@code base} darf nie leer sein. */
    static boolean under(String p, String base) {
        // Trailing slashes are dropped, so a base of "/" becomes empty and never matches. Example:
        // "/konto/x" is under "/konto", "/kontoauszug" is not.
        String b = base.replaceAll("/+$", "");
        if (b.isEmpty()) {
            return false;
        }
        return p.equals(b) || p.startsWith(b + "/");
    }

    /**
     * Pfad-Prüfung: null = gefährlich. Abgelehnt werden Steuerzeichen und
     * Leerzeichen, Backslash, Punkt-Segmente, encodierte / \ . und eine URL,
     * deren Query oder Fragment einen Auth-Parameter trägt.
     */
    static String safePath(URI u) {
        String p = u.getPath() != null && !u.getPath().isEmpty() ? u.getPath() : "/";
        if (p.contains("\\")) return null;
        for (char c : p.toCharArray()) {
            // getPath is already decoded, so "%20" or an encoded control character is caught here
            // as well.
            if (c <= 0x20 || c == 0x7f) return null;
        }
        for (String s : p.split("/")) {
            if (s.equals("..") || s.equals(".")) return null;
        }
        String raw = u.getRawPath() == null ? "" : u.getRawPath();
        // The decoded path can no longer tell "%2f" from "/", so encoded dot, slash and backslash
        // are rejected on the raw path, even inside a segment.
        if (raw.matches("(?i).*%2[ef].*|.*%5c.*")) return null;
        for (String q : new String[] {u.getRawQuery(), u.getRawFragment()}) {
            if (q == null) continue;
            // Only the keys count, compared case-insensitively. Values are ignored.
            for (String kv : q.split("&")) {
                String[] kvParts = kv.split("=", 2);
                String k = kvParts[0].toLowerCase(Locale.ROOT);
                if (AUTH_KEYS.contains(k)) return null;
            }
        }
        return p;
    }

    // Parameter, die eine URL nach Auth aussehen lassen.
    static final Set<String> AUTH_KEYS = Set.of(
            "code", "state", "token", "access_token", "refresh_token",
            "id_token", "client_id", "redirect_uri", "response_type",
            "code_challenge", "challenge", "verifier");

    // Eigene Identitäts-/Auth-Strecken, die auch außerhalb des Starts im Fenster bleiben.
    static final String[] IN_APP_PATHS = {
            "/anmelden", "/anmeldung", "/api/anmeldung", "/auth", "/oidc", "/konto", "/app/suite"
    };

    /** Darf der Pfad im Fenster bleiben? */
    static boolean inWindow(Config cfg, String pathname) {
        // The outside list is checked first, so it overrides both start and IN_APP_PATHS.
        for (String x : cfg.outside) {
            if (under(pathname, x)) return false;
        }
        if (under(pathname, cfg.start)) return true;
        for (String p : IN_APP_PATHS) {
            if (under(pathname, p)) return true;
        }
        return false;
    }

    /** Dieselbe URL auf dem harten Ursprung: Pfad, Query und Fragment bleiben. */
    static String onOwnOrigin(Config cfg, URI u) {
        // Raw parts keep the original encoding. A port or user info on the alias is dropped.
        StringBuilder out = new StringBuilder(cfg.origin)
                .append(u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath());
        if (u.getRawQuery() != null) out.append('?').append(u.getRawQuery());
        if (u.getRawFragment() != null) out.append('#').append(u.getRawFragment());
        return out.toString();
    }

    // -- Daten -------------------------------------------------------------------

    public enum Kind { IN_APP, SUITE_APP, BROWSER, SYSTEM, PASS, BLOCK, SELF }

    public static final class Decision {
        public final Kind kind;
        public final String url;
        public final String fallback;

        Decision(Kind kind, String url, String fallback) {
            this.kind = kind;
            this.url = url;
            this.fallback = fallback;
        }
    }

    /** Eine Suite-App — für das Trennwerk reicht das Nötige. */
    public static final class SuiteApp {
        public final String id;
        public final String scheme;
        public final List<String> origins;
        public final String base;
        public final boolean root;
        public final String handover; // "pfad" | "open" | sonst unverändert

        public SuiteApp(String id, String scheme, List<String> origins, String base,
                        boolean root, String handover) {
            this.id = id;
            this.scheme = scheme;
            // The list is copied here. A null base becomes "", which under() never matches, so
            // such an app is only reachable as a root app.
            this.origins = Collections.unmodifiableList(new ArrayList<>(origins));
            this.base = base == null ? "" : base;
            this.root = root;
            this.handover = handover;
        }
    }

    /**
     * Geführter Ort und Suite. {@code aliases} sind zusätzliche Ursprünge, die
     * wie der eigene {@code origin} behandelt werden.
     */
    public static final class Config {
        public final String id;
        public final String origin;
        public final List<String> aliases;
        public final String start;
        public final List<String> schemes;
        public final List<String> outside;
        public final List<SuiteApp> suite;

        public Config(String id, String origin, List<String> aliases, String start,
                      List<String> schemes, List<String> outside, List<SuiteApp> suite) {
            this.id = id;
            this.origin = origin;
            this.aliases = aliases;
            this.start = start;
            this.schemes = schemes;
            this.outside = outside;
            this.suite = suite;
        }

        /** Ist der Ursprung der harte {@code origin} oder einer der {@code aliases}? */
        boolean own(String url) {
            if (url == null) return false;
            if (url.equalsIgnoreCase(origin)) return true;
            for (String a : aliases) {
                if (a.equalsIgnoreCase(url)) return true;
            }
            return false;
        }
    }

    // -- Handover ----------------------------------------------------------------

    /** Die URL, die im Schwester-Tool geöffnet wird — je nach dessen Handover-Art. */
    public static String handover(SuiteApp app, String url) {
        if ("pfad".equals(app.handover)) {
            URI u = URI.create(url);
            String path = (u.getRawPath() == null ? "" : u.getRawPath()).replaceAll("^/+", "");
            return app.scheme + "://" + path + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        }
        if ("open".equals(app.handover)) {
            // Produces the "open?u=" form that route() unpacks again.
            return app.scheme + "://open?u=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
        }
        return url;
    }

    // -- Entscheidung ------------------------------------------------------------

    /**
     * {@code intercept} = die Navigation wird gerade abgefangen. Nur dann wird
     * ein fremder Ort zur Suiten-App oder zum Browser; sonst läuft er durch (PASS).
     */
    public static Decision decide(Config cfg, String url, boolean intercept) {
        URI u;
        try {
            u = URI.create(url);
        } catch (Exception e) {
            // Unparsable URLs are blocked, not passed through.
            return new Decision(Kind.BLOCK, url, null);
        }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);

        switch (scheme) {
            case "http":
            case "https": {
                String origin = origin(url);
                String safe = safePath(u);
                if (cfg.own(origin)) {
                    // Auf dem harten Ursprung bleibt die URL unverändert, auf einem
                    // Alias wird auf den harten Ursprung umgeschrieben.
                    String inApp = origin.equalsIgnoreCase(cfg.origin) ? url : onOwnOrigin(cfg, u);
                    String p = (u.getPath() != null && !u.getPath().isEmpty()) ? u.getPath() : "/";
                    // Ein eigener Pfad außerhalb des Fensters geht an eine Suiten-App
                    // oder in den Browser.
                    if (intercept && !inWindow(cfg, p)) {
                        if (safe != null) {
                            // Alias URLs are mapped as if they were on the hard origin. The root
                            // fallback stays off for own paths.
                            SuiteApp app = suiteAppFor(cfg, cfg.origin, safe, false);
                            if (app != null) return new Decision(Kind.SUITE_APP, handover(app, url), url);
                        }
                        return new Decision(Kind.BROWSER, url, null);
                    }
                    return new Decision(Kind.IN_APP, inApp, null);
                }
                // Foreign http(s) URLs that are not being intercepted pass through unchanged.
                if (!intercept) return new Decision(Kind.PASS, url, null);
                // Only https URLs are handed to suite apps. Foreign http always goes to the
                // browser.
                if (scheme.equals("https") && safe != null && origin != null) {
                    // Die Wurzel eines Ursprungs zählt nur ohne Query/Fragment als
                    // Einsprung in eine Root-App.
                    SuiteApp app = suiteAppFor(cfg, origin, safe,
                            "/".equals(safe) && u.getRawQuery() == null && u.getRawFragment() == null);
                    if (app != null) return new Decision(Kind.SUITE_APP, handover(app, url), url);
                }
                return new Decision(Kind.BROWSER, url, null);
            }
            case "mailto":
            case "tel":
            case "sms":
            case "geo":
            case "market":
                return new Decision(Kind.SYSTEM, url, null);
            case "blob":
            case "data":
            case "about":
                return new Decision(Kind.PASS, url, null);
            default: {
                // Eigene Schemes (auch die "-test"-Variante) gehen an die App selbst.
                for (String s : cfg.schemes) {
                    if (s.equalsIgnoreCase(scheme) || (s + "-test").equalsIgnoreCase(scheme)) {
                        return new Decision(Kind.SELF, url, null);
                    }
                }
                // Schemes der Suiten-Apps öffnet das System, alles andere wird blockiert.
                for (SuiteApp a : cfg.suite) {
                    // The scheme is already lowercase, so only lowercase suite schemes match here.
                    if (a.scheme.equals(scheme)) return new Decision(Kind.SYSTEM, url, null);
                }
                return new Decision(Kind.BLOCK, url, null);
            }
        }
    }

    /**
     * Die Suiten-App mit der längsten passenden Basis für Ursprung und Pfad;
     * mit {@code allowRoot} ersatzweise eine Root-App dieses Ursprungs.
     */
    static SuiteApp suiteAppFor(Config cfg, String origin, String pathname, boolean allowRoot) {
        SuiteApp best = null;
        for (SuiteApp app : cfg.suite) {
            // The app this config belongs to is never its own handover target.
            if (app.id.equals(cfg.id)) continue;
            // contains is case-sensitive and origin() lowercases, so the origins in a suite app
            // must be lowercase.
            if (!app.origins.contains(origin)) continue;
            if (!under(pathname, app.base)) continue;
            // The longest base wins. With equal lengths, the earlier app in the list is kept.
            if (best == null || app.base.length() > best.base.length()) best = app;
        }
        if (best != null) return best;
        if (!allowRoot) return null;
        // The first root app in list order wins.
        for (SuiteApp app : cfg.suite) {
            if (app.id.equals(cfg.id) || !app.root || !app.origins.contains(origin)) continue;
            return app;
        }
        return null;
    }

    // -- URL-Verteilung (eingehende URLs in die Hülle) ---------------------------

    /**
     * Die In-App-URL für eine eingehende URL, oder {@code null}, wenn sie nicht
     * eingelassen wird.
     */
    public static String route(Config cfg, String url) {
        // Ein blankes "scheme://" öffnet den Start.
        if (url != null && url.matches("[A-Za-z][A-Za-z0-9+.-]*://")) {
            String scheme = url.substring(0, url.indexOf(':')).toLowerCase(Locale.ROOT);
            for (String s : cfg.schemes) {
                if (s.equalsIgnoreCase(scheme)) return cfg.origin + cfg.start;
            }
            return null;
        }
        URI u;
        try {
            u = URI.create(url);
        } catch (Exception e) {
            return null;
        }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            boolean self = false;
            for (String s : cfg.schemes) {
                if (s.equalsIgnoreCase(scheme) || (s + "-test").equalsIgnoreCase(scheme)) {
                    self = true;
                }
            }
            // Own-scheme URLs with user info or a port are never let in.
            if (self && u.getUserInfo() == null && u.getPort() == -1) {
                String host = u.getHost() == null ? "" : u.getHost();
                // The "auth" host of the own scheme is never routed into the shell.
                if (host.equals("auth")) return null;
                if (host.equals("open")) {
                    // "scheme://open?u=<URL>" trägt die eigentliche Ziel-URL.
                    String target = null;
                    if (u.getRawQuery() != null) {
                        for (String kv : u.getRawQuery().split("&")) {
                            String[] kvParts = kv.split("=", 2);
                            // If "u" appears more than once, the last occurrence wins. URLDecoder
                            // also turns "+" into a space.
                            if (kvParts.length == 2 && kvParts[0].equals("u")) {
                                target = URLDecoder.decode(kvParts[1], StandardCharsets.UTF_8);
                            }
                        }
                    }
                    if (target == null) return null;
                    if (!target.startsWith("https://")
                            && !(cfg.origin.startsWith("http://") && target.startsWith("http://"))) {
                        return null;
                    }
                    return route(cfg, target);
                }
                // Host und Pfad des eigenen Schemas werden zum Pfad unter dem Start.
                String path = "/" + (host + (u.getRawPath() == null ? "" : u.getRawPath())).replaceAll("^/+", "");
                // These checks run on the raw path because that is what gets copied into the
                // result.
                if (!path.contains("\\") && !path.matches("(?i).*%2[ef].*|.*%5c.*")) {
                    for (String s : path.split("/")) {
                        if (s.equals("..") || s.equals(".")) return null;
                    }
                    String base = cfg.start.endsWith("/") ? cfg.start : cfg.start + "/";
                    String out = cfg.origin + (path.equals("/") ? cfg.start : base + path.substring(1));
                    if (u.getRawQuery() != null) {
                        String checked;
                        try {
                            // The query is checked by safePath inside the finished URL, so an auth
                            // key in it rejects the whole route.
                            checked = safePath(URI.create(out + "?" + u.getRawQuery()));
                        } catch (Exception e) {
                            return null;
                        }
                        if (checked == null) return null;
                        out = out + "?" + u.getRawQuery();
                    }
                    // The fragment is checked by safePath on its own, so an auth key in it rejects
                    // the whole route as well.
                    if (u.getRawFragment() != null && safePath(URI.create("#" + u.getRawFragment())) == null) {
                        return null;
                    }
                    return u.getRawFragment() != null ? out + "#" + u.getRawFragment() : out;
                }
            }
            return null;
        }
        String o = origin(url);
        // Incoming http(s) URLs are let in only on the own origin, with a safe path, and inside
        // the window.
        if (cfg.own(o) && safePath(u) != null && inWindow(cfg, u.getPath() != null ? u.getPath() : "/")) {
            return o.equalsIgnoreCase(cfg.origin) ? url : onOwnOrigin(cfg, u);
        }
        return null;
    }

    /**
     * Darf nach der Anmeldung zu {@code url} zurückgekehrt werden? Nur auf dem
     * Ursprung von {@code home}, nie auf eine Anmeldestrecke und nur unter {@code start}.
     */
    public static boolean mayReturnTo(String url, String home, String start) {
        if (url == null) return false;
        String o = origin(url);
        // If home has no valid origin, nothing is allowed.
        if (o == null || !o.equalsIgnoreCase(origin(home))) return false;
        try {
            String path = URI.create(url).getPath();
            if (path == null) return false;
            // Unlike IN_APP_PATHS, "/konto" and "/app/suite" are not excluded here.
            for (String p : new String[] {"/anmelden", "/anmeldung", "/auth", "/oidc", "/api/anmeldung"}) {
                if (under(path, p)) return false;
            }
            // A start of "/" allows nothing, because under() rejects an empty base.
            return under(path, start);
        } catch (Exception e) {
            return false;
        }
    }
}
