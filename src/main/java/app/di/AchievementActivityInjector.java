/*
 * Single-method contract that receives an AchievementActivity to inject members into.
 */
package app.di;

import com.zenrenix.taxophone.ui.achievement.AchievementActivity;

public interface AchievementActivityInjector {
    void injectMembers(AchievementActivity achievementActivity);
}
