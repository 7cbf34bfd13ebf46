package achievements.models

import com.zenrenix.taxophone.ui.achievement.adapters.AchievementListAdapter
import java.util.Calendar

/** A row of the achievements list: a section header or an achievement with its progress. */
class AchievementItem(
    val viewType: AchievementListAdapter.ViewType,
    val title: String? = null,
    val awardTitle: String? = null,
    val openedAfter: String? = null,
    val stepsDone: Int = 0,
    val stepsTotal: Int = 0,
    val isCompleted: Boolean = false,
    val isLocked: Boolean = false,
    val closedAt: Calendar? = null
)
