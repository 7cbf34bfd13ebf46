package guides;

import java.util.Calendar;
import java.util.Date;

import preferences.PrefsStorage;

/**
 * Whether the guides (the walk-through of the main screen) are still to be shown, kept in the
 * preferences: they are offered on the first run, and the day they were shown is remembered so
 * that other start-up screens (the news) do not pile up on the same day.
 */
public class GuidesState {

    private static final String KEY_FIRST_RUN_DONE = "guides_first_run_done";
    private static final String KEY_COMPLETED = "guides_completed";
    private static final String KEY_SHOWN_AT = "guides_shown_at";

    private static GuidesState instance;

    public static synchronized GuidesState getInstance() {
        if (instance == null) {
            instance = new GuidesState();
        }
        return instance;
    }

    public boolean isFirstRun() {
        return !PrefsStorage.getBoolean(KEY_FIRST_RUN_DONE);
    }

    public boolean isCompleted() {
        return PrefsStorage.getBoolean(KEY_COMPLETED);
    }

    /** The guides are offered until they have been gone through once. */
    public boolean isEnabled() {
        return !isCompleted();
    }

    /**
     * True once, on the first run: answering true records the run and the day, so the guides are
     * not offered again.
     */
    public boolean shouldShow() {
        if (!isFirstRun()) {
            return false;
        }
        PrefsStorage.putBoolean(KEY_FIRST_RUN_DONE, true);
        PrefsStorage.putLong(KEY_SHOWN_AT, System.currentTimeMillis());
        return true;
    }

    /** Whether the guides were shown on the day of the date. */
    public boolean isActiveOn(Date date) {
        long shownAt = PrefsStorage.getLong(KEY_SHOWN_AT);
        if (shownAt <= 0 || date == null) {
            return false;
        }
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(shownAt);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return shown.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && shown.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /** Other start-up screens may show on a day the guides were not shown. */
    public boolean shouldShowOn(Date date) {
        return !isActiveOn(date);
    }
}
