/*
 * Displays a numeric-list question row with the shared tinted arrow and a comment showing the
 * requirement's decimalValue. updateView prints whole numbers with the integer format. Other
 * numbers go through DecimalFormatter, with a decimal place count taken from the value.
 */
package question.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.DecimalFormatter
import com.zenrenix.taxophone.utils.NumberFormats
import com.zenrenix.taxophone.utils.NumberUtils

class NumListQuestionView(context: Context) : QuestionView(context) {
    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null
    private var arrowView: ImageView? = null

    private val arrowDrawable: Drawable?
        get() {
            if (cache.arrowDrawable == null) {
                cache.arrowDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_arrow_default_v, R.color.polls_arrow_down_color)
            }
            return cache.arrowDrawable
        }

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.num_list_question_view, this, true)
        titleView = findViewById(R.id.num_list_question_title)
        commentView = findViewById(R.id.num_list_question_comment)
        clickableView = findViewById(R.id.question_clickable)
        arrowView = findViewById(R.id.enum_question_arrow)

        arrowView?.setImageDrawable(arrowDrawable)
    }

    override val clickable: View?
        get() = clickableView

    override fun updateView() {
        // Both formats are fetched anew on each updateView call.
        val integersFormat = NumberFormats.integersFormat()
        val decimalFormat = NumberFormats.decimalFormat()

        val requirement = attribute
        if (requirement != null) {
            titleView?.text = requirement.name

            val value = attribute?.value
            // With no value the number falls back to 0.0, which then shows as a whole zero.
            val decimalValue = if (attribute != null && value != null) value.decimalValue else 0.0

            val integerValue = decimalValue.toInt()
            // toInt truncates toward zero. So 12.0 gives 12 and a zero difference, printed as an
            // integer, while 12.5 gives 12 and 0.5 and takes the decimal branch. Values outside
            // the Int range saturate in toInt and also land in the decimal branch.
            if (decimalValue - integerValue == 0.0) {
                commentView?.text = integersFormat.format(integerValue.toLong())
            } else {
                val number = decimalValue.toString()
                if (number.length > 0) {
                    // The place count is computed on the Float form of the value, not the Double.
                    val decimalPlacesCount = NumberUtils.decimalPlaces(decimalValue.toFloat())
                    val decimalFormatter = DecimalFormatter(decimalFormat, decimalPlacesCount)
                    commentView?.text = decimalFormatter.format(number, decimalValue)
                } else {
                    commentView?.text = null
                }
            }
        }
    }
}
