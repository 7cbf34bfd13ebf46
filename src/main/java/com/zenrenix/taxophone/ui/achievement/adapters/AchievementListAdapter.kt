/*
 * Feeds a RecyclerView with achievement rows, where each list entry is either a date header or a
 * content row, told apart by its ViewType ordinal. One ViewHolder class serves both layouts and
 * binds only the views its entry type needs. Dates come from an item's closing time shifted into
 * the pending order's departure time zone, or from the current time when none is set. They are
 * formatted with patterns fixed at construction. The sticky-header methods let the decoration find
 * the header above any row and fill the header layout for it.
 */
package com.zenrenix.taxophone.ui.achievement.adapters

import achievements.models.AchievementItem
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderFacade
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.CollectionUtils
import com.zenrenix.taxophone.utils.ThemeUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils
import com.zenrenix.taxophone.view.view.MessagesDecoration
import drawables.IconDrawable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import locale.LocaleProvider
import logging.ErrorLogger
import adapter.BaseRecyclerAdapter
import time.TimeProvider

class AchievementListAdapter(private val context: Context) :
    BaseRecyclerAdapter<AchievementListAdapter.ViewHolder>(), MessagesDecoration.StickyHeaderInterface {
    /**
     * Null is treated as an empty list by getItemCount, isHeader and bind.
     */
    var items: MutableList<AchievementItem>? = null
    lateinit var errorLogger: ErrorLogger
    private var dateFormat: SimpleDateFormat? = null
    private var timeFormat: SimpleDateFormat? = null

    companion object {}

    /**
     * Injection fills the lateinit errorLogger. The date pattern follows the app's dot-format flag
     * and the provider's locale, so a later change to either needs a new adapter.
     */
    init {
        TaxophoneApplication.getInstance().getAppComponent().injectAchievementListAdapter(this)
        dateFormat =
            SimpleDateFormat(if (ThemeUtils.isDotDateFormat()) "dd.MM.yyyy" else "dd/MM/yyyy",
                LocaleProvider.getInstance().getLocale())
        timeFormat = SimpleDateFormat("HH:mm", LocaleProvider.getInstance().getLocale())
    }

    /**
     * Example: an item closed at 12:00 UTC with a departure zone of UTC+3 yields 15:00. An item
     * with no closedAt shows the current date and time.
     */
    private fun resolveDate(item: AchievementItem): Date {
        val timeZone = OrderFacade.instance.uncreatedOrder.departureTimezone
        val closedAt = item.closedAt
        return if (closedAt != null) {
            TimeProvider.getInstance()
                .toTimeZone(closedAt.time, timeZone).time
        } else {
            Calendar.getInstance().time
        }
    }

    /**
     * Out-of-range positions, including -1, count as non-headers rather than throwing.
     */
    override fun isHeader(position: Int): Boolean {
        return if (items != null && position >= 0 && position < items!!.size) {
            items!![position].viewType === ViewType.HEADER
        } else {
            false
        }
    }

    /**
     * Position is ignored: every sticky header uses the same layout that onCreateViewHolder
     * inflates for HEADER rows.
     */
    override fun getLayoutId(position: Int): Int {
        return R.layout.achievement_list_item_header_with_space
    }

    override fun bindHeaderView(header: View?, headerPosition: Int) {
        if (items != null && items!!.isNotEmpty()) {
            val achievementItem = items!![headerPosition]
            val date = resolveDate(achievementItem)
            val tvAchievementListHeader = header?.findViewById<TextView>(R.id.header)
            if (tvAchievementListHeader != null) {
                tvAchievementListHeader.text = dateFormat!!.format(date)
            }
            if (tvAchievementListHeader != null && tvAchievementListHeader.visibility != View.VISIBLE) {
                tvAchievementListHeader.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Walks backwards to the nearest header. Example: for [H, C, C, H, C], row 2 gives 0 and row 4
     * gives 3. If no header lies above, it stops at 0 whether or not 0 is a header.
     */
    override fun findHeaderPosition(itemPosition: Int): Int {
        var itemPosition = itemPosition
        while (!isHeader(itemPosition)) {
            itemPosition -= 1
            if (itemPosition < 0) {
                itemPosition = 0
                break
            }
        }
        return itemPosition
    }

    /**
     * One holder type for both layouts: fields whose id the inflated layout lacks stay null.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val root: View? = itemView.findViewById(R.id.list_item_achievement_root)
        private val title: TextView? = itemView.findViewById(R.id.list_item_achievement_title)
        private val steps: TextView? = itemView.findViewById(R.id.list_item_achievement_steps)
        private val bonuses: TextView? = itemView.findViewById(R.id.list_item_achievement_bonuses)
        private val awardTitle: TextView? =
            itemView.findViewById(R.id.list_item_achievement_award_title)
        private val diagram: View? = itemView.findViewById(R.id.list_item_achievement_diagram)
        private val diagramMask: View? =
            itemView.findViewById(R.id.list_item_achievement_diagram_mask)
        private val header: TextView? = itemView.findViewById(R.id.header)
        private val openedAfterTitle: TextView? =
            itemView.findViewById(R.id.list_item_achievement_opened_after_title)
        private val openedAfterText: TextView? =
            itemView.findViewById(R.id.list_item_achievement_opened_after_text)
        private val openedAfterBack: View? =
            itemView.findViewById(R.id.list_item_achievement_opened_after_back)
        private val awardTime: TextView? =
            itemView.findViewById(R.id.list_item_achievement_award_time)

        /**
         * Posted so the mask has been laid out; before layout its width is 0 and the bar would
         * size to nothing.
         */
        private fun animateDiagram(item: AchievementItem) {
            diagramMask?.post { updateDiagram(item) }
        }

        /**
         * Width is maskWidth × done/total, capped at the mask. Example: mask 300, 2 of 3 gives
         * 200; 5 of 3 gives 500, capped to 300. With total 0 the division is Infinity, toInt gives
         * Int.MAX_VALUE, and the cap yields the full mask.
         */
        private fun updateDiagram(item: AchievementItem) {
            if (item.stepsDone == 0) {
                ViewLayoutUtils.setViewWidth(diagram, 0)
            } else {
                val maskWidth = diagramMask!!.width
                val progress =
                    (maskWidth * (item.stepsDone.toDouble() / item.stepsTotal.toDouble())).toInt()
                val value = maskWidth.coerceAtMost(progress)
                // Completed items take the value as is, while other items clamp a negative value
                // to 0.
                if (item.isCompleted) {
                    ViewLayoutUtils.setViewWidth(diagram, value)
                } else {
                    if (value > 0) {
                        ViewLayoutUtils.setViewWidth(diagram, value)
                    } else {
                        ViewLayoutUtils.setViewWidth(diagram, 0)
                    }
                }
            }
        }

        private fun applyAlpha(item: AchievementItem) {
            // Locked rows are dimmed to 45% opacity; others are reset to full opacity, because
            // recycled rows keep their last alpha.
            root?.alpha = if (item.isLocked) 0.45f else 1.0f
        }

        private fun bindHeader(item: AchievementItem) {
            if (dateFormat != null) {
                val date = resolveDate(item)
                header?.text = dateFormat!!.format(date)
                title?.visibility = View.VISIBLE
            }
        }

        private fun bindOpenedAfter(item: AchievementItem) {
            // Both branches set visibility because recycled holders keep state from the item bound
            // before.
            if (item.isLocked) {
                openedAfterTitle?.text = context.getText(R.string.list_item_achievement_opened_after_title)
                openedAfterText?.text = item.openedAfter?.trim()
                openedAfterTitle?.visibility = View.VISIBLE
                openedAfterText?.visibility = View.VISIBLE
                openedAfterBack?.visibility = View.VISIBLE
                // The icon bitmap is decoded again on every bind of a locked item.
                val drawableIcon = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_opened_after
                )
                val drawableOpenedAfter =
                    IconDrawable(context.resources, drawableIcon)
                openedAfterText?.setCompoundDrawablesWithIntrinsicBounds(drawableOpenedAfter, null, null, null)
            } else {
                openedAfterTitle?.visibility = View.GONE
                openedAfterText?.visibility = View.GONE
                openedAfterBack?.visibility = View.GONE
            }
        }

        private fun bindContent(item: AchievementItem) {
            title?.text = item.title?.trim()
            title?.visibility = if (!item.title.isNullOrEmpty()) View.VISIBLE else View.GONE
            // Negative counts print as 0. Example: -1 of 5 shows "0/5". Locale.US keeps the digits
            // ASCII.
            steps?.text = String.format(
                Locale.US, "%d/%d",
                0.coerceAtLeast(item.stepsDone),
                0.coerceAtLeast(item.stepsTotal)
            )
            bonuses?.text = context.getText(R.string.list_item_achievement_bonuses)
            awardTitle?.text = item.awardTitle?.trim()
            // The award title alone decides whether both the bonuses label and the title are
            // shown.
            bonuses?.visibility =
                if (!item.awardTitle.isNullOrEmpty()) View.VISIBLE else View.GONE
            awardTitle?.visibility =
                if (!item.awardTitle.isNullOrEmpty()) View.VISIBLE else View.GONE
        }

        private fun bindAwardTime(item: AchievementItem) {
            // The time is shown only for completed items and is hidden otherwise, so a recycled
            // row does not keep a stale time.
            if (timeFormat != null && item.isCompleted) {
                val date = resolveDate(item)
                awardTime?.text = timeFormat!!.format(date)
                awardTime?.visibility = View.VISIBLE
            } else {
                awardTime?.visibility = View.GONE
            }
        }

        fun bind(getAdapterPosition: Int) {
            // Invalid positions or an empty list leave the holder as it was last bound.
            if (!CollectionUtils.isEmpty<AchievementItem>(items) && getAdapterPosition >= 0 && getAdapterPosition < items!!.size) {
                val item = items!![getAdapterPosition]
                if (item.viewType === ViewType.HEADER) {
                    bindHeader(item)
                } else {
                    bindContent(item)
                    animateDiagram(item)
                    bindOpenedAfter(item)
                    bindAwardTime(item)
                    applyAlpha(item)
                }
            }
        }
    }

    /**
     * Returns 0 while items is null.
     */
    override fun getItemCount(): Int {
        var itemsCount = 0
        if (items != null) {
            itemsCount += items!!.size
        }
        return itemsCount
    }

    override fun getItemViewType(position: Int): Int {
        // Only a null list falls back to CONTENT; an index outside a non-null list still throws
        // from get.
        return items?.get(position)?.viewType?.ordinal ?: ViewType.CONTENT.ordinal
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder =
            if (viewType == ViewType.HEADER.ordinal) {
                ViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.achievement_list_item_header_with_space, parent, false
                    )
                )
            } else {
                ViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.list_item_achievement, parent, false
                    )
                )
            }
        return holder
    }

    @Keep
    enum class ViewType {
        HEADER, CONTENT
    }
}
