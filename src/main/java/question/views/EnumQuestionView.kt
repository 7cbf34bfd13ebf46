/*
 * Displays an enum question row. updateView shows the requirement's name as the title and its
 * stringValue as the comment, while a tinted down-arrow is set once during construction.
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

class EnumQuestionView(context: Context) : QuestionView(context) {
    private var titleView: TextView? = null
    private var clickableView: View? = null
    private var commentView: TextView? = null
    private var arrowView: ImageView? = null

    /**
     * The tinted arrow is built on first use and kept in QuestionView's shared cache, so every
     * question view reuses one Drawable instance. NumListQuestionView reads the same slot.
     */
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
        LayoutInflater.from(context).inflate(R.layout.enum_question_view, this, true)
        titleView = findViewById(R.id.enum_question_title)
        commentView = findViewById(R.id.enum_question_comment)
        clickableView = findViewById(R.id.question_clickable)
        arrowView = findViewById(R.id.enum_question_arrow)

        arrowView?.setImageDrawable(arrowDrawable)
    }

    override val clickable: View?
        get() = clickableView

    override fun updateView() {
        val requirement = attribute
        if (requirement != null) {
            titleView?.text = requirement.name

            // The arrow is not touched here; only the two texts change with the attribute.
            commentView?.text = requirement.value.stringValue
        }
    }
}
