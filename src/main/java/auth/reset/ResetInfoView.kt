/*
 * Shows a login and a password in two text fields, each with a copy icon, plus a header and a next
 * button, all found in an inflated layout. The constructor fills in the fixed texts and icons.
 * Callers then pass the values and click handlers through setLogin, setPassword and
 * setNextHandler, in any order.
 */
package auth.reset

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class ResetInfoView(context: Context) : OverScrollBaseView(context) {

    private var headerView: TextView? = null

    private var loginLayout: TextInputLayout? = null
    private var loginEdit: TextInputEditText? = null
    private var loginCopyButton: ImageView? = null

    private var passLayout: TextInputLayout? = null
    private var passEdit: TextInputEditText? = null
    private var passCopyButton: ImageView? = null

    private var nextButton: Button? = null

    init {
        // The same inflate-then-addView pattern is used here: the root is attached before the
        // lookups, so findViewById can reach its children.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_reset_info_view, this, false)
            .apply { addView(this) }

        headerView = findViewById(R.id.auth_view_user_login_header)

        loginLayout = findViewById(R.id.auth_view_user_login_layout)
        loginEdit = findViewById(R.id.auth_view_user_login_edit)
        loginCopyButton = findViewById(R.id.auth_view_user_login_copy)

        passLayout = findViewById(R.id.auth_view_user_pass_layout)
        passEdit = findViewById(R.id.auth_view_user_pass_edit)
        passCopyButton = findViewById(R.id.auth_view_user_pass_copy)

        nextButton = findViewById(R.id.auth_view_mail_pass_reset_button)

        // This runs after the lookups because it writes to the views they found; a missing view is
        // skipped by the safe calls.
        setStaticTexts()
    }

    private fun setStaticTexts() {
        headerView?.setText(R.string.auth_view_pass_reset_finish_title)
        nextButton?.setText(R.string.activity_taxi_company_select_button)

        // Иконки кнопок копирования
        loginCopyButton?.setImageDrawable(BitmapUtils.getTintedDrawable(
            context,
            R.drawable.ic_auth_view_data_copy,
            R.color.auth_view_data_copy_color,
            R.color.auth_view_data_copy_pressed_color))

        passCopyButton?.setImageDrawable(BitmapUtils.getTintedDrawable(
            context,
            R.drawable.ic_auth_view_data_copy,
            R.color.auth_view_data_copy_color,
            R.color.auth_view_data_copy_pressed_color))
    }

    /**
     * The clicked view is ignored, and every click just runs the handler.
     */
    private fun invokeLoginCopy(loginCopyHandler: () -> Unit, _v: View) {
        loginCopyHandler.invoke()
    }

    private fun invokePassCopy(loginCopyHandler: () -> Unit, _v: View) {
        loginCopyHandler.invoke()
    }

    fun setLogin(login: String?, loginCopyHandler: () -> Unit) {
        loginLayout?.setHint(R.string.auth_view_login_hint)
        loginEdit?.setText(login)
        // setOnClickListener replaces the earlier listener, so calling setLogin again leaves only
        // the newest handler active.
        loginCopyButton?.setOnClickListener { invokeLoginCopy(loginCopyHandler, it) }
    }

    fun setPassword(password: String?, loginCopyHandler: () -> Unit) {
        passLayout?.setHint(R.string.auth_view_pass_hint)
        passEdit?.setText(password)
        // The handler passed as loginCopyHandler here runs on clicks of the password copy icon.
        passCopyButton?.setOnClickListener { invokePassCopy(loginCopyHandler, it) }
    }

    private fun invokeNextClick(clickHandler: () -> Unit, _v: View) {
        clickHandler.invoke()
    }

    fun setNextHandler(loginCopyHandler: () -> Unit) {
        // The next button does nothing until this is called.
        nextButton?.setOnClickListener { invokeNextClick(loginCopyHandler, it) }
    }

    /**
     * This view keeps no state to clear on reset.
     */
    override fun onReset() {}
}
