/*
 * Builds the achievements screen's presenter and view on the stored context. Every call makes a
 * new object, and nothing is cached here.
 */
package app.di2

import achievements.AchievementPresenter
import achievements.AchievementView2
import achievements.AchievementsPresenter
import android.content.Context

class AchievementModule(private val context: Context) {

    fun createAchievementRouter() : AchievementPresenter {
        return AchievementsPresenter(context)
    }

    fun createAchievementView() : AchievementView2 {
        return AchievementView2(context)
    }
}
