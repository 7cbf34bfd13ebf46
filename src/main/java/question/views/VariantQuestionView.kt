/*
 * Displays one selectable poll answer, bound through variant rather than a Requirement. updateView
 * shows its text and picks an active or inactive icon from isSelected. It fills and shows the
 * comment only when comments are enabled and the comment is non-empty.
 */
package question.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.polls_provider.models.Variant
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class VariantQuestionView(context: Context) : OverScrollBaseView(context) {

    /**
     * Must be set before updateView. While it is null, updateView leaves every child view as it
     * was.
     */
    var variant: Variant? = null

    private var titleView: TextView? = null
    private var iconView: ImageView? = null
    private var commentView: TextView? = null
    private var clickableView: View? = null

    val clickable: View?
        get() = clickableView

    init {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.variant_question_view, this, true)
        titleView = findViewById(R.id.variant_question_title)
        iconView = findViewById(R.id.variant_question_icon)
        commentView = findViewById(R.id.variant_question_comment)
        clickableView = findViewById(R.id.question_clickable)
    }

    override fun updateView() {
        val variant = variant
        if (variant != null) {
            titleView?.text = variant.text

            // The active icon is loaded through BitmapUtils.getDrawable, and the inactive one is
            // set by resource id.
            if (variant.isSelected) {
                iconView?.setImageDrawable(
                    BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active)
                )
            } else {
                iconView?.setImageResource(R.drawable.icon_chek_inactive)
            }

            // For example, an enabled variant with an empty comment gets null text, and the block
            // below hides the view.
            if (variant.isEnableComment && variant.comment != null && variant.comment!!.isEmpty()
                    .not()
            ) {
                commentView?.text = variant.comment
            } else {
                commentView?.text = null
            }

            commentView?.apply {
                val currentVariant = this@VariantQuestionView.variant
                val shouldShowComment: Boolean = currentVariant != null && currentVariant.isEnableComment &&
                    variant.comment != null && variant.comment!!.isEmpty().not()

                // GONE, rather than INVISIBLE, removes the comment's space from the layout.
                visibility = if(shouldShowComment) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }
}
