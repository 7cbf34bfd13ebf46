/*
 * Tells whether two Calendars fall on the same calendar day by comparing their era, year and day
 * of year.
 */
package dates;

import java.util.Calendar;

/** Comparisons of calendar days. */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        // Null on either side gives false.
        return first != null && second != null
                && first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
