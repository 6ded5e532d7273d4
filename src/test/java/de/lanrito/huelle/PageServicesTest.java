/*
 * Checks services the activity gives the page besides navigation. JavaScript alert, confirm and
 * prompt appear as native dialogs titled with the app name. Downloads go to DownloadManager,
 * carrying cookies only for their own origin. The error page triggers the offline view. After a
 * button click the helpers idle the main looper so that the result callbacks have run before the
 * assertions.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    private final MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));
    private final WebView webView = activity.getBridge().getWebView();

    /**
     * Clicks a button on the newest dialog and returns the dialog for further checks.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pageDialogsAreNative() {
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // JsPromptResult extends JsResult, so one type serves all three dialogs and records
        // confirm, cancel and the entered text.
        JsPromptResult alert = new JsPromptResult(r -> {});
        // onJsAlert returns true, so the client shows its own dialog. Its positive button confirms
        // the result.
        assertTrue(client.onJsAlert(webView, "https://eu-pdf.de/app/", "Gespeichert", alert));
        AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals("Gespeichert", shadowOf(dialog).getMessage());
        assertTrue(alert.getResult());

        JsPromptResult confirm = new JsPromptResult(r -> {});
        client.onJsConfirm(webView, "https://eu-pdf.de/app/", "Löschen?", confirm);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirm.getResult());
        JsPromptResult refuse = new JsPromptResult(r -> {});
        client.onJsConfirm(webView, "https://eu-pdf.de/app/", "Löschen?", refuse);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the result rather than leaving it pending.
        assertTrue(shadowOf(refuse).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> {});
        client.onJsPrompt(webView, "https://eu-pdf.de/app/", "Name?", "bericht", prompt);
        // The prompt's input field is the first child of the dialog's FrameLayout view and starts
        // with the default value.
        EditText field = (EditText) ((FrameLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals("bericht", field.getText().toString());
        field.setText("bericht 2");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("bericht 2", prompt.getStringResult());
    }

    /**
     * Fires the WebView's download listener. Returns the newly enqueued request, or null if the
     * request count did not grow.
     */
    private DownloadManager.Request download(String url) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        int before = manager.getRequestCount();
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Huelle/1", "attachment; filename=bericht.pdf", "application/pdf", 5);
        return manager.getRequestCount() == before ? null : manager.getRequest(before);
    }

    private static String header(DownloadManager.Request request, String name) {
        for (Pair<String, String> pair : shadowOf(request).getRequestHeaders()) {
            if (pair.first.equals(name)) return pair.second;
        }
        return null;
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithOwnCookiesOnly() {
        // Cookies are set for two origins so the test can show that only the download's own
        // origin's cookie is attached.
        CookieManager.getInstance().setCookie("https://eu-pdf.de", "sitzung=abc");
        CookieManager.getInstance().setCookie("https://andere.example", "fremd=1");
        DownloadManager.Request own = download("https://eu-pdf.de/dateien/bericht.pdf");
        assertEquals("sitzung=abc", header(own, "Cookie"));
        assertEquals("Huelle/1", header(own, "User-Agent"));
        assertEquals("bericht.pdf", shadowOf(own).getTitle());
        // The file goes under Download with the name from Content-Disposition, and a toast names
        // it.
        assertTrue(shadowOf(own).getDestination().getPath().endsWith("/Download/bericht.pdf"));
        assertEquals(activity.getString(R.string.download_laeuft, "bericht.pdf"), ShadowToast.getTextOfLatestToast());

        // A foreign https download is still enqueued but carries no Cookie header. Plain http,
        // blob and data addresses are not enqueued at all.
        assertNull(header(download("https://andere.example/bericht.pdf"), "Cookie"));
        for (String refused : new String[] {"http://eu-pdf.de/bericht.pdf", "blob:https://eu-pdf.de/1", "data:text/plain,x"}) {
            assertNull(refused, download(refused));
        }
    }

    @Test
    public void errorPageShowsTheOfflineViewAndHidesTheSplash() throws Exception {
        // The content view's pre-draw listener answers true at first and false once the error page
        // has loaded.
        assertTrue(activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
        WebViewStandIns.page(activity, activity.getBridge().getErrorUrl());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("window.euOffline&&window.euOffline({"));
        // The script passes one JSON object: ziel is the start address /app/, name is the app
        // name, and zeichen is SVG markup. Dropping the last character removes the closing
        // parenthesis.
        JSONObject offline = new JSONObject(script.substring(script.indexOf('{'), script.length() - 1));
        assertEquals("https://eu-pdf.de/app/", offline.getString("ziel"));
        assertEquals(activity.getString(R.string.app_name), offline.getString("name"));
        assertTrue(offline.getString("zeichen").startsWith("<svg"));
        assertFalse(activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
    }
}
