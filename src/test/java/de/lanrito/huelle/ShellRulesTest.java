/*
 * Plain JUnit checks of ShellRules against a config with a www alias, the app scheme, an excluded
 * path /app/extern and two suite apps. route turns deep links into WebView addresses, and decide
 * picks the handling for each navigation. safePath and mayReturnTo guard paths and return targets,
 * and handover builds a suite app's address.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanrito.huelle.ShellRules.Config;
import de.lanrito.huelle.ShellRules.Decision;
import de.lanrito.huelle.ShellRules.Kind;
import de.lanrito.huelle.ShellRules.SuiteApp;

import java.net.URI;
import java.util.List;

import org.junit.Test;

public class ShellRulesTest {
    /**
     * RAUM lives on its own origin under /r with handover kind pfad. ABLAGE shares the home origin
     * under /ablage with kind open.
     */
    private static final SuiteApp RAUM = new SuiteApp("raum", "raum", List.of("https://raum.example"), "/r", true, "pfad");
    private static final SuiteApp ABLAGE = new SuiteApp("ablage", "ablage", List.of("https://eu-pdf.de"), "/ablage", false, "open");
    private static final Config CFG = new Config("pdf", "https://eu-pdf.de", List.of("https://www.eu-pdf.de"), "/app/",
            List.of("de.lanrito.huelle"), List.of("/app/extern"), List.of(RAUM, ABLAGE));

    /**
     * The url argument is compared with d.fallback and target with d.url. So in each call the
     * third argument is the address opened first, and the second is what is tried if that fails.
     */
    private static void decides(Kind kind, String url, String target, boolean intercept, String input) {
        Decision d = ShellRules.decide(CFG, input, intercept);
        assertEquals(input, kind, d.kind);
        assertEquals(input, target, d.url);
        assertEquals(input, url, d.fallback);
    }

    @Test
    public void routeLetsInOwnSchemeAndOwnWindowOnly() {
        // An empty app-scheme address goes to the start /app/. Path, query and fragment are kept.
        assertEquals("https://eu-pdf.de/app/", ShellRules.route(CFG, "de.lanrito.huelle://"));
        assertNull(ShellRules.route(CFG, "fremd://"));
        assertEquals("https://eu-pdf.de/app/dokumente/42?ansicht=liste#oben",
                ShellRules.route(CFG, "de.lanrito.huelle://dokumente/42?ansicht=liste#oben"));
        // A scheme with a -test suffix is also routed, although only the plain scheme is in the
        // config.
        assertEquals("https://eu-pdf.de/app/x", ShellRules.route(CFG, "de.lanrito.huelle-test://x"));
        // The open host takes a percent-encoded https address in u. https addresses of the home
        // origin or its www alias come back on the home host.
        assertEquals("https://eu-pdf.de/app/y",
                ShellRules.route(CFG, "de.lanrito.huelle://open?u=https%3A%2F%2Fwww.eu-pdf.de%2Fapp%2Fy"));
        assertEquals("https://eu-pdf.de/app/z?a=1", ShellRules.route(CFG, "https://eu-pdf.de/app/z?a=1"));
        assertEquals("https://eu-pdf.de/konto", ShellRules.route(CFG, "https://www.eu-pdf.de/konto"));
        // Rejected: user info, a port, the auth host, an http target in open, open without u, dot
        // segments, an encoded slash, state or token parameters, /preise, the excluded
        // /app/extern, foreign origins and foreign schemes.
        for (String rejected : new String[] {"de.lanrito.huelle://nutzer@x", "de.lanrito.huelle://x:8080/y",
                "de.lanrito.huelle://auth?code=1", "de.lanrito.huelle://open?u=http%3A%2F%2Feu-pdf.de%2Fapp%2F",
                "de.lanrito.huelle://open", "de.lanrito.huelle://a/../b", "de.lanrito.huelle://a/b%2fc",
                "de.lanrito.huelle://a?state=1", "de.lanrito.huelle://a#token=1", "https://eu-pdf.de/preise", "https://eu-pdf.de/app/extern/x",
                "https://andere.example/app/", "fremd://x"}) {
            assertNull(rejected, ShellRules.route(CFG, rejected));
        }
    }

    @Test
    public void decideSendsEachLinkToItsPlace() {
        decides(Kind.IN_APP, null, "https://eu-pdf.de/app/a", true, "https://eu-pdf.de/app/a");
        // Host case, the www alias and the default port 443 are all normalised away.
        decides(Kind.IN_APP, null, "https://eu-pdf.de/app/a?b#c", true, "https://WWW.eu-pdf.de:443/app/a?b#c");
        // With intercept false, a home-origin page outside /app/ stays IN_APP. With true, the same
        // page goes to the browser.
        decides(Kind.IN_APP, null, "https://eu-pdf.de/preise", false, "https://eu-pdf.de/preise");
        decides(Kind.BROWSER, null, "https://eu-pdf.de/preise", true, "https://eu-pdf.de/preise");
        // Even on a suite app's path, a code parameter keeps the link in the browser.
        decides(Kind.BROWSER, null, "https://eu-pdf.de/ablage/x?code=1", true, "https://eu-pdf.de/ablage/x?code=1");
        // For kind open, the first address is the suite scheme's open host carrying the whole
        // https address encoded in u. The fallback is that https address itself.
        decides(Kind.SUITE_APP, "https://eu-pdf.de/ablage/x", "ablage://open?u=https%3A%2F%2Feu-pdf.de%2Fablage%2Fx",
                true, "https://eu-pdf.de/ablage/x");
        decides(Kind.SUITE_APP, "https://raum.example/r/1?s=2", "raum://r/1?s=2", true, "https://raum.example/r/1?s=2");
        decides(Kind.SUITE_APP, "https://raum.example/", "raum://", true, "https://raum.example/");
        decides(Kind.BROWSER, null, "https://raum.example/?x", true, "https://raum.example/?x");
        decides(Kind.BROWSER, null, "http://raum.example/r/1", true, "http://raum.example/r/1");
        decides(Kind.PASS, null, "https://andere.example/", false, "https://andere.example/");
        // tel and a suite's scheme go to the system, and blob passes. The own scheme is SELF in
        // any letter case. javascript and unparsable addresses are blocked.
        decides(Kind.SYSTEM, null, "tel:+491234", true, "tel:+491234");
        decides(Kind.PASS, null, "blob:https://eu-pdf.de/1", true, "blob:https://eu-pdf.de/1");
        decides(Kind.SELF, null, "DE.LANRITO.HUELLE://x", true, "DE.LANRITO.HUELLE://x");
        decides(Kind.SYSTEM, null, "raum://r/1", true, "raum://r/1");
        decides(Kind.BLOCK, null, "javascript:alert(1)", true, "javascript:alert(1)");
        decides(Kind.BLOCK, null, "https://a b", true, "https://a b");
    }

    @Test
    public void safePathRejectsDangerousPaths() {
        // Escapes such as %2C are decoded in the returned path. A backslash, a space, dot segments
        // (also encoded), and Token or verifier in the fragment or query give null. codes=1 passes
        // because names are compared whole.
        assertEquals("/app/a,b", ShellRules.safePath(URI.create("https://eu-pdf.de/app/a%2Cb")));
        for (String bad : new String[] {"https://eu-pdf.de/a%5Cb", "https://eu-pdf.de/a%20b", "https://eu-pdf.de/a/./b",
                "https://eu-pdf.de/a%2e%2e/b", "https://eu-pdf.de/a#x&Token=1", "https://eu-pdf.de/a?verifier"}) {
            assertNull(bad, ShellRules.safePath(URI.create(bad)));
        }
        assertNotNull(ShellRules.safePath(URI.create("https://eu-pdf.de/a?codes=1")));
    }

    @Test
    public void mayReturnToOnlyUnderStartOfHome() {
        // Host case is ignored. Null, foreign origins and paths outside start are refused, and so
        // are /anmelden/app and /auth even when start would cover them.
        assertTrue(ShellRules.mayReturnTo("https://EU-PDF.de/app/x", "https://eu-pdf.de", "/app/"));
        assertFalse(ShellRules.mayReturnTo(null, "https://eu-pdf.de", "/app/"));
        assertFalse(ShellRules.mayReturnTo("https://andere.example/app/x", "https://eu-pdf.de", "/app/"));
        assertFalse(ShellRules.mayReturnTo("https://eu-pdf.de/anmelden/app", "https://eu-pdf.de", "/"));
        assertFalse(ShellRules.mayReturnTo("https://eu-pdf.de/auth", "https://eu-pdf.de", "/auth"));
        assertFalse(ShellRules.mayReturnTo("https://eu-pdf.de/konto", "https://eu-pdf.de", "/app/"));
    }

    @Test
    public void handoverKeepsUnknownKindsUnchanged() {
        // A null handover kind leaves the https address unchanged.
        SuiteApp plain = new SuiteApp("x", "x", List.of("https://x.example"), "/", false, null);
        assertEquals("https://x.example/a", ShellRules.handover(plain, "https://x.example/a"));
    }
}
