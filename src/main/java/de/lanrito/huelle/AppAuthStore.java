package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Hält eine offene Anmeldesitzung als JSON-Text in den SharedPreferences. */
public class AppAuthStore {
    private final SharedPreferences prefs;

    public AppAuthStore(Context context) {
        prefs = context.getSharedPreferences("app_auth", Context.MODE_PRIVATE);
    }

    /** Ersetzt die offene Sitzung. */
    public void save(JSONObject session) {
        prefs.edit().putString("sitzung", session.toString()).apply();
    }

    /** Gibt die Sitzung zurück und entfernt sie, wenn State und Ursprung passen; sonst {@code null}. */
    public JSONObject take(String state, String origin) {
        String text = prefs.getString("sitzung", null);
        if (text == null) {
            return null;
        }
        try {
            JSONObject session = new JSONObject(text);
            if (!session.getString("state").equals(state) || !session.getString("origin").equals(origin)) {
                return null;
            }
            clear();
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    public void clear() {
        prefs.edit().remove("sitzung").apply();
    }
}
