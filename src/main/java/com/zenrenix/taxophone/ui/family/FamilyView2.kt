/*
 * Shows a family screen: a list of selectable payment options, the family members, two
 * push-notification checkboxes, an invite form with a masked phone field, and an invite result
 * panel. The view switches between three layouts by visibility alone: the main list in
 * clearInviteForm, the form in setInviteVisible and the result in showInviteResult. Clicks on
 * payment options toggle entries in the shared selectedItems list and then pass the clicked
 * PaymentSelection to the caller's handler. Every click path first checks itemsEnabled, which
 * setLoading clears while work is in progress. Text watchers copy both input fields into the
 * shared familyMember on every edit. setupTopBar must run before setTopBarTitle, and setSearchList
 * before setInviteVisible, because each later call uses state the earlier one creates.
 */
package com.zenrenix.taxophone.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import app.backpress.Callback
import color.ContextColorResolver
import logging.ErrorLogger
import familymodels.FamilyMember
import familymodels.PaymentSelection
import familyviews.FamilyMemberItemView
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.slots.Slot
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import app.favorite.model.ButtonStyle

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.ui.family.FamilyMemberView.FamilyDisplayMode
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.CashlessPaymentOptionsView
import com.zenrenix.taxophone.view.view.PaymentOptionItemView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Implements FamilyMemberView on top of OverScrollBaseView. The init block inflates the layout and
 * binds every lateinit child before any interface method can run, so those fields are ready once
 * construction ends. The only exceptions are topBarView, which is set by setupTopBar, and the
 * nullable payment option views, which exist only after setupInviteForm creates them.
 */
class FamilyView2 @JvmOverloads constructor(context: Context) :
    OverScrollBaseView(context), FamilyMemberView {

    /**
     * Also serves as the view that showError hands to Snackbar.make.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var scrollView: NestedScrollView
    private lateinit var familyPaymentsTitleTextView: TextView
    private lateinit var familyPaymentsTitleDividerView: View
    private lateinit var familyPaymentsSubtitleTextView: TextView
    private lateinit var familyMembersDividerView: View
    private lateinit var paymentsContainerLayout: LinearLayout
    private lateinit var familyMembersTitleTextView: TextView
    private lateinit var familyMembersSubtitleTextView: TextView
    private lateinit var familyMembersLayout: LinearLayout
    private lateinit var inviteFamilyMemberButton: Button
    private lateinit var whiteFlap: View
    private lateinit var paymentsDelimiterView: View
    private lateinit var pushDelimiterView: View
    private lateinit var familyPushTitleTextView: TextView
    private lateinit var familyPushTitleDividerView: View
    private lateinit var familyPushSubtitleTextView: TextView
    private lateinit var familyOrderCreatePush: TaxophoneCheckbox
    private lateinit var familyOrderFinishPush: TaxophoneCheckbox
    private lateinit var nameTextInput: TextInputEditText
    private lateinit var phoneTextInput: TextInputEditText
    private lateinit var inviteFamilyMemberSendButton: Button
    private lateinit var familyInviteResultComment: TextView
    private lateinit var familyInviteResultImage: ImageView
    /**
     * Stays null until setupInviteForm is called with isCashless true. updateCashlessOption does
     * nothing while it is null.
     */
    private var individualPaymentView: CashlessPaymentOptionsView? = null
    private var bonusPaymentView: PaymentOptionItemView? = null
    lateinit var topBarView: TopBarView
    private var addCardPaymentView: PaymentOptionItemView? = null
    private var sberPaymentView: PaymentOptionItemView? = null
    private var updatingCardsView: PaymentOptionItemView? = null
    /**
     * Shown and hidden by setCommonLoadProgress, which showSendProgress and hideSendProgress also
     * use.
     */
    lateinit var actionInProgress: ProgressBar
    private var snackbar: Snackbar? = null

    /**
     * Holds only the saved-card rows. addCardOptions clears it before adding rows, and
     * updateCardOption uses it only to check that it is non-empty.
     */
    private val paymentCardViews = ArrayList<PaymentOptionItemView>()

    /**
     * Set to false by setLoading(true). While it is false, option clicks, invite clicks and
     * push-checkbox changes are ignored.
     */
    private var itemsEnabled = true
    private var phoneMask: MaskFormatWatcher? = null
    /**
     * Keeps the enabled state of the invite button from the moment loading began, so
     * setLoading(false) can put it back. Null means setLoading(true) has not yet run, and the
     * restore then treats that as disabled.
     */
    private var inviteButtonWasEnabled: Boolean? = null
    private var sendButtonWasEnabled: Boolean? = null
    /**
     * The current payment selection, compared through PaymentSelection.equals. Item ids used here
     * are "cash_less", "bonus" and the cardId of each saved card. addSelectedItem stops any id
     * from being added twice.
     */
    private var selectedItems = ArrayList<PaymentSelection>()
    /**
     * Updated by the text watchers from the name and phone fields. It is replaced by
     * setFamilyMember and reset to a fresh instance by clearSelection. setInviteVisible(true)
     * reads it to fill the form.
     */
    private var familyMember = FamilyMember()
    /**
     * Only stored and returned here; this class never reads it to change the layout.
     */
    private var displayMode: FamilyDisplayMode = FamilyDisplayMode.MAIN

    init {
        inflateLayout()
    }

    /**
     * bindViews must run before configureOverScroll, because scrollView is a lateinit field that
     * bindViews assigns.
     */
    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        bindViews()
        configureOverScroll(scrollView)
    }

    private fun bindViews() {
        scrollView = findViewById(R.id.family_root_view)
        rootLayout = findViewById(R.id.root_view)

        actionInProgress = findViewById(R.id.load_progress)

        familyPaymentsTitleTextView = findViewById(R.id.family_payments_title)
        familyPaymentsTitleDividerView = findViewById(R.id.family_payments_title_divider_0)
        familyPaymentsSubtitleTextView = findViewById(R.id.family_payments_subtitle)
        familyMembersDividerView = findViewById(R.id.family_members_divider)
        paymentsContainerLayout = findViewById(R.id.family_payments_items)
        familyMembersTitleTextView = findViewById(R.id.family_members_title)
        familyMembersSubtitleTextView = findViewById(R.id.family_members_subtitle)
        familyMembersLayout = findViewById(R.id.family_members)
        inviteFamilyMemberButton = findViewById(R.id.invite_family_members)
        whiteFlap = findViewById(R.id.white_flap)
        paymentsDelimiterView = findViewById(R.id.family_payments_delimiter)
        pushDelimiterView = findViewById(R.id.family_push_delimiter)
        familyPushTitleTextView = findViewById(R.id.family_push_title)
        familyPushTitleDividerView = findViewById(R.id.family_push_title_divider)
        familyPushSubtitleTextView = findViewById(R.id.family_push_subtitle)
        familyOrderCreatePush =
            findViewById(R.id.layout_settings_push_info_family_order_create)
        familyOrderFinishPush =
            findViewById(R.id.layout_settings_push_info_family_order_finish)
        nameTextInput = findViewById(R.id.family_payments_name_value)
        phoneTextInput = findViewById(R.id.family_payments_phone_value)
        inviteFamilyMemberSendButton = findViewById(R.id.family_payments_invite_send)
        familyInviteResultComment = findViewById(R.id.family_invite_result_header)
        familyInviteResultImage = findViewById(R.id.family_invite_result_img)
    }

    override fun onBindLayout() {

    }

    /**
     * Keeps a reference to the given top bar and sets it up with the white style, the title string
     * and a click listener. updateTopBar is called last so the bar redraws with all these settings
     * applied.
     */
    override fun setupTopBar(topBarView: TopBarView, onTopBarClickListener: Callback?) {
        this.topBarView = topBarView
        this.topBarView.let {
            it.setShouldShowTitle(true)
            it.setVisibilityForDayNightButton(true, false)
            it.setBonusesLayoutVisibility()
            it.backgroundType = ButtonStyle.WHITE
            it.backBackgroundType = ButtonStyle.WHITE
            it.setClickListener { view -> invokeTopBarClick(onTopBarClickListener, view) }
            it.title = it.context.getString(R.string.nav_item_favorites_family_msg)
            it.updateTopBar()
        }
    }

    /**
     * The clicked view is ignored. Only the optional callback runs, and a null callback makes the
     * click do nothing.
     */
    private fun invokeTopBarClick(callback: Callback?, view: View) {
        callback?.call()
    }

    /**
     * Throws if setupTopBar has not yet assigned topBarView.
     */
    override fun setTopBarTitle(title: String?) {
        topBarView.title = title
        topBarView.updateTopBar()
    }

    /**
     * The loading state lays the white flap over the content, dims the invite button to alpha 0.15
     * and disables both push checkboxes and both buttons. Before disabling the buttons it records
     * whether each was enabled, so leaving the loading state restores those exact states and does
     * not enable everything. The checkboxes are always re-enabled, whatever state they had before.
     */
    override fun setLoading(loading: Boolean) {
        if (loading) {
            itemsEnabled = false
            whiteFlap.visibility = View.VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            inviteButtonWasEnabled = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            sendButtonWasEnabled = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = View.GONE
            inviteFamilyMemberButton.alpha = 1f
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            // If no loading state came first, the saved value is null and the button ends up
            // disabled.
            inviteFamilyMemberButton.isEnabled = inviteButtonWasEnabled ?: false
            inviteFamilyMemberSendButton.isEnabled = sendButtonWasEnabled ?: false
            itemsEnabled = true
        }
    }

    override fun setCommonLoadProgress(loading: Boolean) {
        actionInProgress.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * Rebuilds the payment list from scratch, so it can be called again with new data. Rows are
     * added in this fixed order: cashless, bonus, SberPay, add card, then the saved cards. Each
     * flag only decides whether its row appears. The handler is shared by all rows and receives
     * the clicked PaymentSelection.
     */
    override fun setupInviteForm(
        handler: (PaymentSelection) -> Unit,
        addFundsHandler: () -> Unit,
        isCashless: Boolean,
        paymentSubtitle: String?,
        paymentComment: String?,
        paymentAmount: String?,
        isCardsInclude: Boolean,
        isSberPay: Boolean,
        isCreateClient: Boolean,
        cards: List<CardForStorage>?,
        isBonusInclude: Boolean,
        bonusAmount: String,
        cardCommission: String?
    ) {
        paymentsContainerLayout.removeAllViews()
        if (isCashless) {
            addCashlessPaymentOption(handler, addFundsHandler, paymentSubtitle, paymentComment, paymentAmount)
        }
        if (isBonusInclude) {
            addBonusPaymentOption(handler, bonusAmount)
        }
        if (isSberPay) {
            // The SberPay row counts as active only when isCreateClient is true. When it is shown
            // with isCreateClient false, a tap brings up the card-limit message and not the
            // handler.
            addSberPaymentOption(handler, isCreateClient)
        }
        if (isCreateClient) {
            // The same flag both adds this row and makes it active, so from here the add-card row
            // is always active. setAddCardEnabled can change how it looks later.
            addCardPaymentOption(handler, isCreateClient)
        }
        if (isCardsInclude) {
            addCardOptions(handler, cards, cardCommission)
        }
    }

    /**
     * Adds a greyed, non-selectable row with a progress indicator to the end of the current list.
     * It is not removed here. A later setupInviteForm call clears it together with every other
     * row.
     */
    override fun showUpdatingCards() {
        val paymentOptionsView = PaymentOptionItemView(context)
        paymentOptionsView.setCardIcon(
            BitmapUtils.getTintedVectorDrawable(paymentOptionsView.context, R.drawable.ic_bank_card, R.color.icon_disabled_color),
            false, false
        )
        paymentOptionsView.setTitle(R.string.select_payment_options_updating_cards)
        paymentOptionsView.setActiveTitle(false)
        paymentOptionsView.setCardProgress(true)
        paymentOptionsView.setRemoveCardImageVisibility(false)
        updatingCardsView = paymentOptionsView
        paymentsContainerLayout.addView(paymentOptionsView)
    }

    private fun addCashlessPaymentOption(
        handler: (PaymentSelection) -> Unit,
        addFundsHandler: () -> Unit,
        paymentSubtitle: String?,
        paymentComment: String?,
        paymentAmount: String?
    ) {
        // The cashless row carries the selection id "cash_less". The same PaymentSelection
        // instance is captured by the click listener and by the add-funds listener.
        val cashlessView = CashlessPaymentOptionsView(context)
        individualPaymentView = cashlessView
        cashlessView.setTitle(R.string.activity_balance_item_client_type_individual)
        cashlessView.setSubTitle(paymentSubtitle)
        cashlessView.setComment(paymentComment)
        cashlessView.setAmount(paymentAmount)
        val item = PaymentSelection("cash_less")
        cashlessView.setClickListener { onCashlessClick(item, handler, it) }
        // Add funds only works while the cashless item is selected; see onAddFundsClick.
        cashlessView.setAddFundsClickListener { onAddFundsClick(item, addFundsHandler, it) }
        paymentsContainerLayout.addView(cashlessView)
        // Draws the row's selected or unselected look from selectedItems as it stands right now. A
        // selection restored through setSelectedItems therefore shows up correctly when the rows
        // are built.
        updateCashlessOption()
    }

    /**
     * Creates the add-card action row. isActive is fixed when the listener is created, so
     * setAddCardEnabled changes only the look and clickability, not what the click handler
     * decides.
     */
    private fun addCardPaymentOption(handler: (PaymentSelection) -> Unit, isActive: Boolean) {
        val addCardView = PaymentOptionItemView(context)
        addCardView.setClickListener { onAddCardClick(handler, isActive, it) }
        addCardView.setRemoveCardImageVisibility(false)
        addCardView.setActionItemStyle()
        addCardPaymentView = addCardView
        // Only the right padding changes, to the smallest_margin dimension. The other three sides
        // keep their current values.
        addCardView.setPadding(
            addCardView.paddingLeft,
            addCardView.paddingTop,
            context.resources.getDimension(R.dimen.smallest_margin).toInt(),
            addCardView.paddingBottom
        )
        paymentsContainerLayout.addView(addCardView)
        updateAddCardOption()
    }

    /**
     * Draws the enabled add-card look. This is the same as the enabled branch of
     * setAddCardEnabled.
     */
    private fun updateAddCardOption() {
        addCardPaymentView?.let { option ->
            option.setTitle(R.string.select_payment_options_add_card)
            option.setCardIcon(
                BitmapUtils.getVectorDrawable(context, R.drawable.ic_add_card),
                false, false
            )
            option.setActiveTitle(true)
            option.setCheckIcon(
                BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            option.isClickable = true
        }
    }

    /**
     * Same structure as the add-card row. A click sends "add_sber" when active and shows the
     * card-limit message otherwise.
     */
    private fun addSberPaymentOption(handler: (PaymentSelection) -> Unit, isActive: Boolean) {
        val sberView = PaymentOptionItemView(context)
        sberView.setClickListener { onAddSberClick(handler, isActive, it) }
        sberView.setRemoveCardImageVisibility(false)
        sberView.setActionItemStyle()
        sberPaymentView = sberView
        paymentsContainerLayout.addView(sberView)
        updateSberOption()
    }

    private fun updateSberOption() {
        sberPaymentView?.let { option ->
            option.setTitle(R.string.add_sber_pay)
            option.setCardIcon(ContextColorResolver.getDrawable(context, R.drawable.ic_sberpay_logo_04), true, true)
            option.setActiveTitle(true)
            option.setCheckIcon(
                BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            option.isClickable = true
        }
    }

    /**
     * The bonus row has id "bonus". It begins unselected unless selectedItems already holds
     * "bonus".
     */
    private fun addBonusPaymentOption(handler: (PaymentSelection) -> Unit, bonusAmount: String) {
        val bonusView = PaymentOptionItemView(context)
        bonusPaymentView = bonusView
        val item = PaymentSelection("bonus")
        bonusView.setTitle(R.string.select_payment_options_bonus)
        bonusView.setAmount(bonusAmount)
        bonusView.setRemoveCardImageVisibility(false)
        bonusView.setClickListener { onBonusClick(item, handler, it) }
        paymentsContainerLayout.addView(bonusView)
        updateBonusOption()
    }

    /**
     * Clears the list of card rows before adding new ones, so repeated setup calls do not keep
     * rows that were removed from the container. A null or empty card list adds nothing.
     */
    private fun addCardOptions(handler: (PaymentSelection) -> Unit, cards: List<CardForStorage>?, cardCommission: String?) {
        paymentCardViews.clear()
        if (cards?.isNotEmpty() == true) {
            cards.forEach {
                addCardOption(handler, it, cardCommission)
            }
        }
    }

    /**
     * SBP entries show their number inside the sbp_payment_option_title format string. Other cards
     * show the number as their title.
     */
    private fun addCardOption(handler: (PaymentSelection) -> Unit, card: CardForStorage, cardCommission: String?) {
        val cardView = PaymentOptionItemView(context)
        cardView.setClickListener { onCardClick(card, handler, it) }
        if (card.isSbp) {
            cardView.setTitle(String.format(context.getString(R.string.sbp_payment_option_title), card.number))
        } else {
            cardView.setTitle(card.number)
        }
        // The commission line is added only for a real value. For example, "1.5" adds the
        // formatted comment, while null, "0" or "" leave the row without one. A value such as
        // "0.0" still adds it, because the test compares strings exactly.
        if (cardCommission != null && cardCommission != "0" && cardCommission != "") {
            cardView.setComment(context.getString(R.string.select_payment_options_card_commission, cardCommission))
        }
        cardView.setRemoveCardImageVisibility(false)
        paymentCardViews.add(cardView)
        paymentsContainerLayout.addView(cardView)
        // The row was added to paymentCardViews just before this call, so the non-empty guard in
        // updateCardOption passes.
        updateCardOption(cardView, card)
    }

    /**
     * Ignored during loading. When active it sends a new "add_card" selection to the handler
     * without touching selectedItems.
     */
    private fun onAddCardClick(handler: (PaymentSelection) -> Unit, isActive: Boolean, view: View) {
        if (itemsEnabled) {
            if (isActive) {
                handler.invoke(PaymentSelection("add_card"))
            } else {
                showCardLimitMessage()
            }
        }
    }

    private fun onAddSberClick(handler: (PaymentSelection) -> Unit, isActive: Boolean, view: View) {
        if (itemsEnabled) {
            if (isActive) {
                handler.invoke(PaymentSelection("add_sber"))
            } else {
                showCardLimitMessage()
            }
        }
    }

    /**
     * Shares showError, so it replaces any snackbar already on screen.
     */
    private fun showCardLimitMessage() {
        showError(context.getString(R.string.activity_add_card_limit))
    }

    /**
     * Toggles "cash_less" in selectedItems. If no non-bonus item is left afterwards, the whole
     * selection is cleared and the bonus row is redrawn. Example: with [cash_less, bonus], tapping
     * cashless gives [bonus]. hasNonBonusSelection then returns false, so the list becomes [] and
     * the bonus row shows as unselected. The handler is called after the list has been updated.
     */
    private fun onCashlessClick(
        item: PaymentSelection,
        handler: (PaymentSelection) -> Unit,
        view: View
    ) {
        if (itemsEnabled) {
            if (!isItemSelected(item)) {
                addSelectedItem(item)
            }
            else {
                deselectItem(item)
            }
            // Bonus may only be selected next to another payment method, so it is dropped together
            // with the rest.
            if (!hasNonBonusSelection()) {
                selectedItems.clear()
                updateBonusOption()
            }
            handler(item)
        }
    }

    /**
     * Bonus can be toggled only while something is already selected. With an empty list the tap is
     * ignored and the handler is not called.
     */
    private fun onBonusClick(item: PaymentSelection, handler: (PaymentSelection) -> Unit, view: View) {
        if (itemsEnabled && selectedItems.isNotEmpty()) {
            if (!isItemSelected(item)) {
                addSelectedItem(item)
            }
            else {
                deselectItem(item)
            }
            handler(item)
        }
    }

    /**
     * True when any item other than bonus is selected. Examples: [] gives false, [bonus] gives
     * false, [card1] gives true, and [bonus, cash_less] gives true because of the size check,
     * whatever the order.
     */
    private fun hasNonBonusSelection(): Boolean {
        if (selectedItems.size > 1) {
            return true
        }
        return if (selectedItems.isEmpty()) {
            false
        }
        else {
            selectedItems[0].itemId != "bonus"
        }
    }

    /**
     * Follows the same toggle-then-prune rule as onCashlessClick, with the card's cardId as the
     * item id.
     */
    private fun onCardClick(
        card: CardForStorage,
        handler: (PaymentSelection) -> Unit,
        view: View
    ) {
        if (itemsEnabled) {
            // A new instance is built for each click, so finding it in the list relies on
            // PaymentSelection.equals matching on the id.
            val item = PaymentSelection(card.cardId)
            if (!isItemSelected(item)) {
                addSelectedItem(item)
            }
            else {
                deselectItem(item)
            }
            if (!hasNonBonusSelection()) {
                selectedItems.clear()
                updateBonusOption()
            }
            handler(item)
        }
    }

    /**
     * Ignored during loading and whenever cashless is not selected. The item given here is the
     * same "cash_less" instance captured in addCashlessPaymentOption.
     */
    private fun onAddFundsClick(item: PaymentSelection, addFundsHandler: () -> Unit, view: View) {
        if (itemsEnabled && isItemSelected(item)) {
            addFundsHandler()
        }
    }

    /**
     * Returns the live list, not a copy. Changes the caller makes go straight into the view's
     * selection state.
     */
    override fun getSelectedItems(): ArrayList<PaymentSelection> {
        return selectedItems
    }

    /**
     * Copies the given items, so later changes to the caller's list do not reach this view. The
     * rows are not redrawn here.
     */
    override fun setSelectedItems(items: MutableList<PaymentSelection>) {
        selectedItems = ArrayList(items)
    }

    /**
     * Its only effect here is to hide the keyboard: from the name field if it has focus, otherwise
     * from the phone field, otherwise from this view.
     */
    override fun showInviteForm() {
        if (nameTextInput.hasFocus()) {
            hideKeyboard(nameTextInput)
        }
        else if (phoneTextInput.hasFocus()) {
            hideKeyboard(phoneTextInput)
        }
        else {
            hideKeyboard(this)
        }
    }

    /**
     * Puts the default strings back into the section titles, the push checkboxes and the input
     * hints. Descriptions on both checkboxes are cleared. The hint casts go up two parents because
     * each TextInputEditText sits inside the Material TextInputLayout wrapper. A different layout
     * structure would make those casts throw.
     */
    override fun hideInviteForm() {
        familyPaymentsTitleTextView.setText(R.string.family_payments_title)
        familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
        familyMembersTitleTextView.setText(R.string.family_members_title)
        familyPushTitleTextView.setText(R.string.push_request)
        familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
        familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
        familyOrderCreatePush.setTitleStyleBold(false)
        familyOrderCreatePush.setDescText(null)
        familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
        familyOrderFinishPush.setTitleStyleBold(false)
        familyOrderFinishPush.setDescText(null)
        (nameTextInput.parent.parent as TextInputLayout)
            .hint = context.getString(R.string.auth_view_name_hint)
        (phoneTextInput.parent.parent as TextInputLayout)
            .hint = context.getString(R.string.auth_view_phone_hint)
    }

    /**
     * Resets only the family member data. selectedItems and the input fields are left as they are.
     */
    override fun clearSelection() {
        familyMember = FamilyMember()
    }

    /**
     * Switches back to the main layout: the form and result panels are hidden and the list
     * sections are shown. It neither clears the fields nor hides the white flap.
     */
    override fun clearInviteForm() {
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        familyPaymentsTitleTextView.visibility = View.VISIBLE
        familyPaymentsSubtitleTextView.visibility = View.VISIBLE
        paymentsContainerLayout.visibility = View.VISIBLE
        familyMembersTitleTextView.visibility = View.VISIBLE
        // The members subtitle reappears only if setPaymentSubtitle left text in it. That method
        // empties the text whenever it hides the view.
        if (familyMembersSubtitleTextView.text.isNotEmpty()) {
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        }
        else {
            familyMembersSubtitleTextView.visibility = View.GONE
        }
        familyMembersLayout.visibility = View.VISIBLE
        inviteFamilyMemberButton.visibility = View.VISIBLE
        paymentsDelimiterView.visibility = View.VISIBLE
        familyPaymentsTitleDividerView.visibility = View.VISIBLE
        familyMembersDividerView.visibility = View.VISIBLE
        pushDelimiterView.visibility = View.VISIBLE
        familyPushTitleTextView.visibility = View.VISIBLE
        familyPushTitleDividerView.visibility = View.VISIBLE
        familyPushSubtitleTextView.visibility = View.VISIBLE
        familyOrderCreatePush.visibility = View.VISIBLE
        familyOrderFinishPush.visibility = View.VISIBLE
    }

    /**
     * Hides every section apart from the result caption and image, including the white flap.
     * Success shows the animated check and failure shows the error mark.
     */
    override fun showInviteResult(success: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyMembersDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.VISIBLE
        familyInviteResultImage.visibility = View.VISIBLE
        if (success) {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)
            // start is called only when the loaded drawable supports animation. Any other drawable
            // is shown as a still image.
            if (familyInviteResultImage.drawable is Animatable) {
                (familyInviteResultImage.drawable as Animatable).start()
            }
        }
        else {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)
        }
    }

    /**
     * Hides everything except the name field, the phone field and the send button. In edit mode
     * the fields are filled from familyMember. In new-invite mode both fields are emptied.
     */
    override fun setInviteVisible(forEdit: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyMembersDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        if (forEdit) {
            // Both values are read before either setText call. Each setText runs the text
            // watchers, which copy both fields back into familyMember. After the name is set,
            // familyMember.phone would already hold the field's old text.
            val name = familyMember.name
            val phone = familyMember.phone
            nameTextInput.setText(name)
            phoneTextInput.setText(phone)
        }
        else {
            nameTextInput.setText("")
            // The phone mask is removed while the field is cleared and then installed again. As a
            // result, the clearing edit does not pass through the mask formatter. If no mask was
            // created, both calls do nothing.
            unbindPhoneMask()
            phoneTextInput.setText("")
            bindPhoneMaskToInput()
        }
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        inviteFamilyMemberSendButton.visibility = View.VISIBLE
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    override fun setInviteMemberSendHandler(handler: () -> Unit) {
        // Each call replaces the earlier listener. The view passed to the click is dropped.
        inviteFamilyMemberSendButton.setOnClickListener { invokeSendClick(handler, it) }
    }

    private fun invokeSendClick(handler: () -> Unit, view: View) {
        handler()
    }

    /**
     * Applies the enabled state before the text and listener. Clicks are still dropped while
     * itemsEnabled is false, even when the button is enabled.
     */
    override fun showConfirm(
        buttonText: String?,
        confirmGoToProfit: Boolean,
        confirmHandler: () -> Unit
    ) {
        setInviteMemberButtonState(confirmGoToProfit)
        inviteFamilyMemberButton.text = buttonText
        inviteFamilyMemberButton.setOnClickListener {
            onInviteButtonClick(confirmHandler, it)
        }
    }

    /**
     * Changes enabled, clickable and focusable together. setLoading saves and restores only
     * isEnabled.
     */
    override fun setInviteMemberButtonState(enabled: Boolean) {
        inviteFamilyMemberButton.isEnabled = enabled
        inviteFamilyMemberButton.isClickable = enabled
        inviteFamilyMemberButton.isFocusable = enabled
    }

    override fun setInviteMemberSendState(enabled: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = enabled
        inviteFamilyMemberSendButton.isClickable = enabled
        inviteFamilyMemberSendButton.isFocusable = enabled
    }

    /**
     * Rebuilds the member list from scratch. A null list leaves it empty. Each row sends the
     * employee id to handler, after a short delay, and lets deleteHandler remove the employee.
     */
    override fun setInviteContacts(
        employees: List<ClientInfo.Employee>?,
        handler: (String) -> Unit,
        deleteHandler: (ClientInfo.Employee) -> Unit
    ) {
        familyMembersLayout.removeAllViews()
        employees?.let {
            for (employee in it) {
                FamilyMemberItemView(context).apply {
                    setEmployee(employee)
                    setRemoveEnabled(true)
                    setOnClickListener { onMemberClick(handler, employee, it) }
                    setOnRemoveEmployeeListener(deleteHandler)
                }.also { familyMembersLayout.addView(it) }
            }
        }
    }

    /**
     * Despite its name, this writes to the members subtitle. Null or empty text also clears the
     * text, which clearInviteForm relies on.
     */
    override fun setPaymentSubtitle(text: String?) {
        if (text?.isNotEmpty() == true) {
            familyMembersSubtitleTextView.text = text
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        }
        else {
            familyMembersSubtitleTextView.text = null
            familyMembersSubtitleTextView.visibility = View.GONE
        }
    }

    /**
     * The mask is installed only for a non-empty template. Each call adds two more text watchers,
     * one per field. Both watchers call the same handler with the shared familyMember.
     */
    override fun setSearchList(textChangeHandler: (FamilyMember) -> Unit, phoneMaskTemplate: String) {
        if (phoneMaskTemplate.isNotEmpty()) {
            setPhoneMaskAndWatcher(phoneMaskTemplate)
        }
        addTextWatcher(nameTextInput, textChangeHandler)
        addTextWatcher(phoneTextInput, textChangeHandler)
    }

    /**
     * Sets the create-order checkbox and its listener. Changes made while loading are not passed
     * on.
     */
    override fun setContactsList(switchHandler: (Boolean) -> Unit, isChecked: Boolean) {
        familyOrderCreatePush.setChecked(isChecked)
        familyOrderCreatePush.setSwitchListener { notifyCreateOrderSwitch(switchHandler, it) }
    }

    /**
     * Sets the finish-order checkbox and its listener. Changes made while loading are not passed
     * on.
     */
    override fun setSelectionList(switchHandler: (Boolean) -> Unit, isChecked: Boolean) {
        familyOrderFinishPush.setChecked(isChecked)
        familyOrderFinishPush.setSwitchListener { notifyFinishOrderSwitch(switchHandler, it) }
    }

    /**
     * Returns the checked state of the finish-order push checkbox.
     */
    override fun isEditMode(): Boolean {
        return familyOrderFinishPush.isChecked()
    }

    /**
     * Returns the checked state of the create-order push checkbox.
     */
    override fun isInviteValid(): Boolean {
        return familyOrderCreatePush.isChecked()
    }

    /**
     * At most one snackbar from this view is on screen at a time: a visible earlier one is
     * dismissed before the new one is built. Its action button just dismisses it.
     */
    override fun showError(message: String) {
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        snackbar = Snackbar.make(
            rootLayout,
            message,
            Snackbar.LENGTH_SHORT
        )
        snackbar!!.setAction(R.string.app_error_dialog_btn) { onSnackbarActionClick(it) }
        snackbar!!.show()
    }

    /** The name and phone fields take input only while editable. */
    override fun setEditable(editable: Boolean) {
        nameTextInput.isEnabled = editable
        phoneTextInput.isEnabled = editable
    }

    /** While an invite is being sent its button is locked and the progress shows. */
    override fun showSendProgress() {
        setInviteMemberSendState(false)
        setCommonLoadProgress(true)
    }

    /**
     * Hides the progress first and then unlocks the send button, the reverse of showSendProgress.
     */
    override fun hideSendProgress() {
        setCommonLoadProgress(false)
        setInviteMemberSendState(true)
    }

    override fun setSendEnabled(enabled: Boolean) {
        setInviteMemberSendState(enabled)
    }

    override fun dismissSnackbar() {
        snackbar?.dismiss()
    }

    /**
     * Reads the field directly with surrounding whitespace trimmed, so the result matches what the
     * watchers save into familyMember.
     */
    override fun getFamilyMemberName(): String {
        return nameTextInput.text.toString().trim()
    }

    override fun getFamilyMemberPhone(): String {
        return phoneTextInput.text.toString().trim()
    }

    /**
     * Changes only the add-card row, and only if setupInviteForm created it. The disabled look
     * tints the icons and makes the row not clickable. The enabled look repeats
     * updateAddCardOption and also sets the title.
     */
    override fun setAddCardEnabled(enabled: Boolean) {
        addCardPaymentView?.let { option ->
            if (enabled) {
                option.setTitle(R.string.select_payment_options_add_card)
                option.setCardIcon(BitmapUtils.getVectorDrawable(context, R.drawable.ic_add_card), false, false)
                option.setActiveTitle(true)
                option.setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
                option.isClickable = true
            } else {
                option.setCardIcon(
                    BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_add_card, R.color.icon_disabled_color),
                    false, false
                )
                option.setActiveTitle(false)
                option.setCheckIcon(
                    BitmapUtils.getTintedDrawable(context, R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color)
                )
                option.isClickable = false
            }
        }
    }

    /**
     * Ignored during loading.
     */
    private fun onInviteButtonClick(clickHandler: () -> Unit, view: View) {
        if (itemsEnabled) {
            clickHandler()
        }
    }

    /**
     * The edit callback is posted to the main looper and runs 150 ms after the tap, receiving the
     * employee's id.
     */
    private fun onMemberClick(
        clickHandler: (String) -> Unit,
        employee: ClientInfo.Employee,
        view: View
    ) {
        Handler(Looper.getMainLooper()).postDelayed({
            invokeMemberEdit(clickHandler, employee)
        }, 150)
    }

    private fun invokeMemberEdit(clickHandler: (String) -> Unit, employee: ClientInfo.Employee) {
        clickHandler(employee.id)
    }

    private fun notifyCreateOrderSwitch(switchHandler: (Boolean) -> Unit, isChecked: Boolean) {
        if (itemsEnabled) {
            switchHandler(isChecked)
        }
    }

    private fun notifyFinishOrderSwitch(switchHandler: (Boolean) -> Unit, isChecked: Boolean) {
        if (itemsEnabled) {
            switchHandler(isChecked)
        }
    }

    /**
     * Only the action of the current snackbar can trigger this, so the field has been set.
     */
    private fun onSnackbarActionClick(view: View) {
        snackbar!!.dismiss()
    }

    /**
     * Redraws the bonus row from selectedItems: full alpha with active icons when bonus is
     * selected, alpha 0.5 with tinted icons when it is not. Does nothing while no bonus row
     * exists.
     */
    private fun updateBonusOption() {
        val isSelected = isItemSelected(PaymentSelection("bonus"))
        bonusPaymentView?.let { option ->
            option.setActiveTitle(isSelected)
            option.setActiveAmount(isSelected)
            option.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context,
                        R.drawable.icon_radio_button_inactive_empty)
                }
            )
            option.setCardIcon(
                if (isSelected) {
                    BitmapUtils.getVectorDrawable(context, R.drawable.ic_bonus)
                } else {
                    BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_bonus, R.color.icon_disabled_color)
                },
                false, false
            )
            option.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context,
                        R.drawable.icon_radio_button_inactive_empty)
                }
            )
            option.alpha = if (isSelected) 1f else 0.5f
        }
    }

    /**
     * Redraws the cashless row in the same selected or unselected style. This class calls it only
     * when the row is created.
     */
    private fun updateCashlessOption() {
        val isSelected = isItemSelected(PaymentSelection("cash_less"))
        individualPaymentView?.let { option ->
            option.setActiveTitle(isSelected)
            option.setIcon(
                if (isSelected) {
                    BitmapUtils.getVectorDrawable(context, R.drawable.ic_individual)
                } else {
                    BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_individual, R.color.icon_disabled_color)
                }
            )
            option.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context,
                        R.drawable.icon_radio_button_inactive_empty)
                }
            )
            option.alpha = if (isSelected) 1f else 0.5f
        }
    }

    /**
     * Chooses the icon in this order of checks: SBP, then Visa, then MasterCard, then a generic
     * card icon. An unselected card gets the tinted icon, an inactive title, an empty radio icon
     * and alpha 0.5.
     */
    private fun updateCardOption(option: PaymentOptionItemView, card: CardForStorage) {
        if (paymentCardViews.isNotEmpty()) {
            val isSelected = isItemSelected(PaymentSelection(card.cardId))
            if (card.isSbp) {
                option.setCardIcon(
                    if (isSelected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_sbp)
                    } else {
                        BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_sbp, R.color.icon_disabled_color)
                    },
                    false, false
                )
            } else if (card.isBrandVisa) {
                option.setCardIcon(
                    if (isSelected) {
                        ContextCompat.getDrawable(context, R.drawable.ic_visa)
                    } else {
                        BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_visa, R.color.icon_disabled_color)
                    },
                    false, false
                )
            } else {
                if (card.isBrandMasterCard) {
                    option.setCardIcon(
                        if (isSelected) {
                            ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                        } else {
                            BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_mastercard, R.color.icon_disabled_color)
                        },
                        false, false
                    )
                } else {
                    option.setCardIcon(
                        if (isSelected) {
                            BitmapUtils.getVectorDrawable(context, R.drawable.ic_bank_card)
                        } else {
                            BitmapUtils.getTintedVectorDrawable(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
                        },
                        false, false
                    )
                }
            }
            option.setActiveTitle(isSelected)
            option.setCheckIcon(
                if (isSelected) {
                    BitmapUtils.getDrawable(context, R.drawable.icon_checkbox_active)
                } else {
                    ContextCompat.getDrawable(context,
                        R.drawable.icon_radio_button_inactive_empty)
                }
            )
            option.alpha = if (isSelected) 1f else 0.5f
        }
    }

    /**
     * Equality comes from PaymentSelection.equals, because callers build new instances to compare.
     */
    private fun isItemSelected(selection: PaymentSelection): Boolean {
        return selectedItems.contains(selection)
    }

    /**
     * Adds nothing if the item is already present, so no id is ever stored twice.
     */
    private fun addSelectedItem(selection: PaymentSelection) {
        if (!selectedItems.contains(selection)) {
            selectedItems.add(selection)
        }
    }

    private fun deselectItem(selection: PaymentSelection) {
        selectedItems.remove(selection)
    }

    /**
     * Both fields are saved every time, so an edit in either field updates name and phone
     * together.
     */
    private fun saveInputsToFamilyMember() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }

    /**
     * Only afterTextChanged does any work. It runs for typing and for setText alike, and it hands
     * the same familyMember instance to the handler every time.
     */
    private fun addTextWatcher(editText: TextInputEditText, textChangeHandler: (FamilyMember) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                saveInputsToFamilyMember()
                textChangeHandler(familyMember)
            }
        })
    }

    /**
     * Does nothing if setPhoneMaskAndWatcher never created a mask.
     */
    private fun unbindPhoneMask() {
        phoneMask?.removeFromTextView()
    }

    private fun bindPhoneMaskToInput() {
        phoneMask?.installOn(phoneTextInput)
    }

    /**
     * Template digits are swapped for mask digits before the mask is parsed. Null or empty input
     * falls back to PredefinedSlots.RUS_PHONE_NUMBER. Any failure is logged and leaves phoneMask unchanged, so
     * the field may stay unmasked, and unbind and bind then do nothing.
     */
    private fun setPhoneMaskAndWatcher(formatedPhoneMask: String?) {
        try {
            val inlineArray: Array<Slot>? = if (formatedPhoneMask.isNullOrEmpty()) {
                PredefinedSlots.RUS_PHONE_NUMBER
            } else {
                val finallyFormatedPhoneMask =
                    formatedPhoneMask.replace(AuthProviderKeys.TEMPLATE_DIGIT.toString(), AuthProviderKeys.MASK_DIGIT.toString())
                PhoneNumberUnderscoreSlotsParser().parseSlots(finallyFormatedPhoneMask)
            }
            // A terminated mask stops taking characters once its slots are full. A null slot array
            // from the parser is thrown here and caught below.
            val affineFormat = MaskFormatWatcher(MaskImpl.createTerminated(inlineArray!!))
            phoneMask = affineFormat
            affineFormat.installOn(phoneTextInput)
        } catch (e: Exception) {
            ErrorLogger.getInstance().logException(e)
        }
    }

    /**
     * Holds whatever setDisplayMode last stored. The default is MAIN.
     */
    override fun getDisplayMode(): FamilyDisplayMode {
        return displayMode
    }

    override fun setDisplayMode(mode: FamilyDisplayMode) {
        displayMode = mode
    }

    override fun setFamilyMember(member: FamilyMember) {
        familyMember = member
    }

    override fun getFamilyMember(): FamilyMember {
        return familyMember
    }

    companion object
}
