/*
 * Displays a text question row. updateView shows the requirement's name and stringValue, then caps
 * the comment view's length with a LengthFilter sized from typeStrMaxLen.
 */
package question.views

import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R

class StringQuestionView(context: Context) : QuestionView(context) {
    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null

    init {
        initView()
    }

    /**
     * Returns typeStrMaxLen when it is positive and 100000 otherwise. For example, 50 gives 50,
     * while 0, a negative number or no attribute gives 100000.
     */
    private fun getMaxLength(): Int {
        val requirement = attribute
        val maxLenAttribute = if (requirement != null && requirement.value != null) {
            requirement.value.typeStrMaxLen
        } else {
            0
        }
        if (maxLenAttribute > 0) {
            val attribute = attribute
            // attribute is read again here; the fallback applies only if it became null in
            // between.
            return attribute?.value?.typeStrMaxLen ?: 100000
        } else {
            return 100000
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.string_question_view, this, true)
        titleView = findViewById(R.id.string_question_title)
        commentView = findViewById(R.id.string_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override val clickable: View?
        get() = clickableView

    override fun updateView() {
        val requirement = attribute
        if (requirement != null) {
            if (titleView != null) {
                titleView!!.text = requirement.name
            }

            // The text is set before the new length filter is added, so only the filters already
            // on the view apply to it.
            commentView?.text = requirement.value.stringValue

            // set maxLen
            commentView?.apply {
                // Any earlier length filter is removed and the current one is appended, so other
                // filters on the view stay and only one length limit applies.
                val currentFilters = filters
                filters = currentFilters?.filterNot { it is InputFilter.LengthFilter }?.toTypedArray()
                    ?.plus(InputFilter.LengthFilter(getMaxLength()))
            }
        }
    }
}
