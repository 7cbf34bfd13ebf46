/*
 * Shows a feedback screen of contact items (site, phone, mail and several messengers), each of
 * which is shown or hidden depending on whether the matching ChatsLinks field is non-empty. The
 * init block inflates the layout and binds every item field, so the item fields are ready before
 * any contract method runs. showChatLinks gives each visible item a small listener object that
 * passes a fixed FeedbackType to one shared click handler, so the caller tells items apart only by
 * that type. setItemEnabled and showError change item state and messages later, and setupTopBar
 * fills in an external TopBarView whose clicks go to an optional Callback.
 */
package app.feedback

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks
import com.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class FeedbackLinksView (context : Context) : OverScrollBaseView(context), FeedbackLinksContract {

    /**
     * Root container of the inflated layout; bindViews sets its over-scroll mode, and showError
     * uses it as the anchor view for the snackbar.
     */
    private lateinit var containerLayout: LinearLayout

    private lateinit var callItem: FeedbackItemView

    private lateinit var mailItem: FeedbackItemView

    private lateinit var whatsappItem: FeedbackItemView

    private lateinit var viberItem: FeedbackItemView

    private lateinit var vkItem: FeedbackItemView

    private lateinit var telegramItem: FeedbackItemView

    private lateinit var okItem: FeedbackItemView

    private lateinit var instagramItem: FeedbackItemView

    private lateinit var facebookItem: FeedbackItemView

    private lateinit var maxItem: FeedbackItemView

    private lateinit var siteItem: FeedbackItemView

    /**
     * Passed to configureOverScroll once binding is done.
     */
    private lateinit var scrollView: NestedScrollView

    /**
     * Holds only the most recently created snackbar; it stays null until the first showError call.
     */
    private var snackbar: Snackbar? = null

    init {
        // Inflation must come before any other method, because every lateinit item field is
        // assigned only inside bindViews.
        inflateLayout()
    }

    private fun onSnackbarActionClick(view: View) {
        // Reached only through the action set in showError, and that runs right after the field is
        // assigned, so it is non-null on this path.
        snackbar!!.dismiss()
    }

    /**
     * Each findViewById looks up an id inside the layout inflated just before, so this must run
     * after inflate; an id missing from the layout would leave the field holding null despite its
     * non-null type.
     */
    private fun bindViews() {
        siteItem = findViewById<FeedbackItemView>(R.id.feedback_view_site_item)
        containerLayout = findViewById<LinearLayout>(R.id.feedback_view_container)
        callItem = findViewById<FeedbackItemView>(R.id.feedback_view_call_item)
        mailItem = findViewById<FeedbackItemView>(R.id.feedback_view_mail_item)

        whatsappItem = findViewById<FeedbackItemView>(R.id.feedback_view_whatsapp_item)
        viberItem = findViewById<FeedbackItemView>(R.id.feedback_view_viber_item)
        vkItem = findViewById<FeedbackItemView>(R.id.feedback_view_vk_item)
        telegramItem = findViewById<FeedbackItemView>(R.id.feedback_view_telegram_item)
        okItem = findViewById<FeedbackItemView>(R.id.feedback_view_ok_item)
        instagramItem = findViewById<FeedbackItemView>(R.id.feedback_view_instagram_item)
        facebookItem = findViewById<FeedbackItemView>(R.id.feedback_view_facebook_item)
        maxItem = findViewById<FeedbackItemView>(R.id.feedback_view_max_item)

        scrollView = findViewById<NestedScrollView>(R.id.payment_options_list_scroller)

        // Build.VERSION_CODES.R is API 30, so only API 31 and newer get OVER_SCROLL_ALWAYS on the
        // container; API 30 and older get OVER_SCROLL_NEVER.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            containerLayout.overScrollMode = View.OVER_SCROLL_ALWAYS
        } else {
            containerLayout.overScrollMode = View.OVER_SCROLL_NEVER
        }

        configureOverScroll(scrollView!!)
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, true)
        bindViews()
    }

    /**
     * Every setupXxxItem method follows the same order: set visibility, tag the item with its
     * FeedbackType, call resetState (empty here), then attach a new listener, replacing any
     * listener set by an earlier showChatLinks call.
     */
    private fun setupFacebookItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        facebookItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        facebookItem.setFeedbackType(FeedbackType.FACEBOOK)
        resetState()
        facebookItem.setListener(FacebookClickListener(onClick))
    }

    private fun setupInstagramItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        instagramItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        instagramItem.setFeedbackType(FeedbackType.INSTAGRAM)
        resetState()
        instagramItem.setListener(InstagramClickListener(onClick))
    }

    private fun setupMaxItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        maxItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        maxItem.setFeedbackType(FeedbackType.MAX)
        resetState()
        maxItem.setListener(MaxClickListener(onClick))
    }

    private fun setupOkItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        okItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        okItem.setFeedbackType(FeedbackType.OK)
        resetState()
        okItem.setListener(OkClickListener(onClick))
    }

    private fun setupPhoneItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        callItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        callItem.setFeedbackType(FeedbackType.PHONE)
        resetState()
        callItem.setListener(PhoneClickListener(onClick))
    }

    private fun setupSiteItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        siteItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        siteItem.setFeedbackType(FeedbackType.SITE)
        resetState()
        siteItem.setListener(SiteClickListener(onClick))
    }

    private fun setupMailItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        mailItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        mailItem.setFeedbackType(FeedbackType.MAIL)
        resetState()
        mailItem.setListener(MailClickListener(onClick))
    }

    private fun setupTelegramItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        telegramItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        telegramItem.setFeedbackType(FeedbackType.TELEGRAM)
        resetState()
        telegramItem.setListener(TelegramClickListener(onClick))
    }

    private fun setupViberItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        viberItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        viberItem.setFeedbackType(FeedbackType.VIBER)
        resetState()
        viberItem.setListener(ViberClickListener(onClick))
    }

    private fun setupVkItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        vkItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        vkItem.setFeedbackType(FeedbackType.VK)
        resetState()
        vkItem.setListener(VkClickListener(onClick))
    }

    private fun setupWhatsappItem(onClick: (type: FeedbackType) -> Unit, visible: Boolean) {
        whatsappItem.setVisibility(if (visible) View.VISIBLE else View.GONE)
        whatsappItem.setFeedbackType(FeedbackType.WHATSAPP)
        resetState()
        whatsappItem.setListener(WhatsappClickListener(onClick))
    }

    /**
     * A null callback makes a top bar click do nothing; the clicked view is passed in but not
     * used.
     */
    private fun onTopBarClick(callback: Callback?, view :View) {
        callback?.call()
    }

    override fun resetState() {

    }

    /**
     * Visibility for each item is links?.field?.isNotEmpty() == true, so a null links object, a
     * null field or an empty value all give false and hide that item. For example, links with
     * phone set to a number and mail empty show the phone item and hide the mail item. Hidden
     * items still receive a listener, so showing them later does not require another setup call.
     */
    override fun showChatLinks(clickHandler: (type: FeedbackType) -> Unit, links: ChatsLinks?) {
        setupSiteItem(clickHandler, (links?.site?.isNotEmpty() == true))
        setupPhoneItem(clickHandler, links?.phone?.isNotEmpty() == true)
        setupMailItem(clickHandler, links?.mail?.isNotEmpty() == true)

        setupWhatsappItem(clickHandler, links?.whatsAppChat?.isNotEmpty() == true)
        setupViberItem(clickHandler, links?.viberChat?.isNotEmpty() == true)
        setupVkItem(clickHandler, links?.vkChat?.isNotEmpty() == true)
        setupTelegramItem(clickHandler, links?.telegramChat?.isNotEmpty() == true)
        setupOkItem(clickHandler, links?.okChat?.isNotEmpty() == true)
        setupInstagramItem(clickHandler, links?.instagramChat?.isNotEmpty() == true)
        setupFacebookItem(clickHandler, links?.facebookChat?.isNotEmpty() == true)
        setupMaxItem(clickHandler, links?.max?.isNotEmpty() == true)
    }

    /**
     * Sets the title from the nav_item_feedback string, clears the bar's previous buttons and then
     * styles both background types with ButtonStyle.WHITE; refreshAppearance is called last so the
     * bar is redrawn after all the settings above have been applied.
     */
    override fun setupTopBar(topBarView : TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.getContext().getString(R.string.nav_item_feedback))
        topBarView.resetButtons()
        topBarView.setClickListener { onTopBarClick(callback, it) }
        topBarView.setButtonsVisible(true, false)
        val buttonStyle =  ButtonStyle.WHITE
        topBarView.setBackgroundType(buttonStyle)
        topBarView.setBackBackgroundType(buttonStyle)
        topBarView.refreshAppearance()
    }

    /**
     * Before the field is overwritten, the previous snackbar is checked with isShown() and, if that
     * holds, handled with dismiss(). This way the field tracks only the newest one.
     */
    override fun showError(text: String) {
        snackbar?.let {
            if (it.isShown()) it.dismiss()
        }

        // LENGTH_SHORT lets the snackbar hide itself, while the action button gives the user a way
        // to close it earlier.
        snackbar = Snackbar.make(containerLayout, text, Snackbar.LENGTH_SHORT)
        snackbar?.setAction(R.string.app_error_dialog_btn){ onSnackbarActionClick(it) }
        snackbar?.show()
    }

    /**
     * Only nine types are handled here; SITE, MAX and any other type fall into the empty else
     * branch and leave their item as it is.
     */
    override fun setItemEnabled(type: FeedbackType, enabled: Boolean) {
        when (type) {
            FeedbackType.PHONE -> applyItemState(callItem, enabled)
            FeedbackType.MAIL -> applyItemState(mailItem, enabled)
            FeedbackType.WHATSAPP -> applyItemState(whatsappItem, enabled)
            FeedbackType.VIBER -> applyItemState(viberItem, enabled)
            FeedbackType.VK -> applyItemState(vkItem, enabled)
            FeedbackType.TELEGRAM -> applyItemState(telegramItem, enabled)
            FeedbackType.OK -> applyItemState(okItem, enabled)
            FeedbackType.INSTAGRAM -> applyItemState(instagramItem, enabled)
            FeedbackType.FACEBOOK -> applyItemState(facebookItem, enabled)
            else -> {}
        }
    }

    /**
     * Turns off both the item's own element clickability and the standard View enabled, clickable
     * and focusable flags, so a disabled item cannot be tapped or focused. Its alpha drops to 0.35
     * so it looks dimmed, and passing true brings it back to full opacity.
     */
    private fun applyItemState(view: FeedbackItemView, enabled: Boolean) {
        view.setElementClickable(enabled)
        view.setEnabled(enabled)
        view.setClickable(enabled)
        view.setFocusable(enabled)
        view.setAlpha(if (enabled) 1f else 0.35f)
    }

    /**
     * Each listener class keeps the shared handler and reports one fixed FeedbackType, so a click
     * on the phone item always calls clickHandler(FeedbackType.PHONE), whatever the link value is.
     */
    class PhoneClickListener(val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.PHONE)
        }
    }

    /**
     * The site item reports SITE to the shared handler.
     */
    class SiteClickListener(val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.SITE)
        }
    }

    /**
     * The OK item reports FeedbackType.OK to the shared handler.
     */
    class OkClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.OK)
        }
    }

    /**
     * The Viber item reports VIBER to the shared handler.
     */
    class ViberClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.VIBER)

        }
    }

    /**
     * The WhatsApp item reports WHATSAPP to the shared handler.
     */
    class WhatsappClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.WHATSAPP)
        }
    }

    /**
     * The mail item reports MAIL to the shared handler.
     */
    class MailClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.MAIL)
        }
    }

    /**
     * The VK item reports VK to the shared handler.
     */
    class VkClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.VK)
        }
    }

    /**
     * The Telegram item reports TELEGRAM to the shared handler.
     */
    class TelegramClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.TELEGRAM)
        }
    }

    /**
     * The Instagram item reports INSTAGRAM to the shared handler.
     */
    class InstagramClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.INSTAGRAM)
        }
    }

    /**
     * The Facebook item reports FACEBOOK to the shared handler.
     */
    class FacebookClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.FACEBOOK)
        }
    }

    /**
     * The max item reports MAX; setItemEnabled has no branch for this type, so this item keeps its
     * enabled state.
     */
    class MaxClickListener(private val clickHandler: (type: FeedbackType) -> Unit) :
        FeedbackItemView.ClickListener {
        override fun onClick() {
            clickHandler(FeedbackType.MAX)
        }
    }

    companion object

}
