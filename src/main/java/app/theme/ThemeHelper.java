package app.theme;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

/**
 * Keeps AppCompat's night mode in line with the colour mode the user chose (light, dark or the
 * system's). Screens call it after the configuration changed and before they are rebuilt; the
 * application calls it once at start.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The AppCompat night mode for the chosen colour mode. */
    static int nightModeFor(DarkMode mode) {
        if (mode == DarkMode.DARK) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        if (mode == DarkMode.WHITE) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /** Sets the night mode only when it differs, since each change rebuilds the open screens. */
    public static void applyTheme() {
        int nightMode = nightModeFor(ApplicationProvider.getInstance().getDarkMode());
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
    }

    public static void apply() {
        applyTheme();
    }

    public static void refresh() {
        applyTheme();
    }

    public static void update() {
        applyTheme();
    }

    public static void updateTheme() {
        applyTheme();
    }

    public static void reloadTheme() {
        applyTheme();
    }

    public static void onThemeChanged() {
        applyTheme();
    }

    public static void reset() {
        applyTheme();
    }

    public static void invalidate() {
        applyTheme();
    }

    public static void clearCache() {
        applyTheme();
    }
}
