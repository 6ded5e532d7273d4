/*
 * Receives an export from the page over a message channel in a begin, chunk, finish protocol,
 * writing it into a fresh folder under the cache exports directory and opening a share chooser for
 * the finished file. One export is active at a time: begin returns a token that every later call
 * must carry, while stream, active, token, expected, written and started hold its state. The
 * main-looper timer, navigationStarted, handleOnDestroy and failures of an accepted request all
 * call cancel, which closes the stream and deletes the partial file. An export must finish within
 * 60 seconds of its begin.
 */
package de.lanrito.huelle;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

/** Streams one export from the page into the cache and hands it to Android's save/share sheet. */
@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
  /**
   * Upper bound in bytes on the size a begin request may declare.
   */
  private static final long LIMIT = 67108864L;
  /**
   * Runs expire on the main thread 60 seconds after begin, so an abandoned export is dropped even
   * if no further message arrives.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final Runnable expire = this::cancel;
  private FileOutputStream stream;
  private File active;
  private String token;
  private String mime;
  private long expected;
  private long written;
  private long started;

  /** A new top-level app page may not resume an export started by the previous one. */
  public void navigationStarted() {
    cancel();
  }

  /**
   * Each step checks or clears its own field, so calling this with no active export does nothing;
   * expected, written and mime are left as they are and reset by the next begin.
   */
  private void cancel() {
    timer.removeCallbacks(expire);
    try {
      if (stream != null) stream.close();
    } catch (Exception ignored) {}
    stream = null;
    // Only the file is deleted; its UUID folder remains until the 24-hour sweep in a later begin.
    if (active != null) active.delete();
    active = null;
    token = null;
  }

  @Override
  public void load() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
    try {
      String script;
      try (InputStream input = getContext().getAssets().open("native-files/bridge.js")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        script = output.toString("UTF-8");
      }
      // Each reply carries the request id so the page can match it to its request.
      WebViewCompat.addWebMessageListener(
          bridge.getWebView(),
          "euNativeFiles",
          Collections.singleton("https://eu-pdf.de"),
          (view, message, source, mainFrame, reply) -> {
            // Rejected messages get no reply at all.
            if (!mainFrame
                || !AppAuthRules.origin(source.toString(), "https://eu-pdf.de")
                || !AppAuthRules.origin(view.getUrl(), "https://eu-pdf.de")) return;
            JSONObject result = new JSONObject();
            // Only failures after the request was accepted drop the current export.
            boolean accepted = false;
            try {
              JSONObject request = new JSONObject(message.getData());
              String id = request.getString("id");
              // An id that is not 1 to 12 digits returns without any reply; a missing id throws
              // instead, so the error reply then carries no id.
              if (!id.matches("[0-9]{1,12}")) return;
              result.put("id", id);
              String action = request.getString("action");
              if (action.equals("begin")) {
                // A second begin within 60 seconds of the current one fails while accepted is
                // still false, so the running export survives; after that window it is replaced.
                if (token != null && System.currentTimeMillis() - started < 60_000) {
                  throw new Exception("busy");
                }
                cancel();
                accepted = true;
                String name = request.getString("name");
                long size = request.getLong("size");
                // ExportRules.validName judges the name; sizes below 0 or above LIMIT are refused
                // before any file is created.
                if (!ExportRules.validName(name) || size < 0 || size > LIMIT) throw new Exception("file");
                File files = new File(getContext().getCacheDir(), "exports");
                files.mkdirs();
                File[] oldFolders = files.listFiles();
                if (oldFolders != null) {
                  for (File old : oldFolders) {
                    // File.delete only removes empty folders, so the direct children of each
                    // folder older than 24 hours are deleted first.
                    if (old.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L) {
                      File[] children = old.listFiles();
                      if (children != null) for (File child : children) child.delete();
                      old.delete();
                    }
                  }
                }
                // A random folder per export lets the same file name be exported again without
                // clashing with a file still being shared.
                File folder = new File(files, UUID.randomUUID().toString());
                folder.mkdirs();
                active = new File(folder, name);
                stream = new FileOutputStream(active);
                token = UUID.randomUUID().toString();
                expected = size;
                written = 0;
                started = System.currentTimeMillis();
                timer.postDelayed(expire, 60_000L);
                mime = request.optString("type", "application/octet-stream");
                // The type must be a bare type/subtype pair; anything else, including a type with
                // parameters, becomes application/octet-stream.
                if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))
                  mime = "application/octet-stream";
                result.put("value", token);
              } else if (token == null
                  || !token.equals(request.optString("token"))
                  || System.currentTimeMillis() - started > 60_000L) {
                // Every non-begin action, including unknown ones, needs the live token within 60
                // seconds of begin; failing here leaves the current export untouched because
                // accepted is false.
                throw new Exception("expired");
              } else if (action.equals("cancel")) {
                accepted = true;
                cancel();
                result.put("value", true);
              } else if (action.equals("chunk")) {
                accepted = true;
                String data = request.getString("data");
                // The limit counts Base64 characters, so one chunk decodes to at most 196608
                // bytes; malformed Base64 throws and cancels the export.
                if (data.length() > 256 * 1024) throw new Exception("chunk");
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                // The overrun is checked before writing: with expected 10 and written 8, a 4-byte
                // chunk gives 12 and cancels the export.
                if (written + bytes.length > expected) throw new Exception("size");
                stream.write(bytes);
                written += bytes.length;
                result.put("value", true);
              } else if (action.equals("finish")) {
                accepted = true;
                // A short export, for example 8 of 10 bytes, is cancelled and its file deleted.
                if (written != expected) throw new Exception("incomplete");
                stream.close();
                stream = null;
                Uri uri =
                    FileProvider.getUriForFile(
                        getContext(), getContext().getPackageName() + ".fileprovider", active);
                Intent sendIntent =
                    new Intent(Intent.ACTION_SEND)
                        .setType(mime)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Setting ClipData lets the read grant reach the receiving app for the stream URI.
                sendIntent.setClipData(ClipData.newRawUri("Export", uri));
                getActivity()
                    .startActivity(Intent.createChooser(sendIntent, "Datei speichern oder teilen"));
                // Clearing active and token hands the file to the share target: a later cancel no
                // longer deletes it, and a new begin is not refused as busy; the 24-hour sweep
                // removes it later.
                active = null;
                token = null;
                timer.removeCallbacks(expire);
                result.put("value", true);
              } else {
                accepted = true;
                throw new Exception("action");
              }
            } catch (Exception ignored) {
              // cancel also cleans up half-applied state, such as a stream already opened when a
              // later step of the request fails.
              if (accepted) cancel();
              try {
                result.put("error", "Datei konnte nicht exportiert werden. Bitte erneut versuchen.");
              } catch (Exception ignored2) {}
            }
            // Both success and failure reply once, carrying the id whenever it was read.
            reply.postMessage(result.toString());
          });
      WebViewCompat.addDocumentStartJavaScript(
          bridge.getWebView(),
          script + "(" + new JSONObject().put("origin", "https://eu-pdf.de") + ");",
          Collections.singleton("https://eu-pdf.de"));
    } catch (Exception ignored) {
      cancel();
    }
  }

  @Override
  protected void handleOnDestroy() {
    cancel();
  }
}
