/*
 * Runs MainActivity under Robolectric to check three things: how euNativeChrome messages colour
 * the system bars, how the back key is shared between the page, WebView history and leaving the
 * app, and which colour strings NativeChromePlugin.color accepts. Each test gets a fresh activity
 * and loads a page on the home origin before posting messages or pressing back.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
    private final MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));

    @Test
    public void pageColoursTheBarsAndSides() {
        WebViewStandIns.page(activity, "https://eu-pdf.de/app/");
        // A valid message from the home origin's main frame colours the status bar with top, and
        // both the navigation bar and the window background with bottom. The colour is made
        // opaque, so #112233 becomes 0xFF112233.
        WebViewStandIns.post(activity, "euNativeChrome", "{\"top\":\"#112233\",\"bottom\":\"#445566\",\"lightTop\":true}", "https://eu-pdf.de", true);
        Window window = activity.getWindow();
        assertEquals(0xFF112233, window.getStatusBarColor());
        assertEquals(0xFF445566, window.getNavigationBarColor());
        assertEquals(0xFF445566, ((ColorDrawable) window.getDecorView().getBackground()).getColor());

        // Each of these two messages has one malformed colour: "#12" is too short and "schwarz" is
        // not hex. Neither message changes any bar, so a message with one bad colour is dropped as
        // a whole.
        WebViewStandIns.post(activity, "euNativeChrome", "{\"top\":\"#12\",\"bottom\":\"#000000\"}", "https://eu-pdf.de", true);
        WebViewStandIns.post(activity, "euNativeChrome", "{\"top\":\"#000000\",\"bottom\":\"schwarz\"}", "https://eu-pdf.de", true);
        assertEquals(0xFF112233, window.getStatusBarColor());
        assertEquals(0xFF445566, window.getNavigationBarColor());
    }

    /**
     * Builds a two-entry history and presses back. It checks the script the activity asks the page
     * to run, then answers it with pageAnswer. The shadow is returned so the caller can read the
     * goBack count.
     */
    private ShadowWebView back(String previous, String current, String pageAnswer) {
        WebView webView = WebViewStandIns.page(activity, current);
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(previous);
        shadow.pushEntryToHistory(current);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.lanriToChrome?.back()===true", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        return shadow;
    }

    @Test
    public void backAsksThePageThenHistoryUnderAppThenLeaves() {
        // If the page answers true, it has handled back itself and the WebView does not go back.
        // With false and a previous entry under /app/, the WebView goes back. With null and a
        // previous entry at /anmelden, outside /app/, the task ends up moved to the back.
        assertEquals(0, back("https://eu-pdf.de/app/a", "https://eu-pdf.de/app/b", "true").getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, back("https://eu-pdf.de/app/a", "https://eu-pdf.de/app/b", "false").getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, back("https://eu-pdf.de/anmelden", "https://eu-pdf.de/app/c", "null").getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void colorTakesOnlyHashRrggbb() {
        // Only # followed by exactly six hex digits is accepted, in either letter case. Null,
        // empty, named, three-digit, eight-digit, unprefixed and non-hex strings all give null.
        assertEquals(Integer.valueOf(0xFF1A2B3C), NativeChromePlugin.color("#1a2b3c"));
        for (String bad : new String[] {null, "", "red", "#123", "#801a2b3c", "1a2b3c", "#1a2b3g"}) {
            assertNull(bad, NativeChromePlugin.color(bad));
        }
    }
}
