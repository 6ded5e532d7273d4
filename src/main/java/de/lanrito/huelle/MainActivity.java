/*
 * Hosts the shell's Capacitor WebView and adds native behaviour around it. onCreate registers the
 * plugins before super.onCreate builds the bridge. It then attaches NativeAuth and NativeChrome
 * and installs a WebViewClient that reports navigations to plugins, passes sign-in starts to
 * NativeAuth and shows an offline view on the bridge error page. Page dialogs, downloads and a
 * notification channel are set up next, and VIEW intents from both onCreate and onNewIntent go
 * through oeffnen into the WebView. Colours set by setSideColors are repainted after configuration
 * changes, and cookies are flushed on pause and stop.
 */
package de.lanrito.huelle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Haupt-Aktivität der Hülle: Capacitor-WebView mit eigenen Plugins, Dialogen,
 * Downloads und Offline-Anzeige.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which creates the bridge that the getPlugin
        // calls below depend on.
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(HuellePlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        if ("meet".equals("pdf")) {
            registerPlugin(GespraechPlugin.class);
        }
        // From here on bridge is set. The casts below assume getPlugin returns a handle for the
        // names registered above, since these two calls have no null checks.
        super.onCreate(savedInstanceState);
        ((NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance()).attach();
        ((NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance()).attach();

        // Replaces the bridge's client. The page callbacks still call super, so the bridge's own
        // start and finish handling runs.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The files and chrome plugins hear of every navigation before the bridge's
                // onPageStarted runs, and missing handles are skipped.
                PluginHandle handle = bridge.getPlugin("NativeFiles");
                if (handle != null) {
                    ((NativeFilesPlugin) handle.getInstance()).navigationStarted();
                }
                handle = bridge.getPlugin("NativeChrome");
                if (handle != null) {
                    ((NativeChromePlugin) handle.getInstance()).navigationStarted();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Auf der Fehlerseite der Bridge die eigene Offline-Anzeige zeigen.
                if (url != null && url.equals(bridge.getErrorUrl())) offlineSeite(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Ein einfacher Anmeldestart wird an NativeAuth übergeben, sonst blockiert;
                // Unterrahmen laden nur eingebettet erlaubte Schemata.
                if (AppAuthRules.plainStart(request.getUrl().toString(), "https://eu-pdf.de", "pdf")) {
                    // Only a main-frame navigation from a page already on the own origin hands the
                    // start to NativeAuth, and startPlain's result decides whether the load is
                    // cancelled.
                    if (request.isForMainFrame() && AppAuthRules.origin(view.getUrl(), "https://eu-pdf.de")) {
                        PluginHandle handle = bridge.getPlugin("NativeAuth");
                        if (handle != null) {
                            return ((NativeAuthPlugin) handle.getInstance()).startPlain(request.getUrl());
                        }
                    }
                    // Any other sign-in start, for example from a subframe or a foreign page, is
                    // cancelled.
                    return true;
                }
                // Returning true cancels the load, so a subframe is dropped whenever
                // embeddedScheme rejects its scheme.
                if (!request.isForMainFrame()) {
                    return !AppAuthRules.embeddedScheme(request.getUrl().getScheme());
                }
                // Main-frame navigations that are not sign-in starts keep the bridge's default
                // handling.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        WebView webView = bridge.getWebView();
        // Keine Mindestschriftgröße erzwingen.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        // JavaScript-Dialoge als native Dialoge
        webView.setWebChromeClient(new Dialoge(bridge));
        // Downloads über den DownloadManager
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                herunterladen(url, userAgent, contentDisposition, mimetype));

        // Runs on every create, and kanalAnlegen returns early once the channel exists.
        kanalAnlegen();
        // The launching intent is handled last, so a routed address loads with the client, dialogs
        // and download listener already in place.
        oeffnen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        oeffnen(intent);
    }

    /** Öffnet eine per VIEW-Intent übergebene Adresse in der WebView, sofern ShellRules sie zulässt. */
    private void oeffnen(Intent intent) {
        // Only VIEW intents that carry data are routed. A null intent or any other action is
        // ignored.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        if ("auth".equals(uri.getHost())) {
            return; // die Rückkehr der Anmeldung übernimmt NativeAuthPlugin
        }
        // ShellRules.route turns the incoming address into the address to load, or returns null to
        // reject it.
        String ziel = ShellRules.route(HuellePlugin.config(this), uri.toString());
        if (ziel == null) {
            return;
        }
        // Den Auftrag verbrauchen, damit er nicht erneut geöffnet wird.
        intent.setData(null);
        // Posted to the WebView's queue, so loadUrl runs after the current lifecycle call returns.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(ziel));
    }

    /** Blendet das Startbild aus und ruft window.euOffline der Seite mit Ziel, App-Name und Zeichen auf. */
    private void offlineSeite(WebView view) {
        // The error page takes the place of the app, so the splash screen is hidden first to keep
        // it from covering the offline view.
        startbildWeg();
        // If the asset cannot be read this stays empty and the page is still called.
        String zeichen = "";
        try (InputStream eingang = getAssets().open("zeichen.svg")) {
            ByteArrayOutputStream ausgang = new ByteArrayOutputStream();
            byte[] puffer = new byte[8192];
            // Copies the SVG in 8192-byte chunks until read returns -1 at end of stream.
            for (int n; (n = eingang.read(puffer)) != -1; ) {
                ausgang.write(puffer, 0, n);
            }
            zeichen = ausgang.toString("UTF-8");
        } catch (Exception e) {
            // dann ohne Zeichen
        }
        try {
            // JSONObject.toString yields a JavaScript object literal, so all three values arrive
            // quoted and escaped. The && guard skips the call when the page defines no
            // window.euOffline.
            view.evaluateJavascript("window.euOffline&&window.euOffline(" + new JSONObject()
                    .put("ziel", "https://eu-pdf.de/app/")
                    .put("name", getString(R.string.app_name))
                    .put("zeichen", zeichen) + ")", null);
        } catch (Exception e) {
            // Offline-Anzeige nicht möglich
        }
    }

    /** Blendet das Startbild über das SplashScreen-Plugin aus. */
    private void startbildWeg() {
        try {
            // Der MessageHandler der Bridge ist privat und wird per Reflection geholt.
            Field feld = Bridge.class.getDeclaredField("msgHandler");
            feld.setAccessible(true);
            // A PluginCall with empty options is built by hand, so the SplashScreen plugin's hide
            // runs without any request from the page.
            PluginCall aufruf = new PluginCall(
                    (MessageHandler) feld.get(bridge),
                    "SplashScreen", "-1", "hide", new JSObject());
            bridge.callPluginMethod("SplashScreen", "hide", aufruf);
        } catch (Exception e) {
            // Startbild bleibt stehen
        }
    }

    /**
     * Null means no colour was given for that side, and paintSides then leaves the window
     * background as it is.
     */
    private Integer leftColor;
    private Integer rightColor;

    /** Setzt die Fensterhintergrundfarben für die linke und rechte Seite. */
    void setSideColors(Integer left, Integer right) {
        leftColor = left;
        rightColor = right;
        paintSides();
    }

    /**
     * Uses one colour for the whole background. A cutout with a left safe inset of, say, 80 px
     * picks leftColor; an inset of 0 or no cutout picks rightColor.
     */
    private void paintSides() {
        Integer color = rightColor;
        // Cutout insets exist only from API 28, so older devices always use the right colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null while the decor view is not attached, which also falls
            // back to the right colour.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null && cutout.getSafeInsetLeft() > 0) {
                color = leftColor;
            }
        }
        if (color != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** Nach einer Konfigurationsänderung die Seitenfarbe neu setzen. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the insets are read after the decor view has been laid out for the new
        // configuration.
        getWindow().getDecorView().post(this::paintSides);
    }

    /** Zeigt alert, confirm und prompt der Seite als native Dialoge. */
    private static final class Dialoge extends BridgeWebChromeClient {
        Dialoge(Bridge bridge) {
            super(bridge);
        }

        /** Ohne lebende Activity wird kein Dialog gezeigt. */
        private static boolean gone(WebView webView) {
            // Returns true when the context is not an Activity or the Activity is finishing, since
            // no dialog can be shown then. The callers still return true, so WebView shows no
            // dialog of its own.
            return !(webView.getContext() instanceof Activity) || ((Activity) webView.getContext()).isFinishing();
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            if (gone(webView)) { return true; }
            // OK confirms. Cancelling with back or an outside tap cancels, so the page's alert
            // call is released either way.
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setOnCancelListener(dialog -> result.cancel())
                    .show();
            // true tells WebView the dialog is handled here.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
            if (gone(webView)) { return true; }
            // The page's confirm() is true only on OK. Cancel and dismissal both give false.
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
            if (gone(webView)) { return true; }
            EditText eingabe = new EditText(webView.getContext());
            eingabe.setText(defaultValue == null ? "" : defaultValue);
            eingabe.setSingleLine(true);
            // 20 dp in pixels. For example, density 2.75 gives (int) 55.0 = 55 px of side padding
            // around the field.
            int rand = (int) (20 * webView.getResources().getDisplayMetrics().density);
            FrameLayout huelle = new FrameLayout(webView.getContext());
            huelle.setPadding(rand, 0, rand, 0);
            huelle.addView(eingabe);
            // OK returns the field's current text, even when empty. Cancel or dismissal make the
            // page's prompt() return null.
            new AlertDialog.Builder(webView.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setView(huelle)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm(eingabe.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel())
                    .show();
            return true;
        }
    }

    /** Lädt eine Datei über den DownloadManager in den Download-Ordner. */
    private void herunterladen(String url, String userAgent, String contentDisposition, String mimetype) {
        // blob:- und data:-Adressen kann der DownloadManager nicht laden.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            return;
        }
        // Plain http is accepted only when the own origin is http. With the https origin given
        // here, every address that is not https is dropped.
        if (!url.startsWith("https://") && !("https://eu-pdf.de".startsWith("http://") && url.startsWith("http://"))) {
            return;
        }
        try {
            // Derived from URL, Content-Disposition and MIME type. The same name serves as
            // notification title and target file name.
            String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request anfrage = new DownloadManager.Request(Uri.parse(url));
            // Cookies nur an die eigene Herkunft mitsenden
            String cookie = AppAuthRules.origin(url, "https://eu-pdf.de")
                    ? CookieManager.getInstance().getCookie(url) : null;
            // Foreign origins never get cookies, and getCookie may also return null when none are
            // stored.
            if (cookie != null) {
                anfrage.addRequestHeader("Cookie", cookie);
            }
            // Sends the WebView's user agent, so the server sees the same client that started the
            // download.
            anfrage.addRequestHeader("User-Agent", userAgent);
            anfrage.setMimeType(mimetype);
            anfrage.setTitle(name);
            // Benachrichtigung während und nach dem Laden
            anfrage.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to the public Downloads folder. Older versions write into
            // the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                anfrage.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                anfrage.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name);
            }
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(anfrage);
            Toast.makeText(this, getString(R.string.download_laeuft, name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure, for example an unparsable URL or no DownloadManager service, ends in a
            // toast instead of a crash.
            Toast.makeText(this, R.string.download_fehler, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // Writes cookies to persistent storage before the app leaves the foreground, so session
        // cookies survive if the process is ended.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * Creates the channel only when it is missing, so settings of an existing channel stay
     * untouched.
     */
    private void kanalAnlegen() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel("nachrichten") != null) {
            return;
        }
        NotificationChannel kanal = new NotificationChannel("nachrichten", getString(R.string.kanal_nachrichten), NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription(getString(R.string.kanal_nachrichten_text));
        // Auf dem Sperrbildschirm ohne Inhalt anzeigen.
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(kanal);
    }
}
