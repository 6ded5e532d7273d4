/*
 * Checks how outside intents and in-page links reach the WebView. Deep links through the app
 * scheme or the home origin load under /app/, and rejected ones leave the loaded page alone.
 * Main-frame links are loaded in place, opened outside, routed through the app scheme, or
 * swallowed; subframe loads are allowed or refused by scheme. The main looper is idled after
 * onNewIntent so that loads posted to it have run before the last loaded URL is read.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void deepLinksAreRoutedIntoTheWebView() {
        // A launch intent with the app scheme puts host and path under /app/ and keeps the query.
        MainActivity activity = WebViewStandIns.start(view("de.lanrito.huelle://dokumente/42?ansicht=liste"));
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://eu-pdf.de/app/dokumente/42?ansicht=liste", shadowOf(webView).getLastLoadedUrl());

        activity.onNewIntent(view("https://eu-pdf.de/app/liste"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://eu-pdf.de/app/liste", shadowOf(webView).getLastLoadedUrl());
        // A foreign origin, a dot segment, a code parameter and the auth return itself are each
        // ignored, so the last loaded URL stays /app/liste.
        for (String rejected : new String[] {"https://andere.de/app/x", "de.lanrito.huelle://a/../konto",
                "https://eu-pdf.de/app/x?code=1", "de.lanrito.huelle://auth?code=1&state=2"}) {
            activity.onNewIntent(view(rejected));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(rejected, "https://eu-pdf.de/app/liste", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void linksInThePageAreDecidedByShellRules() {
        MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));
        WebView webView = WebViewStandIns.page(activity, "https://eu-pdf.de/app/");
        ShadowActivity shadow = shadowOf(activity);

        // A link under /app/ loads in place: navigate returns false and no activity is started.
        assertFalse(WebViewStandIns.navigate(webView, "https://eu-pdf.de/app/dokumente", true));
        assertNull(shadow.getNextStartedActivity());
        // Foreign sites, home-origin pages outside /app/ and mailto all open through ACTION_VIEW
        // with the address unchanged.
        for (String outside : new String[] {"https://andere.de/seite", "https://eu-pdf.de/preise", "mailto:hilfe@eu-pdf.de"}) {
            assertTrue(outside, WebViewStandIns.navigate(webView, outside, true));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
        // An unknown scheme is intercepted but nothing is started.
        assertTrue(WebViewStandIns.navigate(webView, "unbekannt:etwas", true));
        assertNull(shadow.getNextStartedActivity());

        // The app scheme inside the page is routed to its /app/ address and loaded in the same
        // WebView, with no activity started.
        assertTrue(WebViewStandIns.navigate(webView, "de.lanrito.huelle://ordner/7", true));
        assertEquals("https://eu-pdf.de/app/ordner/7", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());

        // Subframes may load https and about addresses. A file address is intercepted and opened
        // nowhere, in line with the https/about/data/blob set in AppAuthRules.embeddedScheme.
        assertFalse(WebViewStandIns.navigate(webView, "https://andere.de/rahmen", false));
        assertFalse(WebViewStandIns.navigate(webView, "about:blank", false));
        assertTrue(WebViewStandIns.navigate(webView, "file:///sdcard/x", false));
        assertNull(shadow.getNextStartedActivity());
    }
}
