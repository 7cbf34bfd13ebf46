package com.zenrenix.taxophone.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers: cleaning address strings, coloured and resized spans, the HTML the web views
 * show, and a few actions on text (copy, open as a link).
 */
public final class StringUtils {

    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z!/][^>]*>");
    private static final Pattern COLOR_STYLE = Pattern.compile("(?i)(?<![-\\w])color\\s*:\\s*[^;\"']+;?");

    private StringUtils() {
    }

    // --- Plain strings ---

    /**
     * The comma-separated parts trimmed, the empty ones dropped and the rest joined with ", ";
     * runs of spaces become one. "Main st, , " gives "Main st".
     */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : text.split(",")) {
            String trimmed = part.replaceAll("\\s+", " ").trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return TextUtils.join(", ", parts);
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static String join(List<String> items, String separator) {
        return items == null ? "" : TextUtils.join(separator == null ? "" : separator, items);
    }

    public static String repeat(String text, int count) {
        if (text == null || count <= 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() * count);
        for (int i = 0; i < count; i++) {
            out.append(text);
        }
        return out.toString();
    }

    /** The text in the digits of the chosen language. */
    public static String toDisplayString(String text) {
        return NumberUtils.localize(text);
    }

    /** The format pattern for a client rating: one decimal, or two when the second one counts. */
    public static String getRatingFormat(double rating) {
        if (rating <= 0) {
            return null;
        }
        double tenths = Math.round(rating * 10) / 10.0;
        return Math.abs(rating - tenths) >= 0.005 ? "%.2f" : "%.1f";
    }

    // --- Spans ---

    /** The text with the characters from start to end (exclusive) in the colour. */
    public static SpannableStringBuilder getColoredSpan(CharSequence text, int start, int end, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int from = Math.max(0, start);
        int to = Math.min(builder.length(), end);
        if (from < to) {
            builder.setSpan(new ForegroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static SpannableStringBuilder createColoredSpan(CharSequence text, int start, int end, int color) {
        return getColoredSpan(text, start, end, color);
    }

    public static SpannableStringBuilder highlight(CharSequence text, int start, int end, int color) {
        return getColoredSpan(text, start, end, color);
    }

    public static SpannableStringBuilder highlightRange(CharSequence text, int start, int end, int color) {
        return getColoredSpan(text, start, end, color);
    }

    /** The text with one range drawn at the given relative size. */
    public static SpannableStringBuilder highlightOne(CharSequence text, int start, int end, float size) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        resize(builder, start, end, size);
        return builder;
    }

    /** The text with two ranges drawn at their relative sizes. */
    public static SpannableStringBuilder highlightBoth(CharSequence text, int start1, int end1, int start2, int end2,
                                                       float size1, float size2) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        resize(builder, start1, end1, size1);
        resize(builder, start2, end2, size2);
        return builder;
    }

    private static void resize(SpannableStringBuilder builder, int start, int end, float size) {
        int from = Math.max(0, start);
        int to = Math.min(builder.length(), end);
        if (from < to) {
            builder.setSpan(new RelativeSizeSpan(size), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // --- HTML ---

    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * A page for the web views with one %s where the body goes, in the text colour of the current
     * theme and on a transparent background.
     */
    public static String createHtmlWrapper() {
        String textColor = ThemeUtils.isDarkTheme() ? "#E0E0E0" : "#333333";
        return "<html>\n"
                + "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<style>body{color:" + textColor + ";background-color:transparent;margin:0;}"
                + "img{max-width:100%%;height:auto;}</style></head>\n"
                + "<body>%s</body>\n"
                + "</html>";
    }

    /** A whole document is kept; a fragment goes into the themed page. */
    public static String prepareHtml(String body) {
        if (body == null) {
            return "";
        }
        if (body.toLowerCase(Locale.ROOT).contains("<html")) {
            return body;
        }
        return String.format(createHtmlWrapper(), body);
    }

    /** Inline text colours are dropped so the text takes the theme's colour. */
    public static String replaceIntegratedColorStyles(String html) {
        if (html == null) {
            return null;
        }
        return COLOR_STYLE.matcher(html).replaceAll("");
    }

    /** Plain text as a themed page (line breaks kept); HTML as it is, in the page. */
    public static String toHtml(String text) {
        if (text == null) {
            return prepareHtml("");
        }
        if (isHtml(text)) {
            return prepareHtml(text);
        }
        return prepareHtml(TextUtils.htmlEncode(text).replace("\n", "<br>"));
    }

    // --- Actions ---

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    /** Opens the link in a browser; without one, onNoBrowser runs (when given). */
    public static void openUrl(Context context, String url, Runnable onNoBrowser) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (onNoBrowser != null) {
                onNoBrowser.run();
            }
        }
    }
}
