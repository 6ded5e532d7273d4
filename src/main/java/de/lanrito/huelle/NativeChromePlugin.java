/*
 * Injects a bridge script into pages of the app origin and listens for its messages, recoloring
 * the status, navigation and side bars from the colors each message carries. attach adds a layout
 * listener that tells the page when keyboard visibility or WebView size changes. It also adds a
 * Back handler that first asks the page, then steps back through permitted history, then moves the
 * task to the background. lastIme, lastWidth and lastHeight are shared between the layout listener
 * and navigationStarted, which clears lastIme so the next layout event is always reported.
 * handleOnDestroy removes the layout listener only when attach has run.
 */
package de.lanrito.huelle;

import android.graphics.Color;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

/** Colors the Android system bars as the page in the WebView requests. */
@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
  /**
   * Last keyboard state sent to the page; null means nothing has been sent yet, which forces the
   * next layout pass to dispatch.
   */
  private Boolean lastIme;
  private int lastWidth = -1;
  private int lastHeight = -1;
  private ViewTreeObserver.OnGlobalLayoutListener keyboardLayout;

  @Override
  public void load() {
    // Without both WebView features nothing is registered, so bar coloring and the page bridge
    // simply stay inactive.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

    try {
      String script = asset("native-chrome/bridge.js");
      WebViewCompat.addWebMessageListener(
          bridge.getWebView(),
          "euNativeChrome",
          Collections.singleton("https://eu-pdf.de"),
          (view, message, source, mainFrame, reply) -> {
            // Subframe messages, or messages for which AppAuthRules.origin rejects the sender or
            // the WebView's current URL, are dropped without effect.
            if (!mainFrame
                || !AppAuthRules.origin(source.toString(), "https://eu-pdf.de")
                || !AppAuthRules.origin(view.getUrl(), "https://eu-pdf.de")) return;
            try {
              JSONObject chrome = new JSONObject(message.getData());
              Integer top = color(chrome.optString("top"));
              Integer bottom = color(chrome.optString("bottom"));
              // Top and bottom are required; a message lacking either leaves all bars unchanged.
              if (top == null || bottom == null) return;

              Integer left = color(chrome.optString("left"));
              Integer right = color(chrome.optString("right"));
              // Missing side colors fall back: {"top":"#112233","bottom":"#445566"} paints left
              // #112233 and right #445566.
              paintBars(
                  top,
                  bottom,
                  left != null ? left : top,
                  right != null ? right : bottom,
                  chrome.optBoolean("lightTop", false),
                  chrome.optBoolean("lightBottom", false));
            } catch (Exception ignored) {}
          });

      JSONObject payload =
          new JSONObject()
              .put("origin", "https://eu-pdf.de")
              .put("name", getContext().getString(R.string.app_name))
              .put("directUpdates", true);
      // The asset runs as script(payload), so it must evaluate to a callable expression; it
      // receives the origin, app name and directUpdates flag before any page script.
      WebViewCompat.addDocumentStartJavaScript(
          bridge.getWebView(),
          script + "(" + payload + ");",
          Collections.singleton("https://eu-pdf.de"));
    } catch (Exception ignored) {}
  }

  private String asset(String name) throws Exception {
    try (InputStream input = getContext().getAssets().open(name)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // The whole asset is buffered before decoding, so UTF-8 sequences split across 4096-byte
      // reads stay intact.
      for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
      return output.toString("UTF-8");
    }
  }

  static Integer color(String value) {
    // matches() tests the whole string, so only '#' plus exactly six hex digits pass; short forms
    // like '#fff', alpha forms like '#80112233' and missing keys return null.
    if (value == null || !value.matches("#[0-9a-fA-F]{6}")) return null;
    try {
      return Color.parseColor(value);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  private void paintBars(
      int top,
      int bottom,
      int left,
      int right,
      boolean lightTop,
      boolean lightBottom) {
    // Window and inset changes are posted to the UI thread because the message listener gives no
    // thread guarantee here.
    getActivity()
        .runOnUiThread(
            () -> {
              Window window = getActivity().getWindow();
              window.setStatusBarColor(top);
              window.setNavigationBarColor(bottom);
              // The divider color exists only from API 28; matching it to the bottom color leaves
              // no contrasting line.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.setNavigationBarDividerColor(bottom);
              if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setSideColors(left, right);
              }
              WindowInsetsControllerCompat controller =
                  WindowCompat.getInsetsController(window, window.getDecorView());
              // The flags are inverted: lightTop true switches the light status-bar appearance
              // off, false switches it on; the same holds for lightBottom.
              controller.setAppearanceLightStatusBars(!lightTop);
              controller.setAppearanceLightNavigationBars(!lightBottom);
            });
  }

  /** A top-level navigation can never inherit a keyboard opened by the previous page. */
  public void navigationStarted() {
    // With lastIme cleared, the next layout pass dispatches even if visibility and size match the
    // cached values.
    lastIme = null;
  }

  @Override
  protected void handleOnDestroy() {
    // keyboardLayout is null if attach never ran, so there is nothing to remove.
    if (keyboardLayout != null) {
      bridge.getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
    }
  }

  /** Registers the keyboard listener and the Back handler on the WebView. */
  public void attach() {
    WebView webView = bridge.getWebView();
    // Tells the page when the keyboard opens or closes or the view changes size.
    keyboardLayout =
        () -> {
          if (!AppAuthRules.origin(webView.getUrl(), "https://eu-pdf.de")) return;
          WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
          // Insets are null while the view is detached; nothing is cached, so the next layout pass
          // tries again.
          if (insets == null) return;

          boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
          int width = webView.getWidth();
          int height = webView.getHeight();
          // The null check comes first so lastIme is never unboxed while null; an event fires only
          // when visibility, width or height changed.
          if (lastIme != null
              && lastIme == open
              && lastWidth == width
              && lastHeight == height) return;

          lastIme = open;
          lastWidth = width;
          lastHeight = height;
          // Only the open flag is sent, so a pure size change re-sends the current keyboard state.
          webView.evaluateJavascript(
              "window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:"
                  + open
                  + "}}))",
              null);
        };
    webView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);

    getActivity()
        .getOnBackPressedDispatcher()
        .addCallback(
            getActivity(),
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                WebView webView = bridge.getWebView();
                // Outside the app origin, step back in history or move the task to the background.
                if (!AppAuthRules.origin(webView.getUrl(), "https://eu-pdf.de")) {
                  if (!stepBack(webView)) getActivity().moveTaskToBack(true);
                  return;
                }
                // The page handles Back itself only by returning exactly true; the callback
                // receives the JSON-encoded result, so undefined, false or a script error falls
                // through to history or background.
                webView.evaluateJavascript(
                    "window.lanriToChrome?.back()===true",
                    result -> {
                      if ("true".equals(result)) return;
                      if (!stepBack(webView)) getActivity().moveTaskToBack(true);
                    });
              }
            });
  }

  private boolean stepBack(WebView webView) {
    WebBackForwardList history = webView.copyBackForwardList();
    int index = history.getCurrentIndex();
    // An index of 0 or less means there is no earlier history entry.
    if (index <= 0) return false;

    WebHistoryItem previous = history.getItemAtIndex(index - 1);
    // Goes back only when ShellRules.mayReturnTo accepts the previous URL; otherwise the caller
    // sends the task to the background.
    if (previous != null
        && ShellRules.mayReturnTo(previous.getUrl(), "https://eu-pdf.de", "/app/")) {
      webView.goBack();
      return true;
    }
    return false;
  }
}
