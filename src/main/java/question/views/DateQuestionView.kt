/*
 * Displays a date question row. The constructor inflates the layout and keeps the title, comment
 * and clickable views, and updateView fills them from the attribute set on the base class. The
 * requirement's name becomes the title. Its numberValue, read as epoch milliseconds, is shown as a
 * dd.MM.yyyy date through timeProvider.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R
import time.TimeProvider
import java.util.Date

class DateQuestionView(context: Context) : QuestionView(context) {
    var timeProvider: TimeProvider? = null

    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.date_question_view, this, true)
        titleView = findViewById(R.id.date_question_title)
        commentView = findViewById(R.id.date_question_comment)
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
            val valueMil = requirement.value.numberValue
            // Zero or negative values mean no date is set, so a dash is shown.
            if (valueMil > 0) {
                val date = Date()
                date.time = valueMil

                // Without a timeProvider the comment becomes blank, not a dash.
                val dateStr = timeProvider?.format(date, "dd.MM.yyyy") ?: ""

                if (commentView != null) {
                    commentView!!.text = dateStr
                }
            } else {
                if (commentView != null) {
                    commentView!!.text = "—"
                }
            }
        }
    }
}
