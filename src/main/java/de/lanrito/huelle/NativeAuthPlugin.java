/*
 * Runs a PKCE sign-in outside the WebView and lets the page redeem the returned code. load reads
 * two asset scripts, registers the euNativeAuth message listener and injects the bridge script at
 * document start, all limited to the own origin. The begin and suite actions create a session in
 * AppAuthStore and either return state and challenge or open the sign-in externally. The return is
 * a custom-scheme URI with host auth, coming from the launching intent or handleOnNewIntent, and
 * waits in incoming until attach's listener reports a loaded own-origin page. deliver then checks
 * the stored session and runs the redemption script.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native Anmeldung: startet die Anmeldung extern mit PKCE, nimmt die Rückkehr
 * über das eigene URL-Schema an und lässt die Seite den Code einlösen.
 */
@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * Keeps the pending session between opening the sign-in and its return.
     */
    private AppAuthStore store;
    /**
     * False when WebView lacks message listeners or document-start scripts, or when load failed.
     * deliver then does nothing and startPlain only shows the problem toast.
     */
    private boolean supported;
    private String bridgeScript;
    private String redemptionScript;
    /**
     * A return URI that waits for a ready page. It is cleared before redemption, so each return is
     * used once.
     */
    private Uri incoming;
    // Ob die geladene Seite zur eigenen Herkunft gehört.
    private boolean documentReady;

    private String scheme() {
        // The -test suffix is added only for an http origin, so with the https origin here the
        // scheme is the string resource unchanged.
        return getContext().getString(R.string.custom_url_scheme) + ("https://eu-pdf.de".startsWith("http://") ? "-test" : "");
    }

    private void problem() {
        Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show();
    }

    private String asset(String name) throws Exception {
        try (InputStream input = getContext().getAssets().open("native-auth/" + name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int size; (size = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, size);
            }
            return output.toString("UTF-8");
        }
    }

    @Override
    public void load() {
        store = new AppAuthStore(getContext());
        // Both features are needed: the listener receives page requests and the document-start
        // script installs the page side.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) {
            return;
        }
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            JSONObject config = new JSONObject()
                    .put("origin", "https://eu-pdf.de")
                    .put("client", "app:pdf")
                    .put("scheme", scheme())
                    .put("suite", AppAuthRules.suite("pdf"));
            // Messages count only from the main frame, and only when both the sender origin and
            // the WebView's current URL are the own origin.
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeAuth", Collections.singleton("https://eu-pdf.de"), (view, message, sourceOrigin, isMainFrame, reply) -> {
                if (!isMainFrame || !AppAuthRules.origin(sourceOrigin.toString(), "https://eu-pdf.de") || !AppAuthRules.origin(view.getUrl(), "https://eu-pdf.de")) {
                    return;
                }
                JSONObject answer = new JSONObject();
                try {
                    JSONObject request = new JSONObject(message.getData());
                    // Nur numerische Kennungen werden beantwortet.
                    String reference = request.getString("id");
                    // Ids of 1 to 12 digits are echoed back so the page can match replies. Any
                    // other id gets no reply at all.
                    if (!reference.matches("[0-9]{1,12}")) {
                        return;
                    }
                    answer.put("id", reference);
                    String action = request.getString("action");
                    // flush only persists cookies and answers true, without creating a session.
                    if (action.equals("flush")) {
                        CookieManager.getInstance().flush();
                        reply.postMessage(answer.put("value", true).toString());
                        return;
                    }
                    // suite is allowed only when AppAuthRules.suite is true for this app. Unknown
                    // actions fall into the error reply.
                    if (!action.equals("begin") && !(action.equals("suite") && AppAuthRules.suite("pdf"))) throw new Exception("action");
                    JSONObject session = begin();
                    if (action.equals("suite")) {
                        openSuite(session, request.optString("weiter", null));
                        answer.put("value", true);
                    } else {
                        // begin returns state and the derived challenge only, while the verifier
                        // stays in the store.
                        answer.put("value", new JSONObject().put("state", session.getString("state")).put("challenge", AppAuthRules.challenge(session.getString("verifier"))));
                    }
                } catch (Exception e) {
                    // Every failure gives the same generic error, plus the id if it was already
                    // set.
                    try { answer.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored) {}
                }
                reply.postMessage(answer.toString());
            });
            // The bridge script is called with the config object at the start of every own-origin
            // document.
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript + "(" + config + ");", Collections.singleton("https://eu-pdf.de"));
            // A cold start by the sign-in return carries the URI in the launching intent. It is
            // kept until a page is ready.
            Uri initial = getActivity().getIntent().getData();
            if (initial != null && scheme().equals(initial.getScheme()) && "auth".equals(initial.getHost())) {
                incoming = initial;
            }
        } catch (Exception e) {
            // Any failure while loading turns off native sign-in for the rest of the run.
            supported = false;
            problem();
        }
    }

    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // A new navigation marks the page as not ready, so no return is delivered while it
                // loads.
                documentReady = false;
            }

            @Override
            public void onPageLoaded(WebView view) {
                documentReady = AppAuthRules.origin(view.getUrl(), "https://eu-pdf.de");
                // Delivers a return that arrived before the page finished loading.
                deliver();
            }
        });
    }

    /** Legt eine neue Anmeldesitzung mit Verifier und State an und speichert sie. */
    private JSONObject begin() throws Exception {
        // Verifier and state come from AppAuthRules.random with 32 and 24, and at records the
        // creation time in milliseconds.
        JSONObject session = new JSONObject()
                .put("verifier", AppAuthRules.random(32))
                .put("state", AppAuthRules.random(24))
                .put("origin", "https://eu-pdf.de")
                .put("at", System.currentTimeMillis());
        // Saved before the browser opens, so the later return can find the session.
        store.save(session);
        return session;
    }

    /** Öffnet die Anmeldung extern; misslingt das, wird die Sitzung verworfen. */
    private void openSuite(JSONObject session, String weiter) throws Exception {
        String start = AppAuthRules.start("https://eu-pdf.de", "pdf", scheme(),
                AppAuthRules.challenge(session.getString("verifier")), session.getString("state"), weiter);
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(start)));
        } catch (Exception e) {
            // If no activity can handle the start, the saved session is dropped and the error goes
            // back to the caller.
            store.clear();
            throw e;
        }
    }

    boolean startPlain(Uri uri) {
        // Returns false for non-start URLs. For a start it always returns true, so the WebView
        // never loads it itself.
        if (!AppAuthRules.plainStart(uri.toString(), "https://eu-pdf.de", "pdf")) {
            return false;
        }
        if (!supported) {
            problem();
            return true;
        }
        try {
            openSuite(begin(), uri.getQueryParameter("weiter"));
        } catch (Exception e) {
            problem();
        }
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) {
            incoming = uri;
            // Delivers now if a page is ready, otherwise the next onPageLoaded does.
            deliver();
        }
    }

    /** Reicht eine eingegangene Anmelderückkehr zum Einlösen an die geladene Seite weiter. */
    private void deliver() {
        if (incoming == null || !supported || !documentReady) {
            return;
        }
        // Checked again because the WebView may have moved off the own origin since onPageLoaded.
        if (!AppAuthRules.origin(bridge.getWebView().getUrl(), "https://eu-pdf.de")) {
            return;
        }
        Uri uri = incoming;
        // Cleared before parsing, so a bad return is reported once and not retried.
        incoming = null;
        try {
            Map<String, String> map = AppAuthRules.parseReturn(uri.toString(), scheme());
            if (map == null) {
                throw new Exception("return");
            }
            // Looks up the session by the returned state and the own origin.
            JSONObject session = store.take(map.get("state"), "https://eu-pdf.de");
            // Redemption goes ahead only when the stored session's state and origin match the
            // return.
            if (session == null || !map.get("state").equals(session.getString("state"))
                    || !"https://eu-pdf.de".equals(session.getString("origin"))) {
                throw new Exception("return");
            }
            JSONObject redemption = new JSONObject()
                    .put("origin", "https://eu-pdf.de")
                    .put("client", "app:pdf")
                    .put("code", map.get("code"))
                    .put("state", map.get("state"))
                    .put("verifier", session.getString("verifier"))
                    .put("endpoint", AppAuthRules.base("pdf") + "/app/einloesen")
                    .put("start", "/app/");
            // The page runs the redemption script with code, state and verifier, using the
            // einloesen endpoint under AppAuthRules.base.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + redemption + ");", null);
        } catch (Exception e) {
            // Any parse, lookup or mismatch failure shows the same toast asking the user to sign
            // in again.
            problem();
        }
    }
}
