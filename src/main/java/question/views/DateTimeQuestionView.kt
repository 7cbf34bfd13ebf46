/*
 * Displays a date-and-time question row in the same way as the date-only view. updateView sets the
 * title from the requirement's name and renders its numberValue, read as epoch milliseconds,
 * through timeProvider. The value's isUseSecondsForDateTime flag decides whether seconds appear.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R
import time.TimeProvider
import java.util.Date

class DateTimeQuestionView(context: Context) : QuestionView(context) {

    var timeProvider: TimeProvider? = null

    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context)
            .inflate(R.layout.date_time_question_view, this, true)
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
            // Non-positive values count as unset and show a dash, so timeProvider is not used on
            // that path.
            if (valueMil > 0) {
                val date = Date()
                date.time = valueMil
                // With the flag set, the pattern adds a seconds field. Without it, the time stops
                // at minutes.
                if (requirement.value.isUseSecondsForDateTime) {
                    // timeProvider is unwrapped with !!, so it must be assigned before updateView
                    // whenever the value is positive, or a NullPointerException is thrown.
                    val dateTimeSecs =
                        timeProvider!!.format(date, "dd.MM.yyyy HH:mm:ss")
                    if (commentView != null) {
                        commentView!!.text = dateTimeSecs
                    }
                } else {
                    val dateTimeStr =
                        timeProvider!!.format(date, "dd.MM.yyyy HH:mm")
                    if (commentView != null) {
                        commentView!!.text = dateTimeStr
                    }
                }
            } else {
                if (commentView != null) {
                    commentView!!.text = "—"
                }
            }
        }
    }
}
