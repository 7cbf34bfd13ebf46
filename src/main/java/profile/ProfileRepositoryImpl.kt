/*
 * Builds the agreements screen inside an OverScrollBaseView as one padded vertical column holding
 * a progress bar, a message line and the list of agreement links, in that order. The presenter
 * drives it only through the ProfileRepository calls. showLoading toggles the bar, showError
 * reveals the message, and showAgreements rebuilds the list and hides any earlier message. The
 * three child views are created once and reused, so repeated calls replace what is shown rather
 * than adding to it.
 */
package profile

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/** Lists the agreements as links under a progress bar shown while they load. */
class ProfileRepositoryImpl(context: Context) : OverScrollBaseView(context), ProfileRepository {

    private val listView = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * The bar and the message start as GONE, taking no space, so the screen shows nothing until
     * the presenter calls showLoading, showError or showAgreements.
     */
    private val progressBar = ProgressBar(context).apply { visibility = View.GONE }
    private val messageView = TextView(context).apply { visibility = View.GONE }

    init {
        // The outer padding is twice small_margin on every side. Each link below gets a single
        // small_margin above and below it.
        val padding = resources.getDimensionPixelSize(R.dimen.small_margin) * 2
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(progressBar)
        content.addView(messageView)
        content.addView(listView)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.about_app_license_agreement))
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackButtonShown(true, false)
        // The back click only forwards to the callback, so a null callback makes it do nothing.
        topBarView.setClickListener { callback?.call() }
        topBarView.updateView()
    }

    override fun showAgreements(agreements: List<UserAgreement>, onClick: (UserAgreement) -> Unit) {
        // Clearing first means a second call shows the new list alone. An empty list leaves the
        // column empty.
        listView.removeAllViews()
        // Hides a message left over from an earlier failed load, so a successful result is not
        // shown under a stale error.
        messageView.visibility = View.GONE
        val padding = resources.getDimensionPixelSize(R.dimen.small_margin)
        for (agreement in agreements) {
            val link = TextView(context)
            // A null title falls back to the url. If both are null, the TextView shows empty text.
            link.text = agreement.title ?: agreement.url
            link.setPadding(0, padding, 0, padding)
            link.setTextColor(ContextCompat.getColor(context, R.color.hyperlink_color))
            // Each pass of the loop captures its own agreement, so a tap hands over that item and
            // not the last one.
            link.setOnClickListener { onClick(agreement) }
            listView.addView(link)
        }
    }

    override fun showLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * The message stays visible until the next showAgreements hides it. showLoading does not touch
     * it.
     */
    override fun showError(messageRes: Int) {
        messageView.setText(messageRes)
        messageView.visibility = View.VISIBLE
    }
}
