package achievementlist;

import com.zenrenix.taxophone.ui.achievement.adapters.AchievementListAdapter;
import logging.ErrorLogger;

/**
 * Field setters for AchievementListAdapter, one per dependency; AppComponent calls them when it injects a AchievementListAdapter.
 */
public final class AchievementListAdapterInjector {
    private AchievementListAdapterInjector() {
    }

    public static void injectErrorLogger(AchievementListAdapter instance, ErrorLogger errorLogger) { instance.errorLogger = errorLogger; }
}
