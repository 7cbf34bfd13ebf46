/*
 * Shows privacy-policy content in one of four modes: plain text, text with an accept button and a
 * header, a selectable agreement list with an accept handler, or a read-only list with an
 * about-app link. The text view and button come from an inflated layout. The agreement list is
 * created in code and placed into the content container by setupPrivacyList. State set by one show
 * method stays until a later call overwrites it; showAcceptList, for one, leaves the button's
 * visibility and the top margin as they were.
 */
package ui.privacy

import com.zenrenix.taxophone.provider.auth_provider.models.UserAgreement
import agreements.AgreementsView
import agreements.AgreementsView.AgreementListener
import android.content.Context
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.R.id as IdResources
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyView(context: Context) : OverScrollBaseView(context), PrivacyPolicyScreen {

    private var contentView: TextView? = null
    private var acceptButton: Button? = null
    private var listView: AgreementsView? = null


    init {
        setupViews()
    }

    /**
     * Switches the text's top margin between large_margin and zero; the changed params are
     * reassigned and a layout is requested so the new margin takes effect.
     */
    private fun setContentTopMargin(needTopMargin: Boolean) {
        if (needTopMargin) {
            val params = contentView?.layoutParams as ViewGroup.MarginLayoutParams

            params.also {
                it.topMargin = context.resources.getDimension(R.dimen.large_margin).toInt()
                contentView?.layoutParams = it
                contentView?.requestLayout()
            }
        } else {
            val params = contentView?.layoutParams as ViewGroup.MarginLayoutParams

            params.also {
                it.topMargin = 0
                contentView?.layoutParams = it
                contentView?.requestLayout()
            }
        }
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_privacy_policy_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        contentView = findViewById(IdResources.privacy_current_content)
        acceptButton = findViewById(IdResources.privacy_accept)
        // Built in code rather than found in the layout; it only appears once setupPrivacyList
        // puts it into the container.
        listView = AgreementsView(context)
    }

    override fun showPrivacyText(text: Spanned) {
        contentView?.apply {
            this.text = text
            // Makes the link spans inside the Spanned text clickable.
            movementMethod = LinkMovementMethod.getInstance()
            visibility = VISIBLE
        }
        acceptButton?.apply {
            visibility = GONE
            // The handler is removed as well as the button hidden, so an earlier accept handler
            // can no longer fire.
            setOnClickListener(null)
        }
        setContentTopMargin(false)
    }

    override fun showAcceptableContent(content: Spanned, acceptHandler: () -> Unit) {
        contentView?.apply {
            this.text = content
            movementMethod = LinkMovementMethod.getInstance()
            visibility = VISIBLE
        }
        acceptButton?.apply {
            visibility = VISIBLE
            setOnClickListener { acceptHandler() }
        }
        setContentTopMargin(true)
        // Must follow the text assignment, because the header is prepended to the content set just
        // above.
        applyHeaderTexts()
    }

    override fun showAcceptList(items: List<UserAgreement>?, listener: AgreementListener?, text: String?, acceptHandler: () -> Unit) {
        // Selectable list with no about-app link; the button keeps whatever visibility and label
        // earlier calls left it with.
        setupPrivacyList(items, listener, null, true)
        acceptButton?.setOnClickListener { acceptHandler() }
        contentView?.visibility = VISIBLE
        contentView?.text = text
    }

    override fun showReadOnlyList(items: List<UserAgreement>?, listener: AgreementListener?, url: String?) {
        setupPrivacyList(items, listener, url, false)
        acceptButton?.visibility = GONE
        contentView?.visibility = GONE
        // Also disables the hidden button, so it stays inert if a later mode shows it without
        // enabling it.
        setAcceptButtonState(false)
    }

    private fun applyHeaderTexts() {
        // The header goes above the policy's text, which stays to be read before it is accepted.
        contentView?.text = TextUtils.concat(context.getText(R.string.privacy_policy_changes_header), "\n\n", contentView?.text ?: "")
        acceptButton?.text = context.getText(R.string.privacy_policy_title)
    }

    override fun clearState() = Unit

    override fun setupTopBar(topBarView: TopBarView, backHandler: Callback?, title: String, isHistoryScreen: Boolean) {
        topBarView.apply {
            setShouldShowTitle(true)
            setupButtons(isHistoryScreen, false)
            setupLayout()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { backHandler?.call() }
            setTitle(title)
            clearState()
        }
    }


    /**
     * The three flags move together, so a disabled button takes neither clicks nor focus; the
     * label is reset to the policy title on each call.
     */
    override fun setAcceptButtonState(isClickable: Boolean) {
        acceptButton?.apply {
            this.isEnabled = isClickable
            this.isClickable = isClickable
            this.isFocusable = isClickable
            text = context.getText(R.string.privacy_policy_title)
        }
    }

    private fun setupPrivacyList(list: List<UserAgreement>?, listener: AgreementListener?, url: String?, isSelectable: Boolean) {
        // The list is configured before it is shown; a null item list or listener is handed to
        // AgreementsView as it is.
        listView?.setSelectable(isSelectable)
        listView?.setItems(list)
        listView?.setListener(listener)
        listView?.setAboutAppText(url)
        showInContainer(IdResources.auth_view_privacy_content, listView)
    }
}
