/*
 * Displays a yes/no question row. Its switch mirrors the requirement's boolean value and its title
 * is the requirement's name; this file only writes the switch state and never reads it back.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zenrenix.taxophone.R

class LogicalQuestionView(context: Context) : QuestionView(context) {
    private var titleView: TextView? = null
    private var switchView: SwitchCompat? = null
    private var clickableView: View? = null

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.logical_question_view, this, true)
        titleView = findViewById(R.id.logical_question_title)
        switchView = findViewById(R.id.logical_question_title_switch)
        clickableView = findViewById(R.id.question_clickable)
    }

    override val clickable: View?
        get() = clickableView

    override fun updateView() {
        val requirement = attribute
        if (requirement != null) {
            // A missing value or a missing booleanValue leaves the switch unchecked.
            switchView?.isChecked = requirement.value?.booleanValue ?: false
            titleView?.text = requirement.name
        }
    }
}
