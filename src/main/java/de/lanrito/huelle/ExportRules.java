package de.lanrito.huelle;

/** Die reine, Android-freie Prüfung der Dateinamen eines Exports. */
public final class ExportRules {

    private ExportRules() {}

    /** Ein schlichter Dateiname: 1 bis 255 Zeichen, ohne / \ : und Steuerzeichen, nicht "." oder "..". */
    public static boolean validName(String name) {
        if (name == null || name.isEmpty() || name.length() > 255 || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (Character.isISOControl(c) || c == '/' || c == '\\' || c == ':') return false;
        }
        return true;
    }
}
