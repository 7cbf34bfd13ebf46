/*
 * Turns a list of AttributeItem rows into question views for a poll, one view class per attribute
 * type. The view type is the type's ordinal, which onCreateViewHolder maps back to the enum to
 * build the matching view in code. On bind, variant rows get their variant, other questions get
 * the attribute and, for the two date kinds, the TimeProvider. The view then refreshes, and its
 * clickable part reports the row position through BaseRecyclerAdapter; delimiter rows only
 * refresh.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseRecyclerAdapter
import attributes.AttributeItem
import question.views.DateQuestionView
import question.views.DateTimeQuestionView
import question.views.DelimiterQuestionView
import question.views.EnumQuestionView
import question.views.LogicalQuestionView
import question.views.NumListQuestionView
import question.views.NumQuestionView
import question.views.QuestionView
import question.views.StringQuestionView
import question.views.VariantQuestionView
import time.TimeProvider

/**
 * The rows of a poll: its answer variants, a delimiter, then its attributes, each drawn by the
 * question view of its type. A tap on a row's clickable part reports the row's position.
 */
class PollsAdapter(private val context: Context) : BaseRecyclerAdapter<PollsAdapter.QuestionHolder>() {

    private var items: List<AttributeItem> = emptyList()
    private var timeProvider: TimeProvider? = null

    fun setItems(items: List<AttributeItem>?) {
        // Stored without notifying; null becomes an empty list.
        this.items = items ?: emptyList()
    }

    fun setTimeProvider(timeProvider: TimeProvider?) {
        // Reaches date views only when they are next bound, so it has to be set before those rows
        // are shown.
        this.timeProvider = timeProvider
    }

    override fun getItemCount(): Int = items.size

    /**
     * The ordinal ties view types to the enum's declaration order; values() below turns it back
     * into the type.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionHolder {
        val view: View = when (AttributeItem.AttributeType.values()[viewType]) {
            AttributeItem.AttributeType.VARIANT -> VariantQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_BOLL -> LogicalQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_STR -> StringQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_NUM -> NumQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_NUM_LIST -> NumListQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_ENUM -> EnumQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_DATE -> DateQuestionView(context)
            AttributeItem.AttributeType.ATTRIBUTE_DATE_TIME -> DateTimeQuestionView(context)
            // Delimiter and NONE items both draw a delimiter, so an item with no type still gets a
            // view.
            AttributeItem.AttributeType.DELIMITER,
            AttributeItem.AttributeType.NONE -> DelimiterQuestionView(context)
        }
        // Views built in code have no layout params; this gives each row the full width and its
        // own height.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return QuestionHolder(view)
    }

    override fun onBindViewHolder(holder: QuestionHolder, position: Int) {
        val item = items[position]
        when (val view = holder.itemView) {
            is VariantQuestionView -> {
                view.variant = item.variant
                view.refresh()
                setupItemView(view.clickable, position)
            }
            is QuestionView -> {
                // Only the two date views take a TimeProvider; other question views are left
                // unchanged.
                when (view) {
                    is DateQuestionView -> view.timeProvider = timeProvider
                    is DateTimeQuestionView -> view.timeProvider = timeProvider
                    else -> Unit
                }
                view.attribute = item.requirement
                view.refresh()
                setupItemView(view.clickable, position)
            }
            is DelimiterQuestionView -> view.refresh()
        }
    }

    /**
     * A plain holder; binding works on itemView directly.
     */
    class QuestionHolder(view: View) : RecyclerView.ViewHolder(view)
}
