/*
 * Tests the euNativeFiles message channel from start to end. begin returns a token, chunk adds
 * base64 data under that token, and finish hands the file to the share sheet through the app's
 * fileprovider. Every reply is JSON carrying either value or error, and each failure shown here
 * carries the same user-facing text. Names are also checked directly against
 * ExportRules.validName.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String FAILED = "Datei konnte nicht exportiert werden. Bitte erneut versuchen.";
    /**
     * A begin request announcing a five-byte PDF named bericht.pdf; the fault test derives bad
     * variants from it by string replacement.
     */
    private static final String BEGIN = "{\"id\":\"1\",\"action\":\"begin\",\"name\":\"bericht.pdf\",\"size\":5,\"type\":\"application/pdf\"}";

    private final MainActivity activity = WebViewStandIns.start(new Intent(Intent.ACTION_MAIN));

    /**
     * Posts as the home origin's main frame and parses the first reply.
     */
    private JSONObject ask(String json) throws Exception {
        return new JSONObject(WebViewStandIns.post(activity, "euNativeFiles", json, "https://eu-pdf.de", true).get(0));
    }

    /**
     * Returns the error text if there is one, otherwise the value as a string, so either can be
     * compared with one assertEquals.
     */
    private String chunk(String token, String data) throws Exception {
        JSONObject reply = ask(new JSONObject().put("id", "2").put("action", "chunk").put("token", token).put("data", data).toString());
        return reply.has("error") ? reply.getString("error") : reply.get("value").toString();
    }

    @Test
    public void exportReachesTheShareSheet() throws Exception {
        WebViewStandIns.page(activity, "https://eu-pdf.de/app/");
        String token = ask(BEGIN).getString("value");
        assertEquals("true", chunk(token, "aGFsbG8="));
        assertTrue(ask("{\"id\":\"3\",\"action\":\"finish\",\"token\":\"" + token + "\"}").getBoolean("value"));

        // finish starts a chooser that wraps ACTION_SEND with the announced MIME type. The stream
        // is a content URI of the fileprovider authority, and reading it back gives "hallo".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://de.lanrito.huelle.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        try (InputStream input = activity.getContentResolver().openInputStream(stream)) {
            assertEquals("hallo", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void faultsEndTheExportAsTheCodeSays() throws Exception {
        WebViewStandIns.page(activity, "https://eu-pdf.de/app/");
        // A name that contains a path part is refused at begin.
        assertEquals(FAILED, ask(BEGIN.replace("bericht.pdf", "../x")).getString("error"));

        String token = ask(BEGIN).getString("value");
        // While one export is open, a second begin fails, and a token that was never handed out
        // fails as well.
        assertEquals(FAILED, ask(BEGIN).getString("error"));
        assertEquals(FAILED, chunk("falsch", "aGFsbG8="));
        // The first chunk is accepted and the next one fails. After that failure even a chunk of
        // the same kind as the accepted one is refused, so a fault ends the export.
        assertEquals("true", chunk(token, "aGE="));
        assertEquals(FAILED, chunk(token, "aGFsbG8="));
        assertEquals(FAILED, chunk(token, "aGE="));

        token = ask(BEGIN).getString("value");
        // Loading another page ends an open export: its token stops working, and no share sheet is
        // started in this test.
        WebViewStandIns.page(activity, "https://eu-pdf.de/app/weiter");
        assertEquals(FAILED, chunk(token, "aGE="));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validNameTakesOnlyPlainFileNames() {
        // Spaces, digits and parentheses are allowed; 255 characters pass and 256 fail.
        assertTrue(ExportRules.validName("Bericht 2026 (1).pdf"));
        assertTrue(ExportRules.validName("x".repeat(255)));
        for (String bad : new String[] {null, "", ".", "..", "a/b", "a\\b", "c:x", "a\nb", "a\u007fb", "x".repeat(256)}) {
            assertFalse(String.valueOf(bad), ExportRules.validName(bad));
        }
    }
}
