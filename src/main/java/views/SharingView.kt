package views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.backpress.Callback
import com.zenrenix.taxophone.R

/**
 * Body of the referral sharing screen: the four promotion lines, the code with its copy button,
 * the button to the promotion page (shown only when there is a link) and the share button. The
 * presenter fills it and gives it the actions.
 */
class SharingView(context: Context) : LinearLayout(context) {

    private val firstLine = TextView(context)
    private val secondLine = TextView(context)
    private val thirdLine = TextView(context)
    private val fourLine = TextView(context)
    private val codeView = TextView(context)
    private val copyButton = Button(context)
    private val linkButton = Button(context)
    private val shareButton = Button(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        listOf(firstLine, secondLine, thirdLine, fourLine, codeView).forEach {
            it.gravity = Gravity.CENTER
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        copyButton.setText(R.string.code_sharing_copy_btn_text)
        linkButton.setText(R.string.crew_type_more_link)
        shareButton.setText(R.string.activity_referral_sharing_text_title)
        listOf(copyButton, linkButton, shareButton).forEach {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        linkButton.visibility = View.GONE
    }

    /** The close image backs out of the screen. */
    fun setCloseButton(closeImageView: ImageView, callback: Callback?) {
        closeImageView.setOnClickListener { callback?.call() }
    }

    fun setFirstLineValue(text: String) = setLine(firstLine, text)

    fun setSecondLineValue(text: String) = setLine(secondLine, text)

    fun setThirdLineValue(text: String) = setLine(thirdLine, text)

    fun setFourLineValue(text: String) = setLine(fourLine, text)

    /** Shows the code; tapping it or the copy button copies it. */
    fun setCodeValue(code: String, copyAction: () -> Unit) {
        codeView.text = code
        codeView.setOnClickListener { copyAction() }
        copyButton.setOnClickListener { copyAction() }
    }

    fun setLinkButton(visible: Boolean, openLinkAction: () -> Unit) {
        linkButton.visibility = if (visible) View.VISIBLE else View.GONE
        linkButton.setOnClickListener { openLinkAction() }
    }

    fun setShareClickHandler(shareAction: () -> Unit) {
        shareButton.setOnClickListener { shareAction() }
    }

    /** An empty value hides its line. */
    private fun setLine(line: TextView, text: String) {
        line.text = text
        line.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
}
