/*
 * Covers the native sign-in. This includes the euNativeAuth channel (begin, flush, suite), opening
 * the site's own /anmelden link outside the WebView, the return through the app scheme via
 * onNewIntent, and the rules in AppAuthRules and AppAuthStore. begin and suite store a pending
 * session in AppAuthStore. A return takes that session once, matched by state and origin, and
 * passes code, state, verifier and endpoint to a script evaluated in the page. Each test starts
 * with a fresh activity showing /app/.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeAuthTest {
    /**
     * Toast text shown when a return cannot be matched to a stored session.
     */
    private static final String AGAIN = "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.";

    private MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));
    private WebView webView = WebViewStandIns.page(activity, "https://eu-pdf.de/app/");

    /**
     * Posts as the home origin's main frame and insists on exactly one reply per request.
     */
    private JSONObject ask(String json) throws Exception {
        List<String> replies = WebViewStandIns.post(activity, "euNativeAuth", json, "https://eu-pdf.de", true);
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    /**
     * Checks a start address opened outside the app: origin and /anmelden path, client app:pdf,
     * redirect to the auth host of the app scheme, S256 and weiter /app/x. Challenge and state are
     * compared only when the caller knows the session; the plain-link test passes null.
     */
    private static void assertStart(Intent intent, String challenge, String state) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri start = intent.getData();
        assertEquals("https://eu-pdf.de/anmelden", start.getScheme() + "://" + start.getAuthority() + start.getPath());
        assertEquals("app:pdf", start.getQueryParameter("client"));
        assertEquals("de.lanrito.huelle://auth", start.getQueryParameter("redirect_uri"));
        assertEquals("S256", start.getQueryParameter("code_challenge_method"));
        assertEquals("/app/x", start.getQueryParameter("weiter"));
        if (challenge != null) {
            assertEquals(challenge, start.getQueryParameter("code_challenge"));
            assertEquals(state, start.getQueryParameter("state"));
        }
    }

    @Test
    public void pageMessagesBeginSuiteAndFlush() throws Exception {
        JSONObject begun = ask("{\"id\":\"1\",\"action\":\"begin\"}");
        assertEquals("1", begun.getString("id"));
        String state = begun.getJSONObject("value").getString("state");
        // take also removes the session, so the test reads the verifier here and checks that begin
        // answered with its S256 challenge.
        JSONObject session = new AppAuthStore(activity).take(state, "https://eu-pdf.de");
        assertEquals(AppAuthRules.challenge(session.getString("verifier")), begun.getJSONObject("value").getString("challenge"));

        assertTrue(ask("{\"id\":\"2\",\"action\":\"flush\"}").getBoolean("value"));
        // suite starts the sign-in address in another activity. The state query parameter of that
        // address finds the session just stored.
        assertTrue(ask("{\"id\":\"3\",\"action\":\"suite\",\"weiter\":\"/app/x\"}").getBoolean("value"));
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        session = new AppAuthStore(activity).take(opened.getQueryParameter("state"), "https://eu-pdf.de");
        assertStart(new Intent(Intent.ACTION_VIEW, opened), AppAuthRules.challenge(session.getString("verifier")), session.getString("state"));
        // An unknown action gets an error reply rather than no reply.
        assertEquals("Anmeldung nicht verfügbar", ask("{\"id\":\"4\",\"action\":\"weg\"}").getString("error"));

        // No reply at all comes for the id x1, for a message posted with the frame flag false, or
        // for a message from another origin.
        assertTrue(WebViewStandIns.post(activity, "euNativeAuth", "{\"id\":\"x1\",\"action\":\"flush\"}", "https://eu-pdf.de", true).isEmpty());
        assertTrue(WebViewStandIns.post(activity, "euNativeAuth", "{\"id\":\"5\",\"action\":\"flush\"}", "https://eu-pdf.de", false).isEmpty());
        assertTrue(WebViewStandIns.post(activity, "euNativeAuth", "{\"id\":\"6\",\"action\":\"flush\"}", "https://andere.example", true).isEmpty());
    }

    @Test
    public void plainSignInStartOpensOutsideFromTheMainFrameOnly() {
        // The plain /anmelden link is intercepted in both cases, but only the main-frame
        // navigation starts the outside sign-in.
        assertTrue(WebViewStandIns.navigate(webView, "https://eu-pdf.de/anmelden?weiter=/app/x", true));
        assertStart(shadowOf(activity).getNextStartedActivity(), null, null);
        assertTrue(WebViewStandIns.navigate(webView, "https://eu-pdf.de/anmelden?weiter=/app/x", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void returnIsRedeemedOnceByThePage() throws Exception {
        JSONObject begun = ask("{\"id\":\"1\",\"action\":\"begin\"}").getJSONObject("value");
        // C%2B1 in the return must reach the page as C+1, which proves the query value is
        // percent-decoded.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("de.lanrito.huelle://auth?code=C%2B1&state=" + begun.getString("state")));
        activity.onNewIntent(back);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("/* Löst die Rückkehr"));
        // The script ends in a call with one JSON object. The test cuts from the last "({" and
        // drops the final two characters to parse it.
        JSONObject redemption = new JSONObject(script.substring(script.lastIndexOf("({") + 1, script.length() - 2));
        assertEquals("C+1", redemption.getString("code"));
        assertEquals(begun.getString("state"), redemption.getString("state"));
        assertEquals(begun.getString("challenge"), AppAuthRules.challenge(redemption.getString("verifier")));
        // The redeem endpoint is the home origin plus /app/einloesen.
        assertEquals("https://eu-pdf.de/app/einloesen", redemption.getString("endpoint"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The same return a second time, and a return with an unknown state, each show the AGAIN
        // toast and evaluate no new script. This works because the first take already removed the
        // session.
        activity.onNewIntent(back);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("de.lanrito.huelle://auth?code=C&state=anders")));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(AGAIN, ShadowToast.getTextOfLatestToast());
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void rulesOfTheSignIn() throws Exception {
        // A fixed verifier and challenge pair checks the S256 computation. 32 random bytes are 256
        // bits; at 6 bits per character that makes 43 base64url characters with no padding.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", AppAuthRules.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        assertTrue(AppAuthRules.random(32).matches("[A-Za-z0-9_-]{43}"));

        // Parameter order does not matter and unknown parameters such as x are ignored. %20
        // decodes to a trailing space, which is kept.
        Map<String, String> back = AppAuthRules.parseReturn("de.lanrito.huelle://auth?state=S%20&code=C&x=1", "de.lanrito.huelle");
        assertEquals("C", back.get("code"));
        assertEquals("S ", back.get("state"));
        // A wrong scheme, a wrong host, an empty code, a missing state or no query each give null.
        for (String bad : new String[] {"fremd://auth?code=C&state=S", "de.lanrito.huelle://anders?code=C&state=S",
                "de.lanrito.huelle://auth?code=&state=S", "de.lanrito.huelle://auth?code=C", "de.lanrito.huelle://auth"}) {
            assertNull(bad, AppAuthRules.parseReturn(bad, "de.lanrito.huelle"));
        }

        // Paths below /anmelden/ count. Rejected are a different origin, a longer segment such as
        // /anmeldenx, a link carrying a state parameter, and /app/anmelden.
        assertTrue(AppAuthRules.plainStart("https://eu-pdf.de/anmelden/neu?weiter=/app/", "https://eu-pdf.de", "pdf"));
        for (String bad : new String[] {"https://andere.example/anmelden", "https://eu-pdf.de/anmeldenx",
                "https://eu-pdf.de/anmelden?state=1", "https://eu-pdf.de/app/anmelden"}) {
            assertFalse(bad, AppAuthRules.plainStart(bad, "https://eu-pdf.de", "pdf"));
        }
    }

    @Test
    public void storeGivesTheSessionOnlyForItsStateAndOrigin() throws Exception {
        // take needs both state and origin to match. A mismatch leaves the session stored, and the
        // matching take removes it, so a repeat gives null.
        AppAuthStore store = new AppAuthStore(activity);
        store.save(new JSONObject().put("state", "S").put("origin", "https://eu-pdf.de").put("verifier", "V"));
        assertNull(store.take("T", "https://eu-pdf.de"));
        assertNull(store.take("S", "https://andere.example"));
        assertEquals("V", store.take("S", "https://eu-pdf.de").getString("verifier"));
        assertNull(store.take("S", "https://eu-pdf.de"));
    }
}
