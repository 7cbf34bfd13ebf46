package com.zenrenix.taxophone.utils;

import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import locale.LocaleProvider;

/**
 * Dates to and from the server's text forms and the forms the screens show. The server writes
 * times as yyyyMMddHHmmss (its own wall clock) or as ISO 8601.
 */
public final class DateUtils {

    private static final String SERVER_FORMAT = "yyyyMMddHHmmss";
    private static final String[] ISO_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    private DateUtils() {
    }

    private static Locale locale() {
        Locale locale = LocaleProvider.getInstance().getLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    private static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, locale()).format(date);
    }

    // --- Parsing ---

    /** A server time (yyyyMMddHHmmss, or ISO 8601); null when it does not parse. */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException ignored) {
            Calendar iso = parseIso8601(value);
            return iso == null ? null : iso.getTime();
        }
    }

    public static Date parseServerDate(String text) {
        return parseDate(text);
    }

    public static Calendar parseCalendar(String text) {
        Date date = parseDate(text);
        return date == null ? null : toCalendar(date);
    }

    /** An ISO 8601 time; null when it does not parse. */
    public static Calendar parseIso8601(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : ISO_FORMATS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return toCalendar(format.parse(text.trim()));
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** Like parseIso8601, but the current time when the text does not parse. */
    public static Calendar getCalendarFromIso8601(String text) {
        Calendar calendar = parseIso8601(text);
        return calendar != null ? calendar : Calendar.getInstance();
    }

    public static String formatServerDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    // --- Calendars ---

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    /** A copy of the calendar at midnight of its day. */
    public static Calendar toStartOfDay(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public static Calendar startOfDay(Calendar calendar) {
        return toStartOfDay(calendar);
    }

    public static Calendar toDayStart(Calendar calendar) {
        return toStartOfDay(calendar);
    }

    /** Whether the date lies from from to to, both included; an open end does not limit. */
    public static boolean isBetween(Date date, Date from, Date to) {
        if (date == null) {
            return false;
        }
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }

    // --- Shown forms ---

    public static String formatTime(java.util.Calendar calendar) {
        return calendar != null ? formatTime(calendar.getTime()) : null;
    }

    public static String formatTime(Date date) {
        return NumberUtils.localize(format(date, "HH:mm"));
    }

    public static String formatDateTime(Date date) {
        return NumberUtils.localize(format(date, "dd.MM.yyyy HH:mm"));
    }

    /** The start time and the end after the duration (minutes): "HH:mm - HH:mm", with the day first when withDate. */
    public static String formatTimeWithDuration(Date start, int durationMinutes, boolean withDate) {
        if (start == null) {
            return "";
        }
        Date end = new Date(start.getTime() + durationMinutes * 60_000L);
        String text = (withDate ? format(start, "dd.MM.yyyy ") : "") + format(start, "HH:mm") + " - " + format(end, "HH:mm");
        return NumberUtils.localize(text);
    }

    /** The date shown with the zone it is given in. */
    public static String getFormattedAvailabilityStr(Date date, String zoneId, boolean withDate) {
        if (date == null) {
            return "";
        }
        String text = format(date, withDate ? "dd.MM.yyyy HH:mm" : "HH:mm");
        if (zoneId != null && !zoneId.isEmpty()) {
            text = text + " (" + zoneId + ")";
        }
        return NumberUtils.localize(text);
    }

    public static String formatWorkTime(String text) {
        return NumberUtils.localize(text);
    }

    public static String toDisplayText(String text) {
        return NumberUtils.localize(text);
    }

    // --- In a service zone ---

    /** The moment as the wall clock of the zone shows it, in the server form (yyyyMMddHHmmss). */
    public static String formatDate(Date date, TaxophoneTimeZone zone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.US);
        int minutes = zone == null ? TaxophoneTimeZone.CURRENT.getOffset() : zone.getOffset();
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%c%02d:%02d",
                minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        return format.format(date);
    }

    public static String format(Date date, TaxophoneTimeZone zone) {
        return formatDate(date, zone);
    }

    public static String formatWithZone(Date date, TaxophoneTimeZone zone) {
        return formatDate(date, zone);
    }

    public static String convertTime(Date date, TaxophoneTimeZone zone) {
        return formatDate(date, zone);
    }
}
