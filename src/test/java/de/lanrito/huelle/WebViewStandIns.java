package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side stand-ins for the WebView provider that Robolectric lacks: a service worker controller
 * that does nothing, WebViewFeature answering "supported", and WebViewCompat keeping the message
 * listeners the plugins register (their document-start scripts need no page here), so the tests
 * drive the app's own listeners, and a WebView whose page, once its callbacks ran, is loaded to 100 %.
 * src/test/resources/robolectric.properties names these shadows for every test.
 */
public final class WebViewStandIns {
    static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();

    private WebViewStandIns() {}

    @Implements(ServiceWorkerController.class)
    public static class Worker {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            LISTENERS.put(name, listener);
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            return null;
        }
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Starts MainActivity as Android would, with a WebView package that Capacitor accepts. */
    static MainActivity start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        LISTENERS.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Loads a page in the bridge's WebView and runs the client's start and finish callbacks. */
    static WebView page(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
        return webView;
    }

    /** A navigation of the main frame or of a subframe, as the WebView hands it to its client. */
    static boolean navigate(WebView webView, String url, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        boolean cancelled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
        shadowOf(Looper.getMainLooper()).idle();
        return cancelled;
    }

    /** Posts a page message to the named listener and returns the replies. */
    static List<String> post(MainActivity activity, String listener, String json, String origin, boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        LISTENERS.get(listener).onPostMessage(activity.getBridge().getWebView(), new WebMessageCompat(json),
                Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String message) {
                        replies.add(message);
                    }

                    @Override
                    public void postMessage(byte[] message) {}
                });
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }
}
