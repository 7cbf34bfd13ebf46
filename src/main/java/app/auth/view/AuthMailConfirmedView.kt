/*
 * Shows a mail-confirmed message with an animated icon and one action button. Construction
 * inflates the layout, binds the three children and sets both texts. The caller then installs the
 * button handler and calls scheduleAnimation, which starts the icon 750 ms later on the main
 * thread. The animation runs only if the image's drawable is Animatable.
 */
package app.auth.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView

class AuthMailConfirmedView(context: Context) : OverScrollBaseView(context) {
    private var headerView: TextView? = null
    private var imageView: ImageView? = null
    private var buttonView: Button? = null

    init {
        setupLayout()
    }

    private fun setupLayout() {
        // bindViews must follow addView so that findViewById can find the inflated children.
        val root = LayoutInflater.from(context).inflate(R.layout.layout_auth_success_mail_input_view, this, false)
        addView(root)
        bindViews()
        setTexts()
    }

    private fun bindViews() {
        headerView = findViewById(R.id.auth_view_mail_confirmed_header)
        imageView = findViewById(R.id.auth_view_mail_confirmed_img)
        buttonView = findViewById(R.id.auth_view_mail_confirmed_button)
    }

    private fun setTexts() {
        headerView?.setText(R.string.auth_view_mail_confirmed_msg)
        buttonView?.setText(R.string.activity_taxi_company_select_button)
    }

    // Starts the icon animation after a short delay on the main thread
    fun scheduleAnimation() {
        // The posted lambda holds this view until the delay elapses, and each call posts one more
        // run.
        Handler(Looper.getMainLooper()).postDelayed({ playIconAnimation(this) }, 750)
    }

    override fun refresh() = Unit

    fun getMailConfirmationActionButton() = buttonView

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        buttonView?.setOnClickListener { actionHandler() }
    }

    companion object {
        private fun playIconAnimation(mailView: AuthMailConfirmedView) {
            // When the image or its drawable is missing, or the drawable is not Animatable,
            // nothing starts.
            if (mailView.imageView?.drawable is Animatable) {
                (mailView.imageView?.drawable as Animatable).start()
            }
        }
    }
}
