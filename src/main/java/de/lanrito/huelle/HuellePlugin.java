package de.lanrito.huelle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Der geführte Ort der Hülle und ihre Entscheidung über jede Navigation des Hauptrahmens:
 * im Fenster laden, an eine Suiten-App, den Browser oder das System geben, oder blockieren.
 */
@CapacitorPlugin(name = "Huelle")
public class HuellePlugin extends Plugin {

    /** Der eigene Ort: Ursprung, Start und eigenes Schema; keine Aliase, keine Schwester-Apps. */
    static ShellRules.Config config(Context context) {
        return new ShellRules.Config("pdf", "https://eu-pdf.de", Collections.emptyList(), "/app/",
                List.of(context.getString(R.string.custom_url_scheme)), Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        ShellRules.Config config = config(getContext());
        ShellRules.Decision decision = ShellRules.decide(config, url.toString(), true);
        switch (decision.kind) {
            case IN_APP:
            case PASS:
                return false;
            case SUITE_APP:
                if (!ansehen(decision.url)) ansehen(decision.fallback);
                return true;
            case BROWSER:
            case SYSTEM:
                ansehen(decision.url);
                return true;
            case SELF: {
                // Das eigene Schema wird wie ein Deep Link in die WebView geleitet.
                String ziel = ShellRules.route(config, url.toString());
                if (ziel != null) bridge.getWebView().loadUrl(ziel);
                return true;
            }
            default:
                return true;
        }
    }

    /** Öffnet die Adresse außerhalb der Hülle; false, wenn keine App sie annimmt. */
    private boolean ansehen(String url) {
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
