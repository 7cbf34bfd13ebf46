package app.text;

import java.util.Locale;

/** Field labels as input hints: trimmed, without a trailing colon, starting with a capital. */
public final class TextUtils2 {

    private TextUtils2() {
    }

    public static String formatHint(String label) {
        if (label == null) {
            return null;
        }
        String hint = label.trim();
        if (hint.endsWith(":")) {
            hint = hint.substring(0, hint.length() - 1).trim();
        }
        if (hint.isEmpty()) {
            return hint;
        }
        return hint.substring(0, 1).toUpperCase(Locale.getDefault()) + hint.substring(1);
    }
}
