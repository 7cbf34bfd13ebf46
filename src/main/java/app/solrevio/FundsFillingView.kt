/*
 * Builds and drives a wallet top-up screen. It shows an amount field, the client's account header,
 * and a vertical list of payment options: a Google Pay row, "add" rows for add_sber, add_card and
 * add_sbp, and one row per stored card. showFundsForm rebuilds the list from scratch on each call.
 * Row clicks write selectedPaymentItem and report it to the caller's listener, but only while
 * listElementsClickable is true. Most other overrides toggle visibility or enabled state of single
 * widgets. The wait overlay views arrive later through showPaymentProgress, which must run before
 * setFieldsVisible touches them.
 */
package app.solrevio

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.backpress.Callback
import app.favorite.model.ButtonStyle
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.view.view.PaymentOptionItemView
import com.zenrenix.taxophone.view.view.order_finish.AwardView.PaymentItem
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import color.ContextColorResolver

class FundsFillingView(context: Context) : OverScrollBaseView(context), FundsFillingView2 {
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var amountTextView: TextView
    lateinit var accountImageView: ImageView
    lateinit var valueEditText: EditText
    lateinit var valueHintTextView: TextView
    lateinit var cardsContainerScroll: NestedScrollView
    lateinit var cardsContainerLayout: LinearLayout
    lateinit var actionButton: Button

    lateinit var userInfoLoad: ProgressBar
    lateinit var clientInfoGroup: Group
    lateinit var transferConfirmed: ImageView
    lateinit var transferConfirmedMsg: TextView

    /**
     * Holds the current payment choice, where an empty id means nothing is chosen yet. It is not
     * reset by showFundsForm, so a choice survives list rebuilds. Whichever of
     * updateGooglePayState or bindCardItem runs first while it is empty claims the default.
     */
    private var selectedPaymentItem: PaymentItem = PaymentItem("")
    private var googlePayItem: PaymentOptionItemView? = null
    private var addSberItem: PaymentOptionItemView? = null
    private var addSbpItem: PaymentOptionItemView? = null
    /**
     * Holds the row views of stored cards from the last build. addCardOptions clears it, and
     * addCardOption appends to it before binding each row.
     */
    private val cardViews: MutableList<PaymentOptionItemView> = mutableListOf()

    /**
     * Each row click listener checks this flag first. When it is false, taps are ignored without
     * changing the selection or calling any listener.
     */
    private var listElementsClickable = true
    /**
     * Unselected Google Pay and card rows are drawn at this alpha. The selected row uses
     * enabledAlpha.
     */
    private val disabledAlpha = 0.35f
    private val enabledAlpha = 1.0f
    /**
     * Delay in milliseconds before showError scrolls the option list to its bottom.
     */
    private val clickDelay = 500L

    init {
        initView()
    }

    private fun initView() {
        // Inflates with attachToRoot false and attaches by hand next. bindViews uses this view's
        // findViewById, which only finds the children after addView, so the order matters.
        val v = LayoutInflater.from(context).inflate(R.layout.layout_solrevio_view, this, false)
        addView(v)
        bindViews()
        // The bound views must exist before their default texts and hidden state can be set, so
        // this call comes after bindViews.
        resetTransferViews()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.item_payment_options_title)
        subtitleTextView = findViewById(R.id.item_payment_options_subtitle)
        amountTextView = findViewById(R.id.item_payment_options_amount)
        accountImageView = findViewById(R.id.account_icon)
        valueEditText = findViewById(R.id.bonus_selected_value)
        valueHintTextView = findViewById(R.id.amount_selected_value_hint)
        cardsContainerScroll = findViewById(R.id.payment_options_list_scroller)
        cardsContainerLayout = findViewById(R.id.payment_options_list_layout)
        actionButton = findViewById(R.id.action_button)
        userInfoLoad = findViewById(R.id.user_info_load_progress)
        clientInfoGroup = findViewById(R.id.account_group)
        transferConfirmed = findViewById(R.id.transfer_confirmed_img)
        transferConfirmedMsg = findViewById(R.id.transfer_confirmed_img_msg)
    }

    private lateinit var waitShadowView: View
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitMsgTextView: TextView

    /**
     * Restores the default wait message before hiding, so a later show starts from that text
     * rather than whatever was last shown. It reads the lateinit wait views, so it only works
     * after showPaymentProgress has set them.
     */
    private fun hideWaitViews() {
        waitMsgTextView.text = context.getString(R.string.solrevio_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    /**
     * Resets the hint and confirmation texts and hides the confirmation image and message.
     * showEmptyState later makes them visible again.
     */
    private fun resetTransferViews() {
        valueHintTextView.setText(R.string.solrevio_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    private fun addGooglePayOption(
        listener: (PaymentItem) -> Unit,
        currentFillingCommission: String?
    ) {
        // Builds the Google Pay row. A click selects the id "google_pay" and passes the item to
        // the listener.
        googlePayItem =
            PaymentOptionItemView(context).also { optionView ->
                optionView.setTitle("Google Pay")
                optionView.setRemoveCardImageVisibility(false)
                optionView.setClickListener { view ->
                    if (listElementsClickable) {
                        selectedPaymentItem =
                            PaymentItem("google_pay")
                        listener(selectedPaymentItem)
                    }
                }
                // Если комиссия есть.
                if (!currentFillingCommission.isNullOrEmpty() && currentFillingCommission != "0") {
                    optionView.setComment(
                        context.getString(
                            R.string.select_payment_options_card_commission,
                            currentFillingCommission
                        )
                    )
                }
            }

        // Runs before the row is added to the list. If nothing is chosen yet, this call makes
        // Google Pay the default selection.
        updateGooglePayState()

        cardsContainerLayout.addView(googlePayItem)
    }

    private fun addSberPayOption(
        listener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        // The enabled flag is captured when the row is built. Later setLoadingState calls only
        // change the row's look and isClickable, not what a click does: with enabled false, a
        // click reaches errorListener instead of selecting "add_sber".
        addSberItem =
            PaymentOptionItemView(context).also { optionView ->
                optionView.setClickListener { view ->
                    if (listElementsClickable) {
                        if (enabled) {
                            selectedPaymentItem =
                                PaymentItem("add_sber")
                            listener(selectedPaymentItem)
                        } else {
                            InvokeErrorMessage(errorListener)
                        }
                    }
                }
                optionView.setRemoveCardImageVisibility(false)
                optionView.setAddItemStyle()
            }
        cardsContainerLayout.addView(addSberItem)
        // Gives the row its active look right after it is added. Until this runs, the row has no
        // title or icon set here.
        setLoadingState(true)
    }

    /**
     * Styles only the add_sber row and does nothing if that row was never built. Both branches
     * load a fresh drawable and set its alpha: 255 gives the full icon, 75 gives a faded one. The
     * disabled branch keeps the previous title and swaps in a tinted check icon.
     */
    override fun setLoadingState(enabled: Boolean) {
        addSberItem?.apply {
            val iconBitmap =
                ContextColorResolver.getDrawable(context, R.drawable.ic_sberpay_logo_04)
            if (enabled) {
                iconBitmap?.alpha = 255
                setTitle(R.string.add_sber_pay)
                setIcon(iconBitmap, true, true)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getIconDrawable(context, R.drawable.ic_add_bank_card))
                isClickable = true
            } else {
                iconBitmap?.alpha = 75
                setIcon(iconBitmap, false, false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedIconDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    private fun addSbpOption(
        listener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        // Built the same way as the add_sber row. It selects "add_sbp" when enabled is true and
        // calls errorListener otherwise. Note that showFundsForm passes sberPayEnable as its
        // enabled value.
        addSbpItem =
            PaymentOptionItemView(context).also { optionView ->
                optionView.setClickListener { view ->
                    if (listElementsClickable) {
                        if (enabled) {
                            selectedPaymentItem = PaymentItem("add_sbp")
                            listener(selectedPaymentItem)
                        } else {
                            InvokeErrorMessage(errorListener)
                        }
                    }
                }
                optionView.setRemoveCardImageVisibility(false)
                optionView.setAddItemStyle()
            }
        cardsContainerLayout.addView(addSbpItem)
        updateAddSbpItem(true)
    }

    /**
     * Switches the add_sbp row between an active and a faded look, and toggles isClickable. It
     * does nothing before addSbpOption has created the row. The active branch also sets the title;
     * the faded branch leaves it as is.
     */
    fun updateAddSbpItem(enabled: Boolean) {
        addSbpItem?.apply {
            val c = ContextColorResolver.getDrawable(context, R.drawable.ic_sbp)

            if (enabled) {
                c?.alpha = 255
                setTitle(R.string.add_sbp_pay)
                setIcon(bitmap = c, hasDiscount = true, hasSurcharge = true)
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getIconDrawable(context, R.drawable.ic_add_bank_card))
                isClickable = true
            } else {
                c?.alpha = 75
                setIcon(bitmap = c, hasDiscount = false, hasSurcharge = false)
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedIconDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    private fun InvokeErrorMessage(errorListener: () -> Unit) {
        errorListener()
    }

    /**
     * Builds the "add_card" row. A click selects "add_card" when enabled is true and calls
     * errorListener otherwise. setProgressVisible later restyles this row through the addCardItem
     * field.
     */
    private fun addAddCardItem(
        listener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        addCardItem =
            PaymentOptionItemView(context).also { optionView ->
                optionView.setClickListener { view ->
                    if (listElementsClickable) {
                        if (enabled) {
                            selectedPaymentItem =
                                PaymentItem("add_card")
                            listener(selectedPaymentItem)
                        } else {
                            InvokeErrorMessage(errorListener)
                        }
                    }
                }
                optionView.setRemoveCardImageVisibility(false)
                optionView.setAddItemStyle()
            }
        cardsContainerLayout.addView(addCardItem)
        setProgressVisible(true)
    }

    /**
     * Set by addAddCardItem and read by setProgressVisible. It stays null if that row was never
     * built, which turns setProgressVisible into a no-op.
     */
    private var addCardItem: PaymentOptionItemView? = null

    /**
     * Holds the row last appended by clearFields.
     */
    private var updatingCardsItem: PaymentOptionItemView? = null

    private fun addCardOptions(
        listener: (PaymentItem) -> Unit,
        cards: List<CardForStorage>?,
        currentFillingCommission: String?
    ) {
        // Only resets the list of card views. The rows themselves were already detached by
        // removeAllViews in showFundsForm. A null card list adds no rows.
        cardViews.clear()
        cards?.forEach { card ->
            addCardOption(listener, card, currentFillingCommission)
        }
    }

    /**
     * Styles one card row from selectedPaymentItem. If nothing is chosen yet, this card becomes
     * the selection, so with no Google Pay row the first card bound wins. For example, with an
     * empty selection and cards A and B, A is selected and drawn full, while B gets the tinted
     * icon, an inactive radio and alpha 0.35.
     */
    private fun bindCardItem(optionView: PaymentOptionItemView, card: CardForStorage) {
        // addCardOption appends the row to cardViews before calling here, so this check holds for
        // every card added through that path.
        if (cardViews.isNotEmpty()) {
            // Если ничего не выбрано, выбираем эту карту.
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem(card.cardId)
            }

            val cardIsSelected = selectedPaymentItem.id == card.cardId
            // The brand checks run in this order, and the first true flag picks the icon. Any card
            // matching none of them gets the generic bank card icon. Each branch uses the plain
            // icon when selected and a tint with icon_disabled_color otherwise.
            when {
                card.isBrandVisa -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_visa)
                    val disabledIcon =
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_visa, R.color.icon_disabled_color)
                    optionView.setIcon(
                        if (cardIsSelected) icon else disabledIcon,
                        hasDiscount = false,
                        hasSurcharge = false
                    )
                }

                card.isBrandMasterCard -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                    val disabledIcon = BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_mastercard,
                        R.color.icon_disabled_color
                    )
                    optionView.setIcon(
                        if (cardIsSelected) icon else disabledIcon,
                        hasDiscount = false,
                        hasSurcharge = false
                    )
                }

                card.isSberPayCard -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_sberpay_logo_04)
                    val disabledIcon = BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_sberpay_logo_04,
                        R.color.icon_disabled_color
                    )
                    optionView.setIcon(
                        if (cardIsSelected) icon else disabledIcon,
                        hasDiscount = false,
                        hasSurcharge = false
                    )
                }

                card.isSbp -> {
                    val icon = ContextCompat.getDrawable(context, R.drawable.ic_sbp)
                    val disabledIcon = BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_sbp,
                        R.color.icon_disabled_color
                    )
                    optionView.setIcon(
                        if (cardIsSelected) icon else disabledIcon,
                        hasDiscount = false,
                        hasSurcharge = false
                    )
                }

                else -> {
                    val icon = BitmapUtils.getDrawable(context, R.drawable.ic_bank_card)
                    val disabledIcon =
                        BitmapUtils.getTintedDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
                    optionView.setIcon(
                        if (cardIsSelected) icon else disabledIcon,
                        hasDiscount = false,
                        hasSurcharge = false
                    )
                }
            }

            // Rows for cards with isSbp replace their title with a formatted string built from the
            // card number, trimmed, and skip setActiveTitle. Other cards keep the number set as
            // the title in addCardOption and only switch between active and inactive styles.
            if (card.isSbp) {
                optionView.setTitle(
                    String.format(
                        context.getString(R.string.sbp_payment_option_title),
                        card.number
                    ).trim()
                )
            } else {
                optionView.setActiveTitle(cardIsSelected)
            }
            optionView.setCheckIcon(
                if (cardIsSelected) BitmapUtils.getIconDrawable(
                    context,
                    R.drawable.icon_radio_button_active
                ) else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            )
            optionView.alpha = if (cardIsSelected) enabledAlpha else disabledAlpha
        }
    }

    private fun addCardOption(
        listener: (PaymentItem) -> Unit,
        card: CardForStorage,
        currentFillingCommission: String?
    ) {
        // A click selects the card by its cardId. It does not restyle any rows here, so the
        // highlight on screen changes only when the list is rebuilt.
        val optionView = PaymentOptionItemView(context)
        optionView.setClickListener { view ->
            if (listElementsClickable) {
                selectedPaymentItem = PaymentItem(card.cardId)
                listener(selectedPaymentItem)
            }
        }
        optionView.setTitle(card.number)
        // Если комиссия есть.
        if (!currentFillingCommission.isNullOrEmpty() && currentFillingCommission != "0") {
            optionView.setComment(
                context.getString(
                    R.string.select_payment_options_card_commission,
                    currentFillingCommission
                )
            )
        }
        optionView.setRemoveCardImageVisibility(false)
        // Must come before bindCardItem, whose styling runs only when cardViews is not empty.
        cardViews.add(optionView)

        cardsContainerLayout.addView(optionView)
        bindCardItem(optionView, card)
    }

    /**
     * Styles the Google Pay row from the current selection and does nothing if the row is null. On
     * an empty selection it claims "google_pay" first. Because showFundsForm adds this row before
     * any cards, it takes the default ahead of every card.
     */
    private fun updateGooglePayState() {
        googlePayItem?.apply {
            // Если ничего не выбрано, выбираем Google Pay.
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem =
                    PaymentItem("google_pay")
            }

            val googlePayIsSelected =
                selectedPaymentItem.id == "google_pay"

            setActiveTitle(googlePayIsSelected)
            setCheckIcon(
                if (googlePayIsSelected) BitmapUtils.getIconDrawable(
                    context,
                    R.drawable.icon_radio_button_active
                ) else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            )
            val googlePayIcon =
                ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray)
            // For the unselected state, draws a tinted copy of the mark over a white background
            // made with Color.parseColor.
            val disabledGooglePayIcon =
                BitmapUtils.getTintedDrawableOnBackground(
                    R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFF")
                )
            setIcon(
                bitmap = if (googlePayIsSelected) googlePayIcon else disabledGooglePayIcon,
                hasDiscount = true,
                hasSurcharge = false
            )
            alpha = if (googlePayIsSelected) enabledAlpha else disabledAlpha
        }
    }

    override fun setSubmitEnabled(enabled: Boolean) {
        // When disabled, the action button uses GONE, so it also frees its layout space.
        actionButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun showFundsForm(
        listener: (PaymentItem) -> Unit,
        showPaymentOptions: Boolean,
        showGooglePay: Boolean,
        googlePayCurrentFillingCommission: String?,
        showCards: Boolean,
        sberPayEnable: Boolean,
        showSberPay: Boolean,
        showSbp: Boolean,
        cards: List<CardForStorage>?,
        cardsCurrentFillingCommission: String?,
        errorListener: () -> Unit,
        showAddCard: Boolean
    ) {
        // Each call starts from an empty list, so rows never pile up across calls. Rows are added
        // in a fixed order: Google Pay, add_sber, stored cards with the add_card row, then
        // add_sbp. If showPaymentOptions is false, the list stays empty and its visibility is not
        // touched.
        cardsContainerLayout.removeAllViews()

        if (showPaymentOptions) {
            if (showGooglePay) {
                addGooglePayOption(
                    listener = listener,
                    currentFillingCommission = googlePayCurrentFillingCommission
                )
            }
            if (showSberPay) {
                addSberPayOption(listener, sberPayEnable, errorListener)
            }

            if (showCards) {
                addCardOptions(listener, cards, cardsCurrentFillingCommission)
                // The add_card row is appended after the stored cards, only inside the showCards
                // branch and only when showAddCard is false. It is enabled by sberPayEnable.
                if (!showAddCard) {
                    addAddCardItem(listener, sberPayEnable, errorListener)
                }
            }

            if (showSbp) {
                addSbpOption(listener, sberPayEnable, errorListener)
            }

            cardsContainerLayout.visibility = View.VISIBLE
        }
    }

    override fun showPaymentDialog(listener: (View) -> Unit) {
        // Replaces any earlier click listener on the action button. The view passed to the
        // listener is the button itself.
        actionButton.setOnClickListener(listener)
    }

    /**
     * Switches the add_card row between an active, clickable style with its title and a tinted,
     * non-clickable style. It does nothing if addCardItem is null.
     */
    override fun setProgressVisible(progressVisible: Boolean) {
        addCardItem?.apply {
            if (progressVisible) {
                setTitle(R.string.select_payment_options_add_card)
                setIcon(
                    BitmapUtils.getDrawable(context, R.drawable.ic_add_card),
                    hasDiscount = false,
                    hasSurcharge = false
                )
                setActiveTitle(true)
                setCheckIcon(BitmapUtils.getIconDrawable(context, R.drawable.ic_add_bank_card))
                isClickable = true
            } else {
                setIcon(
                    BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_card, R.color.icon_disabled_color),
                    hasDiscount = false,
                    hasSurcharge = false
                )
                setActiveTitle(false)
                setCheckIcon(
                    BitmapUtils.getTintedIconDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                isClickable = false
            }
        }
    }

    /**
     * Animates the client header, amount field, hint and option list to hidden, using null where
     * no end callback is needed.
     */
    override fun hideProgress() {
        PinViewAnimations.setVisibleAnimated(clientInfoGroup, false, null)
        PinViewAnimations.setVisibleAnimated(valueEditText, false, null)
        PinViewAnimations.setVisibleAnimated(valueHintTextView, false, null)
        PinViewAnimations.setVisibleAnimated(cardsContainerScroll, false, null)
        PinViewAnimations.setVisibleAnimated(cardsContainerLayout, false, null)
    }

    override fun showError() {
        // Delaying by clickDelay (500 ms) lets any pending layout finish first, so fullScroll
        // reaches the real bottom of the list.
        cardsContainerScroll.postDelayed(
            { cardsContainerScroll.fullScroll(View.FOCUS_DOWN) },
            clickDelay
        )
    }

    override fun showLoading() {
        // Puts the cursor after the last character of the amount and shows the keyboard for it.
        focusEditText(valueEditText)
    }

    override fun showEmptyState() {
        // Fades in the confirmation image. The callback passed to setVisibleAnimated then starts
        // the drawable's animation, but only when the drawable is Animatable, and shows the
        // confirmation message.
        PinViewAnimations.setVisibleAnimated(
            transferConfirmed,
            true,
            {
                (transferConfirmed.drawable as? Animatable)?.start()
                transferConfirmedMsg.visibility = View.VISIBLE
            })
    }

    /**
     * Animates the three wait views handed over in showPaymentProgress. They are lateinit, so
     * calling this before showPaymentProgress throws UninitializedPropertyAccessException.
     */
    override fun setFieldsVisible(fieldsVisible: Boolean) {
        PinViewAnimations.setVisibleAnimated(waitShadowView, fieldsVisible, null)
        PinViewAnimations.setVisibleAnimated(waitProgressBar, fieldsVisible, null)
        PinViewAnimations.setVisibleAnimated(waitMsgTextView, fieldsVisible, null)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.solrevio_screen_title))
        topBarView.applyDefaultStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // With a null callback, a tap on the bar's click listener does nothing.
        topBarView.setClickListener({ v ->
            callback?.call()
        })
        topBarView.setButtonsVisible(true, false)
        // Called last so the bar applies all the settings above together.
        topBarView.updateView()
    }

    override fun setRefreshing(refreshing: Boolean) {
        userInfoLoad.visibility = if (refreshing) View.VISIBLE else View.GONE
    }

    override fun clearFields() {
        // Appends a placeholder row with a tinted card icon, an updating title and a card progress
        // indicator. No rows are removed first, so it lands after the current rows. The next
        // showFundsForm drops it along with everything else.
        updatingCardsItem = PaymentOptionItemView(context).apply {
            selectedPaymentItem = PaymentItem("")
            setIcon(
                BitmapUtils.getTintedDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color),
                hasDiscount = false,
                hasSurcharge = false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        cardsContainerLayout.addView(updatingCardsItem)
    }

    override fun onUnbind() {
    }

    /** Puts the cursor at the end of the field's text and opens the keyboard on it. */
    private fun focusEditText(editText: EditText) {
        editText.requestFocus()
        editText.setSelection(editText.text.length)
        showKeyboard(editText)
    }

    /**
     * Gives the amount field itself, so the caller can read or edit the typed text directly.
     */
    override fun getCurrentValueEditText(): EditText = valueEditText

    override fun getSelectedPaymentItem(): PaymentItem = selectedPaymentItem

    /**
     * Replaces the selection without restyling any rows. The new value takes effect on the next
     * list build and in later getSelectedPaymentItem calls.
     */
    override fun setSelectedPaymentItem(item: PaymentItem) {
        selectedPaymentItem = item
    }

    /**
     * Stores the overlay views for later setFieldsVisible calls, then resets and hides them
     * straight away.
     */
    override fun showPaymentProgress(shadowView: View, progressBar: ProgressBar, msg: TextView) {
        waitShadowView = shadowView
        waitProgressBar = progressBar
        waitMsgTextView = msg

        hideWaitViews()
    }

    override fun setBalanceVisible(visible: Boolean) {
        // Uses INVISIBLE rather than GONE, so the header keeps its space and the layout below does
        // not shift.
        clientInfoGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setListElementClickable(clickable: Boolean) {
        // The flag is read when a row is tapped, not when it is built, so this applies at once to
        // rows already shown.
        listElementsClickable = clickable
    }

    override fun setEditTextEnabled(enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    override fun setActionButtonText(text: String) {
        actionButton.setText(text)
    }

    /**
     * A null amount clears the text view.
     */
    override fun setAmount(amount: String?) {
        amountTextView.setText(amount)
    }

    override fun setClientInfo(clientInfo: ClientInfo) {
        subtitleTextView.setText(clientInfo.name)
        // The flag picks both the header title and the icon. An entity client gets the business
        // icon, and every other client gets the individual one. The client's name is always
        // written to the subtitle.
        if (clientInfo.isEntityClientType) {
            titleTextView.setText(
                context.getText(R.string.activity_balance_item_client_type_entity)
            )
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(
                    context,
                    R.drawable.ic_acc_business
                )
            )
        } else {
            titleTextView.setText(
                context.getText(R.string.activity_balance_item_client_type_individual)
            )
            accountImageView.setImageDrawable(
                BitmapUtils.getDrawable(
                    context,
                    R.drawable.ic_individual
                )
            )
        }
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // All three flags are set together, so when disabled the button neither takes clicks nor
        // gains focus.
        actionButton.isEnabled = enabled
        actionButton.isClickable = enabled
        actionButton.isFocusable = enabled
    }
}
