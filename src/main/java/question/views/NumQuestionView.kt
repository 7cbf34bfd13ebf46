/*
 * Displays a numeric question row. The title is the requirement's name and the comment is its
 * value, formatted either as an integer or as a decimal depending on the value's isDecimalValue
 * flag. Every shown string passes through StringUtils.toDisplayString.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.NumberFormats
import com.zenrenix.taxophone.utils.NumberUtils
import com.zenrenix.taxophone.utils.StringUtils
import java.text.DecimalFormat

class NumQuestionView(context: Context) : QuestionView(context) {
    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null

    /**
     * Both formats are created once per view instance and reused on every updateView.
     */
    val integersFormat: DecimalFormat = NumberFormats.integersFormat()
    val decimalFormat: DecimalFormat = NumberFormats.decimalFormat()

    init {
        initView()
    }

    private fun initView() {

        LayoutInflater.from(context).inflate(R.layout.num_question_view, this, true)
        titleView = findViewById(R.id.num_question_title)
        commentView = findViewById(R.id.num_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override val clickable: View?
        get() = clickableView

    override fun updateView() {
        val requirement = attribute
        if (requirement != null) {
            titleView?.text = requirement.name

            if (requirement.value.isDecimalValue) {

                // Only an exact 0.0 takes this path; any other decimal, even 3.0, goes through
                // rounding and the decimal format.
                if (requirement.value.decimalValue == 0.0) {
                    // Вывод целых чисел (дробная часть - ноль)
                    commentView?.text = StringUtils.toDisplayString(integersFormat.format(0L))
                } else {
                    // Вывод значения заданного формата
                    val roundedDecimalValue = NumberUtils.roundDecimal(
                        requirement.value.decimalValue,
                        requirement.value.typeNumFracLen
                    )
                    commentView?.text = StringUtils.toDisplayString(
                        decimalFormat.format(roundedDecimalValue!!)
                    )
                }
            } else {
                // Вывод целых чисел
                commentView?.text = StringUtils.toDisplayString(integersFormat.format(requirement.value.numberValue))
            }
        }
    }
}
