/*
 * Shows a prompt asking the user to check a mail address, with one action button. Construction
 * inflates the layout, binds the header and the button, and sets the button label. setHeader fills
 * the address into the header text, and setActionButtonHandler wires the button.
 */
package app.auth.view

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class AuthMailInputView(context: Context) : OverScrollBaseView(context) {
    private var headerView: TextView? = null
    private var buttonView: Button? = null

    init {
        setupLayout()
    }

    private fun setupLayout() {
        // bindViews must follow addView so that the lookups find the inflated children.
        val root = LayoutInflater.from(context).inflate(R.layout.layout_auth_mail_input_view, this, false)
        addView(root)
        bindViews()
        setButtonText()
    }

    private fun bindViews() {
        headerView = findViewById(R.id.auth_view_mail_confirmed_header)
        buttonView = findViewById(R.id.auth_view_mail_confirmed_button)
    }

    private fun setButtonText() {
        buttonView?.setText(R.string.activity_taxi_company_select_button)
    }

    override fun refresh() = Unit

    fun setHeader(mail: String) {
        val headerFormatM = context.getString(R.string.auth_view_mail_check_msg)
        // The mail value replaces the format's specifier. For example, a format with one %s and
        // mail "x" gives the text with "x" in that place; a format with no specifier leaves mail
        // unused.
        val header = java.lang.String.format(headerFormatM, mail)
        headerView?.text = header
    }

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        buttonView?.setOnClickListener { actionHandler() }
    }

    fun getMailConfirmationActionButton() = buttonView
}
