/*
 * A list of payment choices for the main screen, the finish-order screen and order editing.
 * rebuildViews empties the layout and adds each entry from the client, payment and promo
 * singletons, so setViewState, setPaymentOptions and setListener should be called before it. A tap
 * passes through selectPaymentType into either the edit-mode PaymentOptionsForEdit or the shared
 * PaymentManager options, and onPaymentOptionsChanged then redraws the entries and tells the
 * listener. Attaching starts the scroll, bonus, card and balance subscriptions. Detaching clears
 * them and closes the progress dialog. Icons are looked up inside runInBackground tasks and
 * applied to the views through runOnUiThread.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.CardAgreementDialog;
import app.dialogs2.ProgressDialogFragment;
import alerts.AlertDialogs;
import dialogs.BaseDialogFragment;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import rating.AppRatingManager;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.favorite.model.OrderViewState;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.main_menu.LifecycleMenuPage;
import com.zenrenix.taxophone.view.view.main_menu.MenuItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

/**
 * Класс для отображения списка доступных способов оплаты
 */

public class PaymentOptionsListView
        extends BasePaymentOptionView {

    /**
     * Holds the balance load, the card load and the card add and delete subscriptions.
     * onDetachedFromWindow calls clear rather than dispose, so the same container can take new
     * subscriptions after the view is attached again.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Views for stored cards, in the same order as the cards field. updateCardItems pairs the two
     * lists by index, so they must always be filled together, as reloadCards does.
     */
    private final List cardItemViews = new ArrayList();
    /**
     * Options of the order being edited. They are read only when isOrderEditMode holds, which also
     * needs viewState to be ORDER_EDIT.
     */
    private PaymentOptionsForEdit orderPaymentOptions;
    private TextView titleView;
    private LinearLayout optionsLayout;
    private NestedScrollView scroller;
    /**
     * Kept in a field because each evaluation of a method reference makes a new object, and the
     * view tree observer can remove only the instance it was given.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::onScrollChanged;
    /**
     * Subscription to the bonus subject. It is not in compositeDisposable, so disposeAddingUpdates
     * must dispose it on detach.
     */
    private Disposable paymentDisposable;
    /**
     * Delayed card load started by loadAvailableCards. It is also added to compositeDisposable, so
     * clearing that container ends it too.
     */
    private Disposable cardsDisposable;
    /**
     * Card chosen for removal in the confirmation dialog. onCardDeleteClick reads it once the user
     * answers yes.
     */
    private CardForStorage pendingCard;
    /**
     * Entry views are created anew on every rebuild. The add methods set some of them to null when
     * the entry is not shown, so the setters check for null before use.
     */
    private PaymentOptionItemView addCardItem;
    private PaymentOptionItemView updatingCardsItem;
    private CashlessPaymentOptionsView entityBalanceItem;
    private CashlessPaymentOptionsView individualBalanceItem;
    private PaymentOptionItemView familyItem;
    private PaymentOptionItemView cashItem;
    private PaymentOptionItemView qrItem;
    private PaymentOptionItemView googlePayItem;
    private PaymentOptionItemView sberItem;
    private PaymentOptionItemView sbpItem;
    private MenuItemView promoItem;
    private MenuItemView bonusItem;
    /**
     * Payment type captured at construction. isPaymentTypeChanged compares the current type
     * against it.
     */
    private String currentPaymentType;
    private PaymentOptionsListener listener;
    /**
     * Decides which entries are built and which options object a selection writes to. It takes
     * effect on the next rebuildViews.
     */
    private OrderViewState viewState = OrderViewState.MAIN_SCREEN;
    /**
     * Scroll changes reach the listener only while this is true. setActive sets it, and detaching
     * resets it.
     */
    private boolean active;
    /**
     * Stops a second progress dialog from being shown while one is open. hideProgress resets it.
     */
    private boolean progressShown;
    /**
     * While false, balance items that can show a balance display progress. stopBalanceProgress
     * sets it once an individual item exists.
     */
    private boolean userDataLoaded;
    /**
     * Guards reloadCards against re-entry while it rebuilds the card views.
     */
    private boolean cardsLoading;
    /**
     * Last filtered card list. It matches cardItemViews one to one.
     */
    private List<CardForStorage> cards = new ArrayList<>();

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must happen here because every later method uses optionsLayout, titleView or
        // scroller.
        initViews();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().logError(throwable);
    }

    private boolean isSuperUserWithoutEmployees() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // An entity client, or one who is not a family super user, is never treated as a super
        // user without employees. Without a current client, the check falls through to the
        // selected client.
        if (clientInfo != null && (clientInfo.isEntityClientType() || !clientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }

        ClientInfo clientInfoSelected = ClientInfoRepository.getInstance().getSelectedClient();

        // True when either the current client or the selected client is a family super user who
        // has no employees.
        return (clientInfo != null && clientInfo.isFamilyAccountForSuperUser() && !clientInfo.hasEmployees())
               || (clientInfoSelected != null && clientInfoSelected.isFamilyAccountForSuperUser() && !clientInfoSelected.hasEmployees());
    }

    private void onCodesClicked() {
        if (listener != null) {
            listener.onCodesOpened();

            // The event is logged only when a listener exists, so opening codes without a listener
            // leaves no trace.
            Analytics.getInstance()
                    .logEventWithParams("on_codes_opened", new Bundle());
        }
    }

    private void updateTitleVisibility() {
        // The title appears only while an order is edited. On the other screens its text is
        // cleared and it takes no space.
        if (viewState == OrderViewState.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private boolean isFamilyAccountWithEmployees() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // Same gate as in isSuperUserWithoutEmployees: entity clients and clients that are not
        // family super users give false.
        if (clientInfo != null && (clientInfo.isEntityClientType() || !clientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }

        List<ClientInfo> accountList = ClientInfoRepository.getInstance().getClients();

        ClientInfo clientInfoSelected = ClientInfoRepository.getInstance().getSelectedClient();

        // The current client counts only when the repository holds exactly one client. For
        // example, with two clients the answer rests on the selected client alone.
        return (clientInfo != null && clientInfo.isFamilyAccountForSuperUser() && (accountList != null && accountList.size() == 1) && clientInfo.hasEmployees())
               || (clientInfoSelected != null && clientInfoSelected.isFamilyAccountForSuperUser() && clientInfoSelected.hasEmployees());
    }

    private void onQrClicked(View view) {
        selectPaymentType(PaymentType.QR, null);
    }

    private void showCardAgreementDialog(String cardAgreementCode) {
        // The dialog cannot be cancelled, so it closes only through its listener, which sets the
        // add entries active again.
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementCode(cardAgreementCode);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        // Assumes the view is hosted by a FragmentActivity. The cast fails otherwise.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    private boolean isOrderEditMode() {
        // Both conditions are needed: an ORDER_EDIT state without edit options falls back to the
        // shared PaymentManager options.
        return orderPaymentOptions != null && viewState == OrderViewState.ORDER_EDIT;
    }

    /**
     * While an order is edited no new means of payment is offered: no SberPay or SBP binding and
     * no card removal. googlePay also leaves Google Pay out then, and wherever the wallet is not
     * ready.
     */
    private boolean isPaymentDisabled(boolean googlePay) {
        if (viewState == OrderViewState.ORDER_EDIT) {
            return true;
        }
        return googlePay && !PaymentManager.getInstance().isGooglePayAvailable();
    }

    /** The payment panels redraw the list from the current payment state. */
    @Override
    public void updateView() {
        rebuildViews();
    }

    private void setUpdatingCardIcon(Drawable iconChecked) {
        updatingCardsItem.setIcon(iconChecked, false, false);
    }

    private void showCardAgreementDialogForSber(String cardAgreementCode) {
        // Same as showCardAgreementDialog, except that its listener opens the page itself instead
        // of handing the code to the listener.
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementCode(cardAgreementCode);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListenerForSber());
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    private boolean isFinishOrderScreen() {
        return viewState == OrderViewState.FINISH_ORDER_SCREEN;
    }

    private void loadUpdatingCardIcon() {
        // The drawable is fetched here and applied on the UI thread. Nothing is applied if the
        // placeholder item was never created.
        Drawable iconChecked = getUncheckedBankCard();

        if (iconChecked != null && getContext() instanceof AppCompatActivity && updatingCardsItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setUpdatingCardIcon(iconChecked));
        }
    }

    private void updateBalanceProgress() {
        ClientInfo clientInfo = getSelectedClientInfo();

        // Progress is shown only before user data has loaded, only for a client allowed to view a
        // balance, and only on the main or edit screens.
        if (!userDataLoaded && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            if (viewState == OrderViewState.MAIN_SCREEN || viewState == OrderViewState.ORDER_EDIT) {
                // Hidden balance items are skipped, so only the visible one of the entity and
                // individual items shows progress.
                if (entityBalanceItem != null && entityBalanceItem.getVisibility() == VISIBLE) {
                    entityBalanceItem.setProgress(true);
                }

                if (individualBalanceItem != null && individualBalanceItem.getVisibility() == VISIBLE) {
                    individualBalanceItem.setProgress(true);
                }
            }
        }
    }

    private static CompletableSource loadFamilyCardsMaybe(PaymentManager paymentManager, List<CardForStorage> cards) {
        // ignoreElement turns the family card load into a Completable. The chain in
        // loadAvailableCards therefore completes with no value, which is why onCardsLoaded takes
        // no arguments.
        return paymentManager.loadFamilyCards(true).ignoreElement();
    }

    private boolean isPaymentTypeUsed(PaymentType paymentType, String cardId) {
        // A null type never counts as selected.
        if (paymentType == null) {
            return false;
        }

        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASH:
                    return orderPaymentOptions.useCash();
                case CASHLESS:
                    // In edit mode cashless also counts as selected when a cashless sum is already
                    // set. For example, a cashless sum of 150 marks the balance item selected even
                    // when the cashless flag is off.
                    return orderPaymentOptions.useCashless() || orderPaymentOptions.useCashlessAndCash() || orderPaymentOptions.getCashlessSum() > 0;
                case CARD:
                case SBER:
                case SBP:
                    // Cards, sber cards and SBP cards are all matched by card id, so one lookup
                    // covers the three types.
                    return orderPaymentOptions.useCard(cardId);
                case QR:
                    return orderPaymentOptions.useQR();
                // GP has no case here, so Google Pay is never shown as selected while an order is
                // edited.
                default:
                    return false;
            }
        } else {
            // Outside edit mode the shared options from PaymentManager are read. If there are
            // none, every type counts as not selected.
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

            if (paymentOptions != null) {
                switch (paymentType) {
                    case CASH:
                        return paymentOptions.useCash();
                    case CASHLESS:
                        return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();
                    case CARD:
                    case SBER:
                    case SBP:
                        return paymentOptions.useCard(cardId);
                    case QR:
                        return paymentOptions.useQR();
                    case GP:
                        return paymentOptions.useGooglePay();
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    private void showCardLoadingDialog() {
        // Shown only once and only when the host is an AppCompatActivity. hideProgress dismisses
        // it by the same tag.
        if (!progressShown && getContext() instanceof AppCompatActivity) {
            progressShown = true;
            ProgressDialogFragment progressDialog = new ProgressDialogFragment();
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getContext().getString(R.string.payment_option_cards_load_msg));
            progressDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
        }
    }

    private boolean isOrderOwner() {
        CreatedOrder currentOrder = OrderFacade.getInstance().getActiveOrder();

        // Without an active order the user counts as the owner, so the card loading dialog is
        // shown.
        if (currentOrder == null) {
            return true;
        }

        return currentOrder.isOrderOwner();
    }

    private void onCardsLoaded() {
        // The dialog is hidden before the rebuild, so the rebuilt list is not covered by it.
        hideProgress();
        rebuildViews();
    }

    private void refreshParentScroll() {
        // Looks two levels up, because the scroll container refreshed here is the grandparent, not
        // the direct parent.
        ViewParent view = getParent().getParent();

        if (view instanceof LifecycleMenuPage) {
            ((LifecycleMenuPage) view).refreshScroll();
        }
    }

    private void onCardsError(Throwable throwable) {
        hideProgress();
        ErrorLogger.getInstance().logError(throwable);
        // The list is rebuilt even after a failed load, so the entries still appear.
        rebuildViews();

        // This must come after rebuildViews, because the rebuild adds the add-card entry again and
        // would undo the hiding.
        if (addCardItem != null && addCardItem.getVisibility() == VISIBLE) {
            addCardItem.setVisibility(GONE);
        }
    }

    private void subscribeToUserUpdates() {
        // Each emission is handled on the main thread by onUserDataLoaded. Errors are only logged.
        paymentDisposable = PaymentManager.getInstance()
                .getBonusSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserDataLoaded, PaymentOptionsListView::logError);
    }

    private void onScrollChanged() {
        // A direction of 1 asks whether the content can move down, and -1 whether it can move up.
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);

        if (listener != null && active) {
            // When the content cannot scroll either way, down is reported as true. For example,
            // content that fits on screen reports (true, false).
            listener.onScrollChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    private void scrollToBottom() {
        if (scroller != null) {
            // FOCUS_DOWN scrolls to the last child, which places the updating-cards placeholder in
            // view after a card is added.
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    private void disposeAddingUpdates() {
        // Nulled after disposal so a second call does nothing.
        if (paymentDisposable != null) {
            paymentDisposable.dispose();
            paymentDisposable = null;
        }
    }

    private void setAddCardIcon(Drawable iconChecked) {
        addCardItem.setIcon(iconChecked, false, false);
    }

    private void setCashIcons(Drawable icon, Drawable checkIcon) {
        // cashItem is null when cash was not offered on the last rebuild.
        if (cashItem != null) {
            cashItem.setIcon(icon, true, false);
            cashItem.setCheckIcon(checkIcon);
        }
    }

    private void updateBonusAmount() {
        ClientInfo clientInfo = getSelectedClientInfo();

        // Without a selected client the bonus value is left as it was.
        if (clientInfo == null) {
            return;
        }

        if (bonusItem != null && clientInfo.isTaxophoneCanViewBalance()) {
            // Without any available clients the value is simply cleared.
            if (ClientInfoRepository.getInstance().hasAvailableClients()) {
                PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                PaymentOptions paymentOptionsFromOrder = getPaymentOptions();
                // Bonus counts as already used when the shared options use it, or when the edit
                // options use it or hold a bonus sum above 0. No cashback value is shown then.
                if ((paymentOptions != null && paymentOptions.useBonus()) || paymentOptionsFromOrder != null && (paymentOptionsFromOrder.useBonus() || paymentOptionsFromOrder.getBonusSum() > 0)) {
                    bonusItem.setValue(null);
                } else {
                    // With a positive auction rate the cashback pattern from PaymentManager is
                    // filled with that rate. For example, a rate of 5.0 is formatted into it.
                    // Otherwise the value is cleared and a no-bonus subtitle is shown.
                    double auctionRate = PaymentManager.getInstance().getAuctionRateValue();
                    if (auctionRate > 0) {
                        bonusItem.setValue(String.format(PaymentManager.getInstance().getCashbackBonus(), auctionRate));
                    } else {
                        bonusItem.setValue(null);
                        bonusItem.setSubtitle(R.string.no_bonus_str);
                    }
                }
            } else {
                bonusItem.setValue(null);
            }
        } else {
            if (bonusItem != null) {
                bonusItem.setValue(null);
            }
        }
    }

    private void setUpdatingCardIconChecked() {
        // Fetches the checked add-card icon and applies it to addCardItem on the UI thread.
        Drawable iconChecked = getAddCardIcon(true);

        if (iconChecked != null && getContext() instanceof AppCompatActivity && addCardItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setAddCardIcon(iconChecked));
        }
    }

    private void updateCashIcons(boolean itemIsActive) {
        // The drawables are fetched here and only set on the views on the UI thread.
        final Drawable iconActive = getCashIcon(itemIsActive);
        final Drawable checkIcon = itemIsActive ? getCheckedIcon() : getUncheckedIcon();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setCashIcons(iconActive, checkIcon));
        }
    }

    private void updateEntityBalance() {
        if (entityBalanceItem != null) {
            ClientInfo clientInfo = getSelectedClientInfo();
            // Only entity clients get an amount here. For other clients the item keeps whatever
            // amount it had.
            if (clientInfo != null && clientInfo.isEntityClientType()) {
                if (clientInfo.isTaxophoneCanViewBalance()) {
                    // shouldFormatBalance picks PaymentManager's amount formatter. Otherwise the
                    // promo text for the value goes into a resource pattern.
                    if (OrderFacade.getInstance().shouldFormatBalance()) {
                        String amount = PaymentManager.getInstance().formatAmount(clientInfo.getCashlessValue());
                        entityBalanceItem.setAmount(amount);
                    } else {
                        String amount = String.format(getResources().getString(R.string.solrevio_screen_amount_title),
                                PaymentManager.getInstance().getPromoText(clientInfo.getCashlessValue()));
                        entityBalanceItem.setAmount(amount);
                    }
                } else {
                    // A client who may not view a balance gets no amount shown.
                    entityBalanceItem.setAmount(null);
                }
            }
        }
    }

    private void setAddCardCheckIcon(Drawable icon) {
        addCardItem.setCheckIcon(icon);
    }

    private void setEntityBalanceIcons(Drawable icon, Drawable checkIcon) {
        if (entityBalanceItem != null) {
            entityBalanceItem.setIcon(icon);
            entityBalanceItem.setCheckIcon(checkIcon);
        }
    }

    /**
     * Обновление позиции "Google Pay"
     */
    private void updateGooglePay() {
        // Skipped when the client is not in cashless mode, or when addGooglePayItem left the item
        // null.
        if (!PaymentManager.getInstance().isClientCashlessMode() || googlePayItem == null) {
            return;
        }

        final boolean googlePayEnabled = isPaymentTypeUsed(PaymentType.GP, null);

        googlePayItem.setActiveTitle(googlePayEnabled);
        // Icons are set through a runInBackground task, while the title and alpha change at once.
        runInBackground(() -> setGooglePayChecked(googlePayEnabled));
        // Every entry uses this rule: full opacity when selected, 0.3 when not.
        googlePayItem.setAlpha(googlePayEnabled ? 1.0F : 0.3F);
    }

    private void setAddCardCheckedIcon() {
        // Fetches the checked add-card mark and applies it to addCardItem on the UI thread.
        Drawable iconChecked = getAddCardCheckIcon(true);

        if (iconChecked != null && getContext() instanceof AppCompatActivity && addCardItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setAddCardCheckIcon(iconChecked));
        }
    }

    private void updateEntityBalanceIcons(boolean cashlessEnabled) {
        // The icon and the check mark both follow the cashless selection.
        final Drawable entityIcon = getEntityBalanceIcon(cashlessEnabled);
        final Drawable checkIcon = cashlessEnabled ? getCheckedIcon() : getUncheckedIcon();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setEntityBalanceIcons(entityIcon, checkIcon));
        }
    }

    private void updateIndividualBalance() {
        if (individualBalanceItem != null) {
            ClientInfo clientInfo = getSelectedClientInfo();
            // Mirrors updateEntityBalance, but only for individual clients.
            if (clientInfo != null && clientInfo.isIndividualClientType()) {
                if (clientInfo.isTaxophoneCanViewBalance()) {
                    // The same two formatting paths as for the entity balance.
                    if (OrderFacade.getInstance().shouldFormatBalance()) {
                        String amount = PaymentManager.getInstance().formatAmount(clientInfo.getCashlessValue());
                        individualBalanceItem.setAmount(amount);
                    } else {
                        String amount = String.format(getResources().getString(R.string.solrevio_screen_amount_title),
                                PaymentManager.getInstance().getPromoText(clientInfo.getCashlessValue()));
                        individualBalanceItem.setAmount(amount);
                    }
                } else {
                    individualBalanceItem.setAmount(null);
                }
            }
        }
    }

    private void setIndividualBalanceIcons(Drawable icon, Drawable checkIcon) {
        // Sets the icon and check mark on the individual balance item.
        if (entityBalanceItem != null) {
            individualBalanceItem.setIcon(icon);
            individualBalanceItem.setCheckIcon(checkIcon);
        }
    }

    private Completable getClientBalanceSingle() {
        // Completes after AppRatingManager has loaded data for the current client id. Without a
        // current client it completes at once, so loadBalance still reaches onBalanceLoaded.
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return AppRatingManager.getInstance().loadForClient(clientInfo.getId()).ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    private void setAddCardIconAlt(Drawable iconUnchecked) {
        addCardItem.setIcon(iconUnchecked, false, false);
    }

    private void updateAddCardUnchecked() {
        // Fetches the inactive add-card icon, used while adding is blocked.
        Drawable iconUnchecked = getAddCardIcon(false);

        if (iconUnchecked != null && getContext() instanceof AppCompatActivity && addCardItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setAddCardIconAlt(iconUnchecked));
        }
    }

    private void updateIndividualBalanceIcons(boolean individualEnabled) {
        final Drawable individualIcon = getIndividualBalanceIcon(individualEnabled);
        final Drawable checkIcon = individualEnabled ? getCheckedIcon() : getUncheckedIcon();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setIndividualBalanceIcons(individualIcon, checkIcon));
        }
    }

    private void updateAllPaymentItems() {
        // Covers the balance, cash, QR and GP items. Stored cards are refreshed separately by
        // updateCardItems.
        updateCashlessBalance();
        updateCashItem();
        updateQrState();
        updateGooglePay();
    }

    private void setAddCardCheckIconAlt(Drawable icon) {
        addCardItem.setCheckIcon(icon);
    }

    private void setQrIcons(Drawable icon, Drawable checkIcon) {
        if (qrItem != null) {
            qrItem.setIcon(icon, false, false);
            qrItem.setCheckIcon(checkIcon);
        }
    }

    private void updateAddCardUncheckedAlt() {
        // Fetches the unchecked add-card mark, applied while adding is blocked.
        Drawable iconUnchecked = getAddCardCheckIcon(false);

        if (iconUnchecked != null && getContext() instanceof AppCompatActivity && addCardItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setAddCardCheckIconAlt(iconUnchecked));
        }
    }

    private void updateQrIcons(boolean qrEnabled) {
        // The icon and the check mark both follow the QR selection.
        final Drawable qrIcon = getQrIcon(qrEnabled);
        final Drawable checkIcon = qrEnabled ? getCheckedIcon() : getUncheckedIcon();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setQrIcons(qrIcon, checkIcon));
        }
    }

    private void subscribeToScroll() {
        // Removing first keeps the listener from being registered twice, since both initViews and
        // onAttachedToWindow call this.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    private void setFamilyIcons(Drawable icon, Drawable checkIcon) {
        if (familyItem != null) {
            familyItem.setIcon(icon, false, false);
            familyItem.setCheckIcon(checkIcon);
        }
    }

    private void onUserDataLoaded(Boolean aBoolean) {
        // The emitted value is ignored. Every emission makes all three add entries active and
        // clickable again.
        setAddCardState(true);
        setSberState(true);
        setSbpState(true);
    }

    /**
     * Проверка доступности позиции "Google Pay"
     *
     * @return true если доступно, false если нет
     */
    private boolean isGooglePayAvailable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // Google Pay is never offered without a current client or when cash is denied to that
        // client.
        if (clientInfo == null) {
            return false;
        }

        if (clientInfo.isCashDenied()) {
            return false;
        }

        // It also needs both cashless mode and cashless permission from PaymentManager.
        return PaymentManager.getInstance().isClientCashlessMode() && PaymentManager.getInstance().isCashlessAllowed();
    }

    private void setFamilyUncheckedIcon() {
        // Uses the active family icon together with the checked add-card mark.
        Drawable iconChecked = getFamilyIcon(true);
        Drawable iconUnchecked = getAddCardCheckIcon(true);

        if (iconChecked != null && getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setFamilyIcons(iconChecked, iconUnchecked));
        }
    }

    private boolean isCashAvailable() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Without a current client, cash is offered.
        if (clientInfo == null) {
            return true;
        }
        boolean isClientCashless = PaymentManager.getInstance().isClientCashless();
        boolean cashlessAccount = clientInfo.isUseCashlessAccount();
        boolean isCashlessOnlyClient = PaymentManager.getInstance().isNotCashlessOnly();
        // A client with no cashless mode, no cashless account and no flag from isNotCashlessOnly
        // gets cash.
        if (!isClientCashless && !cashlessAccount && !isCashlessOnlyClient) {
            return true;
        }

        // Otherwise cash needs both: not denied, and isNotCashlessOnly true. For example, a
        // cashless account with isNotCashlessOnly false hides cash.
        return !clientInfo.isCashDenied() && isCashlessOnlyClient;
    }

    private void setFamilyIconsAlt(Drawable icon, Drawable checkIcon) {
        if (familyItem != null) {
            familyItem.setIcon(icon, false, false);
            familyItem.setCheckIcon(checkIcon);
        }
    }

    private void setGooglePayIcons(Drawable googlePayIcon, Drawable checkIcon) {
        if (googlePayItem != null) {
            googlePayItem.setIcon(googlePayIcon, true, false);
            googlePayItem.setCheckIcon(checkIcon);
        }
    }

    private void disposeCardsUpdates() {
        // Disposes only a live subscription, and nulls the field only in that case.
        if (cardsDisposable != null && !cardsDisposable.isDisposed()) {
            cardsDisposable.dispose();
            cardsDisposable = null;
        }
    }

    private void setFamilyUncheckedIconAlt() {
        // Uses the inactive family icon with the unchecked add-card mark.
        Drawable iconChecked = getFamilyIcon(false);
        Drawable iconUnchecked = getAddCardCheckIcon(false);

        if (iconChecked != null && getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setFamilyIconsAlt(iconChecked, iconUnchecked));
        }
    }

    /**
     * Обновление позиции "Google Pay" в UI
     *
     * @param googlePayEnabled выбрана или нет
     */
    private void setGooglePayChecked(boolean googlePayEnabled) {
        final Drawable googlePayIcon = getGooglePayIcon(googlePayEnabled);
        // The drawables are fetched first and set on the views on the UI thread.
        final Drawable checkIcon = googlePayEnabled ? getCheckedIcon() : getUncheckedIcon();

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setGooglePayIcons(googlePayIcon, checkIcon));
        }
    }

    private void setSberIcons(Drawable icon, boolean isActive, Drawable checked, Drawable unchecked) {
        if (sberItem != null) {
            // The icon passed in already has its alpha set by updateSberIcons. Only the check mark
            // is chosen here.
            sberItem.setIcon(icon, true, true);
            if (isActive) {
                sberItem.setCheckIcon(checked);
            } else {
                sberItem.setCheckIcon(unchecked);
            }
        }
    }

    private boolean isCardAvailable(CardForStorage card) {
        if (card == null) {
            return false;
        }

        // getPaymentOptions returns the edit options. The shared options are used when none are
        // set.
        PaymentOptions paymentOptions = getPaymentOptions();

        if (paymentOptions == null) {
            paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (viewState == OrderViewState.MAIN_SCREEN) {
            // On the main screen a card is listed only when the cash-allowed flag is set or the
            // card is an SBP card.
            boolean canShow = paymentManager.isCashAllowedFlag() || card.isSbp();

            return canShow;
        }

        if (paymentOptions == null) {
            // On other screens, no options at all means every card is listed.
            return true;
        }

        if (paymentManager.isCashAllowedFlag()) {
            return true;
        }

        // A simple card stays listed on the card payment system only when neither an SBP card nor
        // a sber card is available.
        if (paymentOptions.isCardPaymentSystem() && card.isSimpleCard()) {
            if (!paymentManager.hasSbpCardAvailable() && !paymentManager.hasSberPayCardAvailable()) {
                return true;
            }
        }

        // Otherwise only cards that are not simple remain. For example, on the finish screen with
        // the flag off and an SBP card present, a simple card is dropped.
        return !card.isSimpleCard();
    }

    private void onCardDeleteError(PaymentManager paymentManager, Throwable throwable) {
        // Also serves as the error handler of startAddCardFlow. It sets the add entries active,
        // stops the listener's loading state, shows a message and resets both PaymentManager
        // flags.
        setSberState(true);
        setAddCardState(true);

        if (listener != null) {
            listener.setLoading(false);
        }

        showMessage(R.string.dialog_about_unable_to_cancel_order_title);
        paymentManager.setNoBonus(false);
        paymentManager.setMaybeFlag(false);
        ErrorLogger.getInstance().logError(throwable);
    }

    private void setAddCardState(boolean enableItem) {
        if (addCardItem != null) {
            // The title is set again on each call, so the entry always shows the add-card text.
            addCardItem.setTitle(R.string.select_payment_options_add_card);

            // Turning it off makes the entry unclickable, which blocks a second tap while a
            // binding flow runs.
            if (enableItem) {
                runInBackground(this::setUpdatingCardIconChecked);
                addCardItem.setActiveTitle(true);
                runInBackground(this::setAddCardCheckedIcon);
                addCardItem.setClickable(true);
            } else {
                runInBackground(this::updateAddCardUnchecked);
                addCardItem.setActiveTitle(false);
                runInBackground(this::updateAddCardUncheckedAlt);
                addCardItem.setClickable(false);
            }
        }
    }

    private void updateSberIcons(boolean isActive) {
        // The checked sber icon is faded to an alpha of 75 out of 255 when the entry is inactive.
        Drawable sberCheckIcon = getCheckedSberPay();

        if (isActive) {
            sberCheckIcon.setAlpha(255);
        } else {
            sberCheckIcon.setAlpha(75);
        }

        Drawable checked = getAddCardCheckIcon(true);
        Drawable unchecked = getAddCardCheckIcon(false);

        // Both check marks are fetched here, and setSberIcons picks one on the UI thread.
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setSberIcons(sberCheckIcon, isActive, checked, unchecked));
        }
    }

    public static boolean isCashlessAvailable(ClientInfo clientInfo) {
        if (clientInfo != null) {
            // A family account's simple user needs both family cashless permission and a cashless
            // account.
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
            }

            return clientInfo.isUseCashlessAccount();
        }

        // A null client never has cashless.
        return false;
    }

    private void setFamilyState(boolean visible) {
        if (familyItem != null) {
            familyItem.setTitle(R.string.add_family_acc_item_title);
            // Active or inactive here switches the icons, the title style and clickability
            // together.
            if (visible) {
                runInBackground(this::setFamilyUncheckedIcon);
                familyItem.setActiveTitle(true);
                familyItem.setClickable(true);
            } else {
                runInBackground(this::setFamilyUncheckedIconAlt);
                familyItem.setActiveTitle(false);
                familyItem.setClickable(false);
            }
        }
    }

    private void setSbpIcons(Drawable icon, boolean isActive, Drawable checked, Drawable unchecked) {
        if (sbpItem != null) {
            // Like setSberIcons: the alpha was already applied to the icon, and isActive picks the
            // check mark.
            sbpItem.setIcon(icon, true, true);
            if (isActive) {
                sbpItem.setCheckIcon(checked);
            } else {
                sbpItem.setCheckIcon(unchecked);
            }
        }
    }

    private void startAddCard() {
        // Binding a card needs a phone. Without one, the three add entries that the click handler
        // turned off are turned back on.
        if (!AuthManager.getInstance().hasPhone()) {
            showMessage(R.string.auth_required);
            setAddCardState(true);
            setSberState(true);
            setSbpState(true);
            return;
        }

        startAddCardFlow();
    }

    private void setSberState(boolean visible) {
        if (sberItem != null) {
            sberItem.setTitle(R.string.add_sber_pay);
            // Icons follow visible through a runInBackground task, while title and clickability
            // change at once.
            runInBackground(() -> updateSberIcons(visible));
            if (visible) {
                sberItem.setActiveTitle(true);
                sberItem.setClickable(true);
            } else {
                sberItem.setActiveTitle(false);
                sberItem.setClickable(false);
            }
        }
    }

    private void updateSbpIcons(boolean isActive) {
        // Faded to 75 out of 255 when inactive, as for the sber icon.
        Drawable checkIcon = getCheckedSBP();

        if (isActive) {
            checkIcon.setAlpha(255);
        } else {
            checkIcon.setAlpha(75);
        }

        Drawable checked = getAddCardCheckIcon(true);
        Drawable unchecked = getAddCardCheckIcon(false);

        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setSbpIcons(checkIcon, isActive, checked, unchecked));
        }
    }

    private void selectPaymentType(PaymentType paymentType, String cardId) {
        if (paymentType == null) {
            return;
        }

        // Edit mode writes to orderPaymentOptions. Other modes write to the shared PaymentManager
        // options.
        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASH:
                    useCashForOrderEdit();
                    break;
                case CASHLESS:
                    useCashlessForOrderEdit();
                    break;
                case CARD:
                case SBP:
                    setUseCardForOrderEdit(cardId);
                    break;
                // Only in edit mode is SBER handled apart from cards. GP has no case there, so a
                // Google Pay tap while editing does nothing.
                case SBER:
                    setUseSberForOrderEdit(cardId);
                    break;
                case QR:
                    useQrForOrderEdit();
                    break;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    useCash();
                    break;
                case CASHLESS:
                    useCashless();
                    break;
                // Outside edit mode the three card kinds all go through setUseCard with the card
                // id.
                case CARD:
                case SBER:
                case SBP:
                    setUseCard(cardId);
                    break;
                case QR:
                    useQr();
                    break;
                case GP:
                    useGooglePay();
                    break;
            }
        }
    }

    private void showUpdatingCards() {
        // Old card views and any earlier placeholder are removed first, so only one placeholder is
        // ever in the list.
        removeCardViews();
        updatingCardsItem = new PaymentOptionItemView(getContext());

        runInBackground(this::loadUpdatingCardIcon);
        updatingCardsItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsItem.setActiveTitle(false);
        // The placeholder shows progress and has no remove icon. It stays until a rebuild or
        // reloadCards removes it.
        updatingCardsItem.setCardProgress(true);

        updatingCardsItem.setRemoveCardImageVisibility(false);

        optionsLayout.addView(updatingCardsItem);
    }

    private void setSbpState(boolean visible) {
        if (sbpItem != null) {
            sbpItem.setTitle(R.string.add_sbp_pay);
            runInBackground(() -> updateSbpIcons(visible));
            if (visible) {
                sbpItem.setActiveTitle(true);
                sbpItem.setClickable(true);
            } else {
                sbpItem.setActiveTitle(false);
                sbpItem.setClickable(false);
            }
        }
    }

    private void onError(Throwable throwable) {
        // An unauthorized error closes the host's open dialogs when the host is a DialogsActivity.
        // Every error is logged.
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            if (getContext() instanceof DialogsActivity) {
                ((DialogsActivity) getContext()).closeDialogs();
            }
        }
        ErrorLogger.getInstance().logError(throwable);
    }

    private void onCardAuthorized(PaymentManager paymentManager, CommonCard card) {
        // Only CardForGate results open an authorization. CardForStorage gets an agreement dialog
        // only when discounts are enabled.
        if (card instanceof CardForGate) {
            CardForGate cardForGate = (CardForGate) card;
            // In push mode with the bonus flag set, an authorization id hides the view with
            // animation and then makes the entries active again. Without an id a message is shown.
            // Either way the method returns early, so setNoBonus is not reset here.
            if (paymentManager.isPushMode() && paymentManager.isBonusFlagSet()) {
                if (cardForGate.getAuthorizationId() != null) {
                    animateHide(getEndListener());
                } else {
                    showMessage(R.string.dialog_about_unable_to_cancel_order_title);
                }
                if (listener != null) {
                    listener.setLoading(false);
                }

                return;
            }

            // With discounts enabled and no SBOL page needed, the agreement dialog comes first.
            // Its listener later passes the code on.
            if (paymentManager.isDiscountEnabled() && !cardForGate.needToOpenSBOL()) {
                showCardAgreementDialog(cardForGate.getAuthorizationPath());
            } else {
                // When the SBOL page is needed, discounts add an agreement dialog before the page
                // opens. Without discounts the page opens at once.
                if (cardForGate.needToOpenSBOL()) {
                    if (paymentManager.isDiscountEnabled()) {
                        showCardAgreementDialogForSber(cardForGate.getAuthorizationPath());
                    } else {
                        openSberPage(cardForGate.getAuthorizationPath());
                    }
                } else if (listener != null) {
                    // Any other gate card hands its authorization path to the listener.
                    listener.openAuthorization(cardForGate.getAuthorizationPath());
                }
            }
        } else if (card instanceof CardForStorage && paymentManager.isDiscountEnabled()) {
            showCardAgreementDialog(null);
        }

        // Reset on every path that reaches this point, and the listener's loading state ends.
        paymentManager.setNoBonus(false);

        if (listener != null) {
            listener.setLoading(false);
        }
    }

    private void onAddCardError(Throwable throwable) {
        // Reloading removes the updating-cards placeholder and lists the cards as they are.
        reloadCards();
        showMessage(R.string.activity_add_card_error);
        ErrorLogger.getInstance().logError(throwable);
        setAddCardState(true);
        setSberState(true);
        setSbpState(true);
    }

    /**
     * Runs only on the main screen. The views are rebuilt when the balance load completes, and
     * the loaded balances end their progress.
     */
    private void loadBalance() {
        if (viewState != OrderViewState.MAIN_SCREEN) {
            return;
        }
        AppRatingManager.getInstance().refresh();

        // The load runs on the io scheduler and its result is handled on the main thread. Keeping
        // it in compositeDisposable lets a detach cancel it.
        Disposable promoDisposable = getClientBalanceSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBalanceLoaded, this::onError);

        compositeDisposable.add(promoDisposable);
    }

    private void onBalanceLoaded() {
        // The rebuild comes first so stopBalanceProgress acts on the new balance items.
        rebuildViews();
        stopBalanceProgress();
    }

    private void onCardAddResult(Boolean result) {
        // A false result only rebuilds the list. A true one also selects the first card and logs
        // the addition.
        if (result) {
            showMessage(R.string.activity_add_card_success);
            setAddCardState(true);
            setSberState(true);
            setSbpState(true);

            Analytics.getInstance()
                    .logEventWithParams("on_card_add", new Bundle());
            Analytics.getInstance().initAdsTracking();
            // Makes the new list's first card the payment before the final rebuild draws the list.
            selectFirstCard();
        }
        rebuildViews();
    }

    private void startAddCardFlow() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String phone = paymentManager.getDeeplink();
        // Starts with an empty gate card. The service fills in the authorization data.
        CardForGate cardForAuthorize = new CardForGate("", "", "", "");

        // A non-empty deeplink value is used as the card phone, and the order state is cleared.
        if (phone != null && !phone.isEmpty()) {
            cardForAuthorize.setCardPhone(phone);
            paymentManager.setOrderState(null);
        }

        if (listener != null) {
            // Loading is turned on before the request. onCardAuthorized or the error handler turns
            // it off.
            listener.setLoading(true);
        }

        Disposable authDisposable = paymentManager.createCommonCardSingle(cardForAuthorize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(card -> onCardAuthorized(paymentManager, card), throwable -> onCardDeleteError(paymentManager, throwable));
        compositeDisposable.add(authDisposable);
    }

    private void onCardDeleteResultFlag(Boolean deleted) {
        // The flag is ignored. Any result from the pending single is treated as a finished
        // deletion.
        onCardDeleted();
    }

    private void onDeleteCardError(Throwable throwable) {
        // Reloading removes the placeholder, so the list returns to the stored cards.
        reloadCards();
        showMessage(R.string.activity_delete_card_error);
        ErrorLogger.getInstance().logError(throwable);
    }

    private void checkRefCode() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (clientInfo != null) {
            String codeAccepted = AppRatingManager.getInstance().getPromoCode();
            String clientRefCode = clientInfo.getRefCodeFromUsers();

            // A promo code kept while the client has no referral code is cleared, and the list
            // rebuilt without it.
            if ((clientRefCode == null || clientRefCode.isEmpty()) && (codeAccepted != null && !codeAccepted.isEmpty())) {
                AppRatingManager.getInstance().clearPendingCode();
                rebuildViews();
            }
        }
    }

    private void onAddCardEnd() {
        setSberState(true);
        setAddCardState(true);
    }

    private void onCardDeleted() {
        // The sber and SBP add entries are offered again before the cards reload. The default
        // payment is then chosen, and the final rebuild replaces the whole list.
        addSberItem();
        addSbpItem();
        reloadCards();
        selectDefaultPayment();
        onPaymentOptionsChanged();
        rebuildViews();

        showMessage(R.string.activity_delete_card_success);
    }

    private void removeCardViews() {
        // ViewGroup.removeView ignores a view that is not a child, so this is harmless when no
        // placeholder is shown.
        optionsLayout.removeView(updatingCardsItem);

        for (Object v : cardItemViews) {
            optionsLayout.removeView((View) v);
        }
        cardItemViews.clear();
    }

    private void onFamilyEditDone() {
        if (listener != null) {
            // Analytics is logged only when a listener handled the edit.
            listener.onFamilyEdit();

            onEditFamilyAccount();
        }
    }

    private void onPaymentOptionsChanged() {
        // Always the shared options, even in edit mode.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // The trip sum is moved to the current payment type unless the hold is insufficient or an
        // order is being edited.
        if (!paymentOptions.isHoldInsufficient() && viewState != OrderViewState.ORDER_EDIT) {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }
        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            // On the finish screen the listener hears of the change before the entries are
            // redrawn.
            if (listener != null) {
                listener.onFinishOrderChanged();
            }
        }

        // Entries are redrawn in place, without a full rebuild.
        updateAllPaymentItems();
        updateCardItems();

        if (listener != null) {
            listener.onPaymentChanged();
        }

        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            // The analytics event is logged only for changes on the finish screen.
            onPaymentOptionChange();
        }
    }

    private void selectDefaultPayment() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        List<CardForStorage> cards;
        // A family account's simple user draws cards from the owner's gate id. Other users use
        // stored cards. This list is not filtered by isCardAvailable.
        if (clientInfo.isFamilyAccountForSimpleUser()) {
            cards = paymentManager.getCardsForOwner(clientInfo.getPaymentGateOwnerId());
        } else {
            cards = paymentManager.getStoredCards();
        }

        // Priority order: cash when isNotCashlessOnly is true, then the cashless account, then QR
        // when payment is enabled, then the first card. If none applies, all payments are cleared.
        if (paymentManager.isNotCashlessOnly()) {
            paymentManager.getPaymentOptions().setUseCash();
        } else {
            if (clientInfo.isUseCashlessAccount()) {
                paymentManager.getPaymentOptions().setUseCashless();
            } else if (paymentManager.isPaymentEnabled()) {
                paymentManager.getPaymentOptions().setUseQR();
            } else if (cards != null && !cards.isEmpty()) {
                CardForStorage card = cards.get(0);

                if (card != null) {
                    paymentManager.getPaymentOptions().setUseCard(card.getCardId());
                }
            } else {
                paymentManager.clearAllPayments();
            }
        }
    }

    private void postFamilyEdit() {
        // Runs onFamilyEditDone 100 ms later on the looper of the calling thread.
        new Handler().postDelayed(this::onFamilyEditDone, 100);
    }

    private void onAddFamilyAccount() {
        Analytics.getInstance()
                .logEventWithParams("on_add_family_account", new Bundle());
    }

    private List<CardForStorage> filterCards(List<CardForStorage> paymentCards) {
        if (CollectionUtils.isEmpty(paymentCards)) {
            // An empty or null list is returned as the same object.
            return paymentCards;
        }

        // A new list keeps the order of the cards that pass isCardAvailable.
        List<CardForStorage> filteredCards = new ArrayList<>();

        for (CardForStorage card : paymentCards) {
            if (isCardAvailable(card)) {
                filteredCards.add(card);
            }
        }

        return filteredCards;
    }

    /**
     * A payment mode code (the card limit) of 0 means no limit. Otherwise, adding is refused once
     * the client's bound cards reach it. For example, limit 3 with 3 cards shows the limit message.
     */
    private void onAddCardItemClick(PaymentManager paymentManager, View v) {
        // Clears the flag that onSberItemClick sets, so the binding runs as a plain card.
        PaymentManager.getInstance().setMaybeFlag(false);
        int paymentMode = paymentManager.getPaymentModeCode();
        if (paymentMode != 0) {
            int crewFlag = paymentManager.getCardCount();
            if (crewFlag >= paymentMode) {
                showMessage(R.string.activity_add_card_limit);
                return;
            }
        }
        // All three add entries are turned off before the flow starts. Every end of the flow turns
        // them back on.
        setAddCardState(false);
        setSberState(false);
        setSbpState(false);
        startAddCard();
    }

    private void onEditFamilyAccount() {
        Analytics.getInstance()
                .logEventWithParams("on_edit_family_account", new Bundle());
    }

    private double getTotalSum(PaymentManager paymentManager, ClientInfo clientInfo, OrderPreliminaryInfo.Cost crewTypeCost) {
        double sum;

        // Edit mode uses the order's total. The finish screen uses the shared options' total, or 0
        // without options.
        if (isOrderEditMode()) {
            sum = orderPaymentOptions.getTotalSum();
        } else if (isFinishOrderScreen()) {
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

            sum = paymentOptions != null ? paymentOptions.getTotalSum() : 0.0;
        } else {
            // Other screens use the crew type's cost, or the combined-order cost when the
            // repository enables combined orders and the client uses them. crewTypeCost must be
            // non-null here.
            sum = (CrewTypeRepository.getInstance().isCombinedOrdersEnabled() && clientInfo.isUseCombinedOrders()) ? crewTypeCost.getCombinedOrderCost() : crewTypeCost.getCost();
        }

        return sum;
    }

    private void onFamilyItemClick(View v) {
        // Goes through the same delayed callback as the family edit buttons, then logs the add
        // event.
        getFamilyEditClickListener().onDone();

        onAddFamilyAccount();
    }

    private void onPaymentOptionChange() {
        Analytics.getInstance()
                .logEventWithParams("on_payment_option_change", new Bundle());
    }

    private void getAddingCardUpdates() {
        Observable<Boolean> paymentBundle = PaymentManager.getInstance().getPaymentSubjectP();

        // Subscribes only while attached and while PaymentManager has a subject. Otherwise nothing
        // ends the placeholder until the next rebuild.
        if (isAttachedToWindow() && paymentBundle != null) {
            Disposable paymentDisposable = paymentBundle
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCardAddResult, this::onAddCardError);

            compositeDisposable.add(paymentDisposable);
        }
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            // Accepting makes all three add entries active. Dismissing makes only add card and
            // sber active.
            @Override
            public void onAccepted() {
                setAddCardState(true);
                setSberState(true);
                setSbpState(true);
            }

            @Override
            public void onAgreed(String agreementCode) {
                // Agreeing hands the agreement code to the listener to open the authorization.
                if (listener != null) {
                    listener.openAuthorization(agreementCode);
                }
            }

            @Override
            public void onError(int reasonId) {
                showMessage(reasonId);
            }

            @Override
            public void onDismiss() {
                setAddCardState(true);
                setSberState(true);
            }
        };
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListenerForSber() {
        return new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onAccepted() {
                setAddCardState(true);
                setSberState(true);
                setSbpState(true);
            }

            @Override
            public void onAgreed(String agreementCode) {
                // The sber variant opens the page with the agreement code itself instead of asking
                // the listener.
                openSberPage(agreementCode);
            }

            @Override
            public void onError(int reasonId) {
                showMessage(reasonId);
            }

            @Override
            public void onDismiss() {
                setAddCardState(true);
                setSberState(true);
            }
        };
    }

    private List<CardForStorage> getCards() {
        List<CardForStorage> paymentCards = new ArrayList<>();

        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                // A family account's simple user without bank card permission sees no cards.
                // Without a selected client the list is empty too.
                if (clientInfo.isFamilyAccountUseBankCard()) {
                    String guid = clientInfo.getPaymentGateOwnerId();

                    paymentCards = filterCards(PaymentManager.getInstance().getCardsForOwner(guid));
                } else {
                    return new ArrayList<>();
                }
            } else {
                // Stored cards go through filterCards, so screen rules apply here, unlike in
                // selectDefaultPayment.
                paymentCards = filterCards(PaymentManager.getInstance().getStoredCards());
            }
        }

        return paymentCards;
    }

    private String getCashLessComment() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null) {
            return "";
        }

        StringBuilder commentBuilder = new StringBuilder();

        PaymentManager pm = PaymentManager.getInstance();
        String auctionPriceText = pm.getAuctionRateText();
        // The first line shows the auction rate as available cashless, only for clients with a
        // minimum limit who may view a balance.
        if (!TextUtils.isEmpty(auctionPriceText) && clientInfo.useCashlessMinLimit() && clientInfo.isTaxophoneCanViewBalance()) {
            if (OrderFacade.getInstance().shouldFormatBalance()) {
                auctionPriceText = getContext().getString(R.string.activity_balance_cashless_available, pm.formatAmount(pm.getAuctionRate()));
            } else {
                auctionPriceText = getContext().getString(R.string.activity_balance_cashless_available, auctionPriceText);
            }
            commentBuilder.append(auctionPriceText);
        }

        // The second line shows what is left of the cashless limit, formatted with
        // PaymentManager's currency pattern or its amount formatter.
        if (clientInfo.useCashlessLeft()) {
            String cashlessLeftText = String.format(pm.getCurrencyFormat(), clientInfo.getCashlessLeft());

            if (!TextUtils.isEmpty(cashlessLeftText)) {
                commentBuilder.append("\n");
                if (OrderFacade.getInstance().shouldFormatBalance()) {
                    cashlessLeftText = getContext().getString(R.string.activity_balance_cashless_min_limit, pm.formatAmount(clientInfo.getCashlessLeft()));
                } else {
                    cashlessLeftText = getContext().getString(R.string.activity_balance_cashless_min_limit, cashlessLeftText);
                }
                commentBuilder.append(cashlessLeftText);
            }
        }

        if (clientInfo.isUseCashlessAccount() && clientInfo.isUseMaxCashlessAmount()) {
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

            // In edit and finish modes an empty preliminary info is used, since getTotalSum then
            // takes the sum from the options, not from the crew cost.
            if (isOrderEditMode() || isFinishOrderScreen()) {
                preliminaryInfo = new OrderPreliminaryInfo();
            }

            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();

            if (preliminaryInfo != null && crewType != null) {
                OrderPreliminaryInfo.Cost crewTypeCost = preliminaryInfo.getCostForCrewGroup(crewType);
                double sum = getTotalSum(pm, clientInfo, crewTypeCost);

                // The cap passed to getPrice is the max cashless sum when set. Otherwise it is the
                // minimum limit, or the trip sum itself when there is no limit. For example, sum
                // 1000 with neither setting passes 1000 along with the percent.
                double maxAmount = pm.getPrice(sum,
                        clientInfo.useCashlessMinLimit() ?
                                (clientInfo.isUseMaxCashlessSum() ? clientInfo.getMaxCashlessSum() : clientInfo.getCashlessMinLimit()) :
                                (clientInfo.isUseMaxCashlessSum() ? clientInfo.getMaxCashlessSum() : sum),
                        clientInfo.getMaxCashlessPercent());

                {
                    // The line appears only when the computed amount is positive, and a newline
                    // separates it from earlier text.
                    if (maxAmount > 0) {
                        if (!commentBuilder.toString().isEmpty()) {
                            commentBuilder.append("\n");
                        }
                        commentBuilder.append(getContext().getString(R.string.activity_balance_cashless_max_used, pm.getPromoText(maxAmount)));
                    }
                }
            }
        }

        return commentBuilder.toString();
    }

    private void getDeletingCardUpdates() {
        // Waits for PaymentManager's pending deletion. The result or error arrives on the main
        // thread.
        Disposable cardsDisposable = PaymentManager.getInstance()
                .getPendingSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardDeleteResultFlag, this::onDeleteCardError);

        compositeDisposable.add(cardsDisposable);
    }

    private PropertyAnimator.EndListener getEndListener() {
        // Called when the animation or action ends: add card and sber become active again.
        return this::onAddCardEnd;
    }

    private BaseActivity.Callback getFamilyEditClickListener() {
        return this::postFamilyEdit;
    }

    private PropertyAnimator.EndListener getStartListener() {
        // Starts binding once the animation or action has begun.
        return this::startAddCard;
    }

    private long getTimeOut() {
        // Delay before loading cards: 2000 ms on the finish-order screen, 1000 ms elsewhere.
        if (getContext() instanceof FinishOrderActivity) {
            return 2_000;
        } else {
            return 1_000;
        }
    }

    private void hideProgress() {
        if (getContext() instanceof AppCompatActivity) {
            // Dismisses by the tag used in showCardLoadingDialog. The flag is reset even when no
            // dialog was found.
            BaseDialogFragment.dismiss(((AppCompatActivity) getContext()).getSupportFragmentManager(),
                    "TAXOPHONE_PROGRESS_DIALOG_TAG");
        }

        progressShown = false;
    }

    private void onSberItemClick(PaymentManager paymentManager, View v) {
        // A sber binding clears the no-bonus flag and sets the other flag, unlike the card and SBP
        // entries.
        paymentManager.setNoBonus(false);
        paymentManager.setMaybeFlag(true);
        int paymentMode = paymentManager.getPaymentModeCode();
        // Same limit check as onAddCardItemClick. For example, limit 3 with 3 bound cards stops
        // here.
        if (paymentMode != 0) {
            int crewFlag = paymentManager.getCardCount();
            if (crewFlag >= paymentMode) {
                showMessage(R.string.activity_add_card_limit);
                return;
            }
        }
        setSberState(false);
        setAddCardState(false);
        setSbpState(false);
        // In push mode the binding runs through runAnimatedAction when discounts are enabled and
        // through runAction otherwise. The start and end listeners begin the binding and turn the
        // entries back on.
        if (paymentManager.isPushMode()) {
            setSberState(false);
            setAddCardState(false);
            if (paymentManager.isDiscountEnabled()) {
                runAnimatedAction(getStartListener(), getEndListener());
            } else {
                runAction(getStartListener(), getEndListener());
            }
        } else {
            paymentManager.setMaybeFlag(true);
            setSberState(false);
            setAddCardState(false);
            startAddCard();
        }
    }

    private void loadAvailableCards() {
        // Cards are loaded this way only on the main screen.
        if (viewState != OrderViewState.MAIN_SCREEN) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        // Runs only when cashless is not allowed, the client is cashless and a phone is known.
        if (!paymentManager.isCashlessAllowed()) {
            if (paymentManager.isClientCashless()) {
                if (!AuthManager.getInstance().hasPhone()) {
                    return;
                }

                if (isOrderOwner()) {
                    showCardLoadingDialog();
                }

                // Waits getTimeOut milliseconds, loads cards, then family cards. onCardsLoaded or
                // onCardsError then rebuilds on the main thread.
                cardsDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                        .andThen(paymentManager.loadCardsSingle(false))
                        .flatMapCompletable(paymentCards -> loadFamilyCardsMaybe(paymentManager, paymentCards))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCardsLoaded, this::onCardsError);
                compositeDisposable.add(cardsDisposable);
            }
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_payment_options_list_view, this, true);
        titleView = findViewById(R.id.payments_view_title);
        optionsLayout = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);
        // The snapshot used by isPaymentTypeChanged. It needs the shared options to exist at
        // construction.
        currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        Analytics.getInstance().logOfferAccepted();
        subscribeToScroll();

        updateOverScrollMode();
    }

    private void onAddSbpClick(PaymentManager paymentManager, View v) {
        paymentManager.setMaybeFlag(false);
        // An SBP binding sets the no-bonus flag, which onCardAuthorized resets when it finishes.
        paymentManager.setNoBonus(true);
        int paymentMode = paymentManager.getPaymentModeCode();
        if (paymentMode != 0) {
            int crewFlag = paymentManager.getCardCount();
            if (crewFlag >= paymentMode) {
                showMessage(R.string.activity_add_card_limit);
                return;
            }
        }
        setSberState(false);
        setAddCardState(false);
        setSbpState(false);
        startAddCard();
    }

    private void scrollToBottomDelayed() {
        if (scroller != null) {
            // The 500 ms delay lets the placeholder be laid out before scrolling to it.
            scroller.postDelayed(() -> scrollToBottom(), 500);
        }
    }

    private void addAddCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The add-card entry needs cards enabled and the cash-allowed flag.
        if (isCardsEnabled() && paymentManager.isCashAllowedFlag()) {
            addCardItem = new PaymentOptionItemView(getContext());

            setAddCardState(true);
            addCardItem.setClickListener(v -> onAddCardItemClick(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            addCardItem.init();
            optionsLayout.addView(addCardItem);
        }
    }

    private void setBonusIcon(Drawable bonusIcon) {
        bonusItem.setIcon(bonusIcon);
    }

    private void updateBonusItem() {
        // Only on the main and edit screens: the value stops loading, then updateBonusAmount fills
        // it.
        if (bonusItem != null && (viewState == OrderViewState.MAIN_SCREEN || viewState == OrderViewState.ORDER_EDIT)) {
            bonusItem.setValueLoading(false);
            updateBonusAmount();
        }
    }

    private void addFamilyItem() {
        // Offered only on the main screen, to super users without employees who can see cards.
        if (viewState == OrderViewState.MAIN_SCREEN && isSuperUserWithoutEmployees() && !isCardsHidden()) {
            familyItem = new PaymentOptionItemView(getContext());

            setFamilyState(true);
            familyItem.setClickListener(this::onFamilyItemClick);
            familyItem.setRemoveCardImageVisibility(false);
            familyItem.init();
            optionsLayout.addView(familyItem);
        }
    }

    private void updateBonusIcon() {
        final Drawable bonusIcon = getBonus();

        if (bonusIcon != null && getContext() instanceof AppCompatActivity && bonusItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setBonusIcon(bonusIcon));
        }
    }

    private void bindCardItem(CardForStorage card, PaymentOptionItemView view) {
        // Always checked as CARD, since isPaymentTypeUsed treats CARD, SBER and SBP alike by card
        // id.
        boolean selected = isPaymentTypeUsed(PaymentType.CARD, card.getCardId());

        // Brand checks run in order Visa, Mastercard, sber, SBP. Anything else gets the generic
        // bank card icon.
        if (card.isBrandVisa()) {
            view.setIcon(selected ? getCheckedVisa() : getUncheckedVisa(), true, false);
        } else if (card.isBrandMasterCard()) {
            view.setIcon(selected ? getCheckedMastercard() : getUncheckedMastercard(), true, false);
        } else if (card.isSberPayCard()) {
            view.setIcon(selected ? getCheckedSberPay() : getUncheckedSberPay(), true, false);
        } else if (card.isSbp()) {
            view.setIcon(selected ? getCheckedSBP() : getUncheckedSBP(), true, false);
        } else {
            view.setIcon(selected ? getCheckedBankCard() : getUncheckedBankCard(), false, false);
        }

        view.setActiveTitle(selected);
        view.setCheckIcon(selected ? getCheckedIcon() : getUncheckedIcon());
        view.setAlpha(selected ? 1.0F : 0.3F);
    }

    private void addSberItem() {
        // Not offered while an order is edited. The field is nulled so setSberState skips it.
        if (isPaymentDisabled(false)) {
            sberItem = null;
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Offered only when payment mode is on, no sber card is bound yet, cards are enabled and
        // adding is allowed.
        if (paymentManager.isPaymentModeEnabled() && !paymentManager.hasSberPayCard() && isCardsEnabled() && isCardAddAllowed()) {
            sberItem = new PaymentOptionItemView(getContext());

            setSberState(true);
            sberItem.setClickListener(v -> onSberItemClick(paymentManager, v));
            sberItem.setRemoveCardImageVisibility(false);
            sberItem.init();
            optionsLayout.addView(sberItem);
        }
    }

    private void setBonusLinkIcon(Drawable overDareLinkIcon) {
        bonusItem.setLinkIcon(overDareLinkIcon);
    }

    private void updateCardItems() {
        // No card views means nothing to redraw.
        if (CollectionUtils.isEmpty(cardItemViews)) {
            return;
        }

        // Index i of cards matches index i of cardItemViews, since reloadCards fills both from the
        // same list.
        for (int i = 0; i < cards.size(); i++) {
            bindCardItem((CardForStorage) cards.get(i), (PaymentOptionItemView) cardItemViews.get(i));
        }
    }

    private void addSbpItem() {
        if (isPaymentDisabled(false)) {
            sbpItem = null;
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Offered when isSberPayAllowed holds, no SBP card is bound and cards are enabled.
        if (paymentManager.isSberPayAllowed() && !paymentManager.hasSbpCard() && isCardsEnabled()) {
            sbpItem = new PaymentOptionItemView(getContext());

            setSbpState(true);
            sbpItem.setClickListener(v -> onAddSbpClick(paymentManager, v));
            sbpItem.setRemoveCardImageVisibility(false);
            sbpItem.init();
            optionsLayout.addView(sbpItem);
        }
    }

    private void updateBonusLinkIcon() {
        final Drawable overDareLinkIcon = getAttrsMore();

        if (overDareLinkIcon != null && getContext() instanceof AppCompatActivity && bonusItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setBonusLinkIcon(overDareLinkIcon));
        }
    }

    private void updateCashItem() {
        // Runs only when cash is offered and the entry exists.
        if (isCashAvailable() && cashItem != null) {
            final boolean cashEnabled = isPaymentTypeUsed(PaymentType.CASH, null);
            runInBackground(() -> updateCashIcons(cashEnabled));
            cashItem.setActiveTitle(cashEnabled);
            cashItem.setAlpha(cashEnabled ? 1.0F : 0.3F);
        }
    }

    private void addBonusItem() {
        ClientInfo clientInfo = getSelectedClientInfo();

        PaymentManager paymentManager = PaymentManager.getInstance();

        PaymentOptions paymentOptions;

        // The edit options are read while an order is edited. Otherwise the shared ones are.
        if (viewState == OrderViewState.ORDER_EDIT) { //когда идет редактирование текущего заказа
            paymentOptions = orderPaymentOptions;
        } else {
            paymentOptions = paymentManager.getPaymentOptions();
        }

        // A family account's simple user without bonus permission gets no bonus entry.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            bonusItem = null;
            return;
        }

        // While editing, an empty bonus account hides the entry.
        if (clientInfo != null && viewState == OrderViewState.ORDER_EDIT && clientInfo.getBonusValue() <= 0) { //бонусный счет пуст
            bonusItem = null;
            return;
        }

        if (clientInfo != null) {
            // The entry is added only when the bonus is implicit, or auction cost is available on
            // the main or edit screen, or auction cost is available on the finish screen with the
            // order saved and authorised.
            if ((!paymentManager.isAuctionCostAvailable() ||
                 ((viewState != OrderViewState.MAIN_SCREEN) && (viewState != OrderViewState.ORDER_EDIT))) &&
                (!paymentManager.isAuctionCostAvailable() ||
                 (viewState != OrderViewState.FINISH_ORDER_SCREEN) ||
                 !paymentManager.isOrderSaved() || !paymentManager.isAuthorised()) &&
                !paymentManager.isImplicitBonus()) {
                return;
            }

            bonusItem = new MenuItemView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);
            runInBackground(this::updateBonusIcon);
            bonusItem.setIconPadding(R.dimen.smallest_margin);
            runInBackground(this::updateBonusLinkIcon);

            if (paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0)) {
                // The sum is truncated to int. For example, 0.5 with no bonus flag counts as
                // unused and shows the plain subtitle.
                if ((int) paymentOptions.getBonusSum() <= 0 && !paymentOptions.useBonus()) {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(false);
                } else {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(true);
                }
            } else {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }

            bonusItem.setClickListener(this::openBonus);
            optionsLayout.addView(bonusItem);
            // The layout params exist only after addView, so the margins are set after adding.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bonusItem.getLayoutParams();

            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);

                // A top margin is added only when the promo entry sits above this one on the main
                // screen.
                if (AppRatingManager.getInstance().isPromoEnabled() && viewState == OrderViewState.MAIN_SCREEN) {
                    params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }

                bonusItem.setLayoutParams(params);
                requestLayout();
            }
        }
    }

    private void openBonus() {
        // The analytics event is logged only when a listener opened the bonus screen.
        if (listener != null) {
            listener.onBonusOpened();

            Analytics.getInstance()
                    .logEventWithParams("on_bonus_opened", new Bundle());
        }
    }

    private void updateCashlessBalance() {
        // Both balance items must already exist. rebuildViews creates them before calling this.
        if (isEntityClient()) { //юр.лицо
            individualBalanceItem.setVisibility(GONE);
            individualBalanceItem.setClickable(false);

            final boolean clientIsDiscount = PaymentManager.getInstance().isDiscountsAvailable();
            final boolean cashlessEnabled = isPaymentTypeUsed(PaymentType.CASHLESS, null);
            // An entity client sees the balance only when discounts are available.
            entityBalanceItem.setVisibility(clientIsDiscount ? VISIBLE : GONE);
            runInBackground(() -> updateEntityBalanceIcons(cashlessEnabled));
            entityBalanceItem.setActiveTitle(cashlessEnabled);
            entityBalanceItem.setAlpha(cashlessEnabled ? 1.0F : 0.3F);
        } else if (isIndividualClient()) { //физ.лицо
            entityBalanceItem.setVisibility(GONE);
            entityBalanceItem.setClickable(false);

            // An individual client sees the balance when isCashlessAvailable allows it.
            final boolean clientIsDiscount = isCashlessAvailable(getSelectedClientInfo());
            final boolean cashlessEnabled = isPaymentTypeUsed(PaymentType.CASHLESS, null);
            individualBalanceItem.setVisibility(clientIsDiscount ? VISIBLE : GONE);
            runInBackground(() -> updateIndividualBalanceIcons(cashlessEnabled));
            individualBalanceItem.setActiveTitle(cashlessEnabled);
            individualBalanceItem.setAlpha(cashlessEnabled ? 1.0F : 0.3F);
        } else {
            // Any other client type hides both balance items.
            individualBalanceItem.setVisibility(GONE);
            entityBalanceItem.setVisibility(GONE);
        }
    }

    private void addStoredCardItem(CardForStorage card) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptionItemView cardItem = new PaymentOptionItemView(getContext());
        cardItem.setClickListener(v -> onStoredCardClick(card, paymentManager, v));
        // The remove icon is hidden while an order is edited.
        boolean showRemoveIcon = !isPaymentDisabled(false);
        if (viewState == OrderViewState.ORDER_EDIT) {
            showRemoveIcon = false;
        }
        if (showRemoveIcon) {
            cardItem.setRemoveCardClickListener(v -> onRemoveCardClick(card, v));
        }

        if (card.isSbp()) {
            // An SBP card's number goes into a title pattern and is trimmed.
            cardItem.setTitle(String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim());
        } else {
            cardItem.setTitle(card.getNumber());
        }

        String commentText = null;
        // The commission text depends on the card kind. An empty text or "0" means no comment is
        // shown.
        if (card.isSbp()) {
            commentText = paymentManager.getCashbackTextCombined();
        } else if (card.isSberPayCard()) {
            commentText = paymentManager.getCashbackCombinedText();
        } else {
            commentText = paymentManager.getCombinedText();
        }
        if (!TextUtils.isEmpty(commentText) && !commentText.equals("0")) {
            cardItem.setComment(getContext().getString(R.string.select_payment_options_card_commission, commentText));
        }

        cardItem.setRemoveCardImageVisibility(showRemoveIcon);
        cardItemViews.add(cardItem);
        optionsLayout.addView(cardItem);
    }

    private void onStoredCardClick(CardForStorage card, PaymentManager paymentManager, View v) {
        // Sber and SBP cards take their own type only while that payment way is enabled. Otherwise
        // they are chosen as plain cards.
        if(card.isSberPayCard() && paymentManager.isPaymentModeEnabled()) {
            selectPaymentType(PaymentType.SBER, card.getCardId());
        } else if(card.isSbp() && paymentManager.isSberPayAllowed()) {
            selectPaymentType(PaymentType.SBP, card.getCardId());
        } else {
            selectPaymentType(PaymentType.CARD, card.getCardId());
        }

    }

    private void stopBalanceProgress() {
        // Only a visible entity item stops its progress and has its amount refreshed.
        if (entityBalanceItem != null && entityBalanceItem.getVisibility() == VISIBLE) {
            entityBalanceItem.setProgress(false);
            updateEntityBalance();
        }

        if (individualBalanceItem != null) {
            // Set whenever an individual item exists, even a hidden one, so updateBalanceProgress
            // stops showing progress.
            userDataLoaded = true;
            if (individualBalanceItem.getVisibility() == VISIBLE) {
                individualBalanceItem.setProgress(false);
                updateIndividualBalance();
            }
        }
    }

    private void reloadCards() {
        if (cardsLoading) {
            return;
        }

        cardsLoading = true;
        // Views are recreated from the filtered list, then bound to the current selection.
        cards = getCards();

        removeCardViews();

        for (CardForStorage card : cards) {
            addStoredCardItem(card);
        }
        updateCardItems();
        cardsLoading = false;
    }

    private void onRemoveCardClick(CardForStorage card, View v) {
        pendingCard = card;

        // Sber cards get their own confirmation text.
        int msgId = pendingCard.isSberPayCard() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;

        new AlertDialogs.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(msgId)
                .setPositiveButton(R.string.app_yes, this::onCardDeleteClick)
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    private void updatePromoSubtitle() {
        if (promoItem != null) {
            AppRatingManager manager = AppRatingManager.getInstance();
            String promoValue = manager.getPromoValue();

            // The used subtitle is shown for an applied non-fixed promo with a value, and for an
            // invalid promo. Both are bold.
            if (manager.isPromoApplied() && !manager.isPromoFixed() && !TextUtils.isEmpty(promoValue)) {
                promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoItem.setSubtitleTypeFaceBold(true);
            } else if (manager.isPromoInvalid()) {
                promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoItem.setSubtitleTypeFaceBold(true);
            } else {
                promoItem.setSubtitle(R.string.menu_payment_item_subtitle);
                promoItem.setSubtitleTypeFaceBold(false);
            }
        }
    }

    private void checkCardsUpdates() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Clients without cashless mode, or denied cash, get no card views at all.
        if (!paymentManager.isClientCashless() || paymentManager.isCashDeniedForClient()) {
            return;
        }

        // An addition in progress or a deletion in progress shows the placeholder and waits for
        // the result. Otherwise the cards are listed at once.
        if (paymentManager.isLoading()) {
            showUpdatingCards();
            getAddingCardUpdates();
        } else if (paymentManager.isCardsDeleting()) {
            showUpdatingCards();
            getDeletingCardUpdates();
        } else {
            reloadCards();
        }
    }

    private void onCashClick(View v) {
        selectPaymentType(PaymentType.CASH, null);
    }

    private void updatePromoTitle() {
        if (promoItem != null) {
            AppRatingManager manager = AppRatingManager.getInstance();

            // Title priority: the entered code, then the promo title when it is invalid, then the
            // code for an applied non-fixed promo. The fixed or default case uses the generic
            // title.
            if (manager.hasPromoCodeEntered()) {
                promoItem.setTitle(manager.getPromoCode().toUpperCase());
            } else if (manager.isPromoInvalid()) {
                promoItem.setTitle(manager.getPromoTitle().toUpperCase());
            } else if (manager.isPromoApplied()) {
                if (manager.isPromoFixed()) {
                    promoItem.setTitle(R.string.link_to_payment_option_promo_title);
                } else {
                    promoItem.setTitle(manager.getPromoCode().toUpperCase());
                }
            } else {
                promoItem.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
    }

    private void addCashItem() {
        // Not offered while an order is edited.
        if (isPaymentDisabled(false)) {
            cashItem = null;
            return;
        }
        if (isCashAvailable()) {
            cashItem = new PaymentOptionItemView(getContext());

            cashItem.setTitle(R.string.statistics_cash_text);
            cashItem.setClickListener(this::onCashClick);
            optionsLayout.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
        }
    }

    private void onAddFundsClick(ClientInfo client, View v) {
        if (listener != null && client != null) {
            // When the invoice request is shown the balance screen opens. Otherwise funds are
            // added.
            if (entityBalanceItem.isInvoiceRequestShown()) {
                listener.onBalanceOpened();
            } else {
                listener.onAddFunds();
            }
        }
    }

    private void updateQrState() {
        // QR needs a cashless current client and an existing entry.
        if (!PaymentManager.getInstance().isCurrentClientCashless() || qrItem == null) {
            return;
        }

        final boolean qrEnabled = isPaymentTypeUsed(PaymentType.QR, null);
        runInBackground(() -> updateQrIcons(qrEnabled));
        qrItem.setActiveTitle(qrEnabled);
        qrItem.setAlpha(qrEnabled ? 1.0F : 0.3F);
    }

    private void addEntityBalanceItem() {
        // Created for every client. updateCashlessBalance hides it later when it does not apply.
        entityBalanceItem = new CashlessPaymentOptionsView(getContext());

        ClientInfoRepository clientRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        entityBalanceItem.setTitle(R.string.activity_balance_item_client_type_entity);

        if (clientRepository.hasAvailableClients() && clientInfo != null) {
            entityBalanceItem.setSubTitle(clientInfo.getName());
        }

        entityBalanceItem.setAddFundsClickListener(v -> onAddFundsClick(clientInfo, v));
        entityBalanceItem.setClickListener(this::onEntityBalanceClick);
        optionsLayout.addView(entityBalanceItem);

        final String comment = getCashLessComment();

        // The comment appears only when non-empty and the client may view a balance.
        if (!comment.isEmpty() && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            entityBalanceItem.setComment(comment);
        } else {
            entityBalanceItem.setComment(null);
        }

        // The family edit button is enabled only on the main screen, for family accounts with
        // employees.
        boolean canEdit = isFamilyAccountWithEmployees() && viewState == OrderViewState.MAIN_SCREEN;

        entityBalanceItem.setFamilyEditMode(canEdit, getFamilyEditClickListener());
    }

    private void onEntityBalanceClick(View v) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void selectFirstCard() {
        List<CardForStorage> storedCards = getCards();

        if (storedCards != null && !storedCards.isEmpty()) {
            CardForStorage card = storedCards.get(0);
            // Needs a current client as well as a card. Edit mode writes to the edit options,
            // other modes to the shared ones.
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

            if (card != null && clientInfo != null) {
                if (viewState == OrderViewState.ORDER_EDIT) {
                    if (orderPaymentOptions != null) {
                        orderPaymentOptions.setUseCard(card.getCardId());
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                }
                onPaymentOptionsChanged();
            }
        }
    }

    private void setUseCard(String cardId) {
        // The change is redrawn before the finish screen marks the card sum as changed.
        PaymentManager.getInstance().getPaymentOptions().setUseCard(cardId);
        onPaymentOptionsChanged();

        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();

            if (listener != null) {
                // The finish screen reports the type. The main screen reports the chosen card id
                // instead.
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        } else if (viewState == OrderViewState.MAIN_SCREEN) {
            if (listener != null) {
                listener.onCardSelected(cardId);
            }
        }
    }

    private void setUseCardForOrderEdit(String cardId) {
        // Does nothing outside edit mode.
        if (isOrderEditMode()) {
            orderPaymentOptions.setUseCard(cardId);
            onPaymentOptionsChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            // Edit mode stores a sber card apart, and reports SBER as the type.
            orderPaymentOptions.setUseSber(cardId);
            onPaymentOptionsChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.SBER);
            }
        }
    }

    private void onIndividualBalanceClick(View v) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onIndividualAddFundsClick(ClientInfo clientInfo, View view) {
        // Funds can be added only by clients allowed to refill by bank card.
        if (listener != null && clientInfo != null && clientInfo.isCanRefillBalanceByBankCard()) {
            listener.onAddFunds();
        }
    }

    private void useCash() {
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        onPaymentOptionsChanged();

        // Only the finish screen marks the cash sum changed and reports the type.
        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private void addIndividualBalanceItem() {
        individualBalanceItem = new CashlessPaymentOptionsView(getContext());

        ClientInfoRepository clientRepository = ClientInfoRepository.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientRepository.hasAvailableClients() && clientInfo != null) {
            // Clients with employees and family accounts' simple users get the family title.
            if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                individualBalanceItem.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualBalanceItem.setTitle(R.string.activity_balance_item_client_type_individual);
            }

            individualBalanceItem.setSubTitle(clientInfo.getName());
        }

        individualBalanceItem.setClickListener(this::onIndividualBalanceClick);
        individualBalanceItem.setAddFundsClickListener(view -> onIndividualAddFundsClick(clientInfo, view));
        optionsLayout.addView(individualBalanceItem);

        final String comment = getCashLessComment();

        if (!comment.isEmpty() && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            individualBalanceItem.setComment(comment);
        } else {
            individualBalanceItem.setComment(null);
        }

        // Both amounts are refreshed here. The entity item already exists, since rebuildViews adds
        // it first.
        updateIndividualBalance();
        updateEntityBalance();

        boolean canEdit = isFamilyAccountWithEmployees() && viewState == OrderViewState.MAIN_SCREEN;

        individualBalanceItem.setFamilyEditMode(
                canEdit, getFamilyEditClickListener());
    }

    /**
     * Добавление позиции "Google Pay"
     */
    private void addGooglePayItem() {
        if (isPaymentDisabled(true)) {
            googlePayItem = null;
            return;
        }

        // Even when not disabled, no Google Pay entry is built in edit mode.
        if (isOrderEditMode()) {
            return;
        }

        if (isGooglePayAvailable()) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            googlePayItem = new PaymentOptionItemView(getContext());

            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);
            googlePayItem.setClickListener(this::onGooglePayClick);
            optionsLayout.addView(googlePayItem);

            // Only the title follows the selection here. The icons and alpha are set by
            // updateGooglePay.
            boolean gpayEnabled = paymentManager.getPaymentOptions().useGooglePay();
            googlePayItem.setActiveTitle(gpayEnabled);

            String commentText = paymentManager.getCashbackTextFormatted();
            // An empty or "0" commission text is not shown.
            if (!TextUtils.isEmpty(commentText) && !commentText.equals("0")) {
                googlePayItem.setComment(getContext().getString(R.string.select_payment_options_card_commission, commentText));
            }
        }
    }

    private void useCashForOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.setUseCash();
            // Edit mode always marks the cash sum changed and reports the type, on any screen.
            orderPaymentOptions.setCashSumChanged();
            onPaymentOptionsChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private void addPromoItem() {
        if (isOrderEditMode()) {
            return;
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        // Promo codes appear only on the main screen, for a selected client who is not a family
        // account's simple user.
        if (!AppRatingManager.getInstance().isPromoEnabled()
            || viewState != OrderViewState.MAIN_SCREEN
            || clientInfo == null
            || clientInfo.isFamilyAccountForSimpleUser()) {
            return;
        }

        promoItem = new MenuItemView(getContext());

        updatePromoTitle();
        updatePromoSubtitle();

        promoItem.setVisibility(VISIBLE);
        runInBackground(this::updatePromoIcon);
        promoItem.setIconPadding(R.dimen.smallest_margin);
        runInBackground(this::updatePromoLinkIcon);
        promoItem.setClickListener(this::onCodesClicked);
        optionsLayout.addView(promoItem);

        // The bottom margin is added only when no auction cost follows; the bonus entry then
        // handles the spacing.
        if (!PaymentManager.getInstance().isAuctionCostAvailable()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) promoItem.getLayoutParams();

            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                promoItem.setLayoutParams(params);
                requestLayout();
            }
        }
    }

    private void onGooglePayClick(View view) {
        selectPaymentType(PaymentType.GP, null);
    }

    private void useCashless() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        paymentOptions.setUseCashless();
        onPaymentOptionsChanged();

        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            // Only the finish screen marks the cashless sum changed and reports the type.
            paymentOptions.setCashlessSumChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void addQrItem() {
        // QR is offered only to a cashless current client.
        if (!PaymentManager.getInstance().isCurrentClientCashless()) {
            qrItem = null;
            return;
        }

        qrItem = new PaymentOptionItemView(getContext());

        qrItem.setTitle(R.string.select_payment_options_qr);
        qrItem.setClickListener(this::onQrClicked);
        optionsLayout.addView(qrItem);
        qrItem.setRemoveCardImageVisibility(false);
    }

    private void setPromoIcon(Drawable drawable) {
        promoItem.setIcon(drawable);
    }

    private void useCashlessForOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.setUseCashless();
            // Edit mode always marks the cashless sum changed before redrawing.
            orderPaymentOptions.setCashlessSumChanged();
            onPaymentOptionsChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void updateOverScrollMode() {
        // API levels above 30 always show the overscroll effect. Older levels never do.
        if (Build.VERSION.SDK_INT > 30) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void updatePromoIcon() {
        final Drawable options = getReferral();

        if (options != null && getContext() instanceof AppCompatActivity && promoItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setPromoIcon(options));
        }
    }

    /**
     * Called from the confirmation dialog. It deletes pendingCard, shows the placeholder and waits
     * for the result.
     */
    public void onCardDeleteClick() {
        PaymentManager.getInstance().deleteCard(pendingCard);
        showUpdatingCards();
        getDeletingCardUpdates();
    }

    public void onResume() {
        // On resume the bonus value is refreshed, balance progress stops, and a stale promo code
        // is checked.
        updateBonusItem();
        stopBalanceProgress();
        checkRefCode();
    }

    private void useGooglePay() {
        // Google Pay needs a phone, like card binding.
        if (!AuthManager.getInstance().hasPhone()) {
            showMessage(R.string.auth_required);
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.setUseGooglePay();

        Analytics.getInstance()
                .logEventWithParams("on_gpay_select", new Bundle());

        // Logging and tracking happen before the redraw.
        Analytics.getInstance().initCrashTracking();

        onPaymentOptionsChanged();

        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.GP);
            }
        }
    }

    private void setPromoLinkIcon(Drawable imageArrow) {
        promoItem.setLinkIcon(imageArrow);
    }

    private void useQr() {
        PaymentManager.getInstance().getPaymentOptions().setUseQR();

        onPaymentOptionsChanged();

        if (viewState == OrderViewState.FINISH_ORDER_SCREEN) {
            // QR on the finish screen marks the cash sum changed, not a card sum.
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    private void updatePromoLinkIcon() {
        final Drawable imageArrow = getAttrsMore();

        if (imageArrow != null && getContext() instanceof AppCompatActivity && promoItem != null) {
            ((AppCompatActivity) getContext()).runOnUiThread(() -> setPromoLinkIcon(imageArrow));
        }
    }

    public void onCardAdded() {
        // Polling starts first, so the subject read by getAddingCardUpdates reports the new card.
        PaymentManager.getInstance().startPaymentPolling();
        showUpdatingCards();
        getAddingCardUpdates();
        // Scrolls after a delay so the placeholder is in view.
        scrollToBottomDelayed();
    }

    private void useQrForOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.setUseQR();
            onPaymentOptionsChanged();

            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    @Override
    public void resetItems() {
        super.resetItems();
        // Both balance items also reset their family icon.
        if (entityBalanceItem != null) {
            entityBalanceItem.resetFamilyIcon();
        }
        if (individualBalanceItem != null) {
            individualBalanceItem.resetFamilyIcon();
        }
    }

    public boolean isPaymentTypeChanged() {
        final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        final String actualPaymentType = paymentOptions.getCurrentPaymentType();

        // A null current type counts as unchanged.
        if (actualPaymentType != null) {
            return !actualPaymentType.equals(currentPaymentType);
        }

        return false;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        // Returns the edit options, which may be null.
        return orderPaymentOptions;
    }

    @Override
    protected ClientInfo getSelectedClientInfo() {
        // On the finish and edit screens, the client of the active order is looked up by id. Ids
        // of 0 or below are skipped.
        if (viewState == OrderViewState.FINISH_ORDER_SCREEN || viewState == OrderViewState.ORDER_EDIT) {
            CreatedOrder order = OrderFacade.getInstance().getActiveOrder();

            if (order != null) {
                int clientId = order.getClientId();

                if (clientId > 0) {
                    List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

                    if (!CollectionUtils.isEmpty(clients)) {
                        // The loop runs over a copy of the repository's list.
                        clients = new ArrayList<>(clients);
                        if (!CollectionUtils.isEmpty(clients)) {
                            for (ClientInfo clientInfo : clients) {
                                if (clientInfo != null && clientInfo.getId() == clientId) {
                                    return clientInfo;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Otherwise, or when no match is found, the current client is used.
        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    protected boolean isCardsHidden() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Without a client no cards are shown.
        if (clientInfo == null) {
            return true;
        }

        // Cards are hidden for a client with no cashless account who is either not cashless or
        // denied cash.
        if (!clientInfo.isUseCashlessAccount() && (!paymentManager.isClientCashless() || paymentManager.isCashDeniedForClient())) {
            return true;
        }

        return false;
    }

    @Override
    public void rebuildViews() {
        updateTitleVisibility();
        // Every entry is recreated, so references from earlier rebuilds no longer belong to the
        // layout.
        optionsLayout.removeAllViews();
        addPromoItem();
        addBonusItem();
        // The entity item is added before the individual one, because addIndividualBalanceItem
        // also updates the entity amount.
        addEntityBalanceItem();
        addIndividualBalanceItem();
        addFamilyItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        checkCardsUpdates();
        addAddCardItem();
        addSberItem();
        addSbpItem();
        // Selection state is applied only after all entries exist. Balance progress follows, after
        // updateCashlessBalance has set visibility.
        updateAllPaymentItems();
        updateBalanceProgress();
        refreshParentScroll();
        onViewsRebuilt(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset so the balances show progress until the data arrives.
        userDataLoaded = false;
        subscribeToScroll();
        subscribeToUserUpdates();
        loadAvailableCards();
        loadBalance();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subscriptions end first so no result arrives after detach. The dialog closes, the card
        // count is logged and the remaining listeners are removed.
        compositeDisposable.clear();
        disposeCardsUpdates();
        hideProgress();
        Analytics.getInstance().setHasBankCard(getCards().size());
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        disposeAddingUpdates();
        setActive(false);
        super.onDetachedFromWindow();
    }

    public void setActive(boolean active) {
        // Turns the scroll callbacks to the listener on or off.
        this.active = active;
    }

    public void setListener(PaymentOptionsListener paymentOptionsListener) {
        listener = paymentOptionsListener;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptionsForEdit) {
        // Edit mode also needs viewState ORDER_EDIT. rebuildViews is not called here.
        orderPaymentOptions = paymentOptionsForEdit;
    }

    public void setUserDataLoadComplete(boolean loadComplete) {
        userDataLoaded = loadComplete;
    }

    /** The balances show progress again until the client's data is loaded anew. */
    public void resetUserDataLoad() {
        userDataLoaded = false;
        updateBalanceProgress();
    }

    public void setViewState(OrderViewState state) {
        // Takes effect on the next rebuildViews.
        viewState = state;
    }

    public void updateBalanceViews() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (bonusItem != null) {
            // The bonus value shows loading only when no bonus is used and its sum is 0.
            if (paymentOptions != null && !paymentOptions.useBonus() && paymentOptions.getBonusSum() == 0) {
                bonusItem.setValue(null);
                bonusItem.setValueLoading(true);
            }
        }

        ClientInfo clientInfo = getSelectedClientInfo();

        // The entity amount is cleared, and progress is shown while the item is visible.
        if (entityBalanceItem != null && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
            entityBalanceItem.setAmount(null);

            if (entityBalanceItem.getVisibility() == VISIBLE) {
                entityBalanceItem.setProgress(true);
            }
        }

        if (individualBalanceItem != null && clientInfo != null) {
            if (clientInfo.isTaxophoneCanViewBalance() && individualBalanceItem.getVisibility() == VISIBLE) {
                individualBalanceItem.setProgress(true);
            }
        }
    }

    public boolean isEntityClient() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            // Decided by the selected client, which on edit and finish screens is the order's
            // client.
            return clientInfo.isEntityClientType();
        }

        return false;
    }

    public boolean isIndividualClient() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo != null) {
            return clientInfo.isIndividualClientType();
        }

        return false;
    }

    /**
     * Types a tap can select. GP stands for Google Pay.
     */
    public enum PaymentType {CASH, CASHLESS, CARD, QR, GP /*googlePay*/, SBER, SBP}

    /**
     * Receives selections, navigation requests, loading state and scroll state from the list.
     */
    public interface PaymentOptionsListener {

        void onCardSelected(String paymentCardId);

        void onCodesOpened();

        void onPaymentTypeSelected(PaymentType paymentType);

        void openAuthorization(String authUrl);

        void onAddFunds();

        void onBonusOpened();

        void onFinishOrderChanged();

        void onPaymentChanged();

        void setLoading(boolean loading);

        void onBalanceOpened();

        void onFamilyEdit();

        void onScrollChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
