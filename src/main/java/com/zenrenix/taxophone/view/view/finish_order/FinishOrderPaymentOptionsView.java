/*
 * A finish-order panel that shows order statistics, a list of payment options and a bonus view,
 * and switches between a payment mode and a bonus mode kept in displayMode. Events from the list
 * and the bonus view arrive through the two listener interfaces it implements, and it passes them
 * on to the one FinishOrderPaymentListener set by the host. applyPaymentSum splits the amount due
 * into cash, cashless and card parts from PaymentManager state and reports them together with the
 * bonus sum. The footer button acts by mode: it either leaves bonus mode and confirms the bonus
 * payment, or confirms the payment and logs analytics.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;
import com.zenrenix.taxophone.view.view.main_menu.MenuBonusView;

import app.analytics.Analytics;
import app.payments.PaymentManager;

import app.favorite.model.OrderViewState;

public class FinishOrderPaymentOptionsView extends OverScrollBaseView implements PaymentOptionsListView.PaymentOptionsListener, MenuBonusView.BonusListener {

    @Keep
    private enum DisplayMode {
        PAYMENT_OPTION, BONUS_OPTIONS
    }

    private OrderStatisticsView orderStatisticsView;
    private TextView qrPayMessageView;
    /**
     * May stay null; every call through it is guarded, so the panel works without a host.
     */
    private FinishOrderPaymentListener listener;
    private PaymentOptionsListView paymentOptionsListView;
    private DisplayMode displayMode = DisplayMode.PAYMENT_OPTION;
    private MenuBonusView bonusView;
    private FooterButtonView footerButtonView;
    private View whiteFlapView;
    private ProgressBar loadProgressBar;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true the returned root is this view itself, so the later plain
        // findViewById calls find views in the same tree.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_payment_options_view, this, true);

        orderStatisticsView = rootView.findViewById(R.id.finish_order_statistics);
        footerButtonView = rootView.findViewById(R.id.pay_button);
        qrPayMessageView = rootView.findViewById(R.id.qr_pay_message);
        qrPayMessageView.setText(R.string.qr_pay_message);
        paymentOptionsListView = rootView.findViewById(R.id.finish_order_payment_options);
        paymentOptionsListView.setListener(this);
        // Tells the shared list and bonus view that they run on the finish-order screen.
        paymentOptionsListView.setViewState(OrderViewState.FINISH_ORDER_SCREEN);
        bonusView = rootView.findViewById(R.id.finish_order_bonus_view);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.CREATED_ORDER);
        bonusView.setListener(this);
        whiteFlapView = findViewById(R.id.white_flap);
        loadProgressBar = findViewById(R.id.load_progress);
    }

    private void onPayButtonClick(View ignoredView) {
        // In bonus mode the panel first returns to payment options, which recomputes the sum and
        // sends onPaymentOptionsShown, and only then reports the bonus confirmation. In payment
        // mode the analytics calls run even when no listener is set.
        if (isBonusMode()) {
            resetToPaymentOptions();
            if (listener != null) listener.onBonusPayConfirmed();
        } else {
            if (listener != null) listener.onPaymentConfirmed();
            Analytics.getInstance().logPause();
            logPaymentConfirmClick();
        }
    }

    private void logPaymentConfirmClick() {
        Analytics.getInstance().logEventWithParams("on_payment_confirmation_click", new Bundle());
    }

    /**
     * The amount due is the total less the corrected bonus sum; for example, a total of 500 and a
     * bonus of 120 pass 380 with the current payment type.
     */
    private void updatePaymentSum() {
        double paymentTotal = PaymentManager.getInstance().getTotalSum();
        double bonusSum = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        applyPaymentSum(PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType(), paymentTotal - bonusSum);
    }

    @Override
    public void onAddFunds() {
        if (listener != null) listener.onPaymentScreenClosed();
    }

    @Override
    public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
        // The QR hint is hidden only when a listener is set, in the same step that forwards the
        // choice.
        if (listener != null) {
            if (qrPayMessageView != null) qrPayMessageView.setVisibility(GONE);
            listener.onPaymentOptionSelected(paymentType);
        }
    }

    @Override
    public void onFinishOrderChanged() {
        // Only marks the payment type as changed in the shared payment options; nothing is redrawn
        // here.
        PaymentManager.getInstance().getPaymentOptions().setPaymentTypeChanged();
    }

    /**
     * No action is taken on this panel for this list event, nor for the other empty callbacks
     * below.
     */
    @Override
    public void onPaymentChanged() {
    }

    @Override
    public void onCardSelected(String pan) {
    }

    @Override
    public void onScrollChanged(boolean isTopEnd, boolean isBottomEnd) {
    }

    @Override
    public void openAuthorization(String code) {
        if (listener != null) listener.openAuthorizationPath(code);
    }

    @Override
    public void onFamilyEdit() {
    }

    @Override
    public void updateView() {
        if (orderStatisticsView != null) {
            // The statistics view is switched to its payment display on every refresh, in either
            // mode.
            orderStatisticsView.setCurrentDisplayType("payment");
        }

        // In bonus mode the list is not refreshed and the footer keeps the bonus label set by
        // onBonusOpened.
        if (displayMode == DisplayMode.PAYMENT_OPTION) {
            if (paymentOptionsListView != null) paymentOptionsListView.updateView();
            if (footerButtonView != null) footerButtonView.setText(R.string.finish_order_pay_button_text);
        }

        // The click handler is attached here and not in initViews, so the pay button does nothing
        // until updateView has run once.
        if (footerButtonView != null) footerButtonView.setClickListener(this::onPayButtonClick);
    }

    // Splits the amount due between cash, cashless and card according to the payment type
    public void applyPaymentSum(String type, double currentFinishSum) {
        // The bonus sum is read again here and reported unchanged, apart from the amount split
        // below.
        double bonusSum = PaymentManager.getInstance().getPaymentOptions().getCorrectedBonusSum();
        PaymentManager paymentManager = PaymentManager.getInstance();
        double cardSum = 0;
        double cashlessSum = 0;
        double cashSum = 0;

        // A string switch, so a null type throws a NullPointerException; an unknown type leaves
        // all three parts at zero and still reports them.
        switch (type) {
            case "qr":
            case "cash":
                cashSum = currentFinishSum;
                break;

            case "card":
            case "gPay":
                // Card and Google Pay go to the card part only when no bank card is in use and the
                // auction flag is off; otherwise the whole amount is counted as cash. The card-sum
                // change is marked in both cases.
                if (!paymentManager.isBankCardUsed() && !paymentManager.isAuctionFlag()) {
                    cardSum = currentFinishSum;
                } else {
                    cashSum = currentFinishSum;
                }
                paymentManager.getPaymentOptions().setCardSumChanged();
                break;

            case "cashless":
                paymentManager.getPaymentOptions().setCashlessSumChanged();
                cashlessSum = currentFinishSum;
                break;

            case "cashless_n_cash":
                // The cashless part is capped at the auction rate and any excess goes to cash: 380
                // against a rate of 300 gives 300 cashless and 80 cash, while 250 gives 250
                // cashless and no cash.
                if (currentFinishSum <= paymentManager.getAuctionRate()) {
                    cashlessSum = currentFinishSum;
                } else {
                    cashlessSum = paymentManager.getAuctionRate();
                    cashSum = currentFinishSum - cashlessSum;
                }
                paymentManager.getPaymentOptions().setCashlessSumChanged();
                break;

            default:
                break;
        }

        // Sums are reported in the order bonus, cash, cashless, card.
        if (listener != null) listener.onPaymentSumsChanged(bonusSum, cashSum, cashlessSum, cardSum);
    }

    public void refreshOrderStatistics() {
        if (orderStatisticsView != null) orderStatisticsView.updateView();
    }

    public void setListener(FinishOrderPaymentListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the same two steps as onUserDataLoadComplete: it marks the list's user data as loaded
     * and then asks the list to reload.
     */
    public void refreshPaymentOptionsData() {
        if (paymentOptionsListView != null) {
            paymentOptionsListView.setUserDataLoadComplete(true);
            paymentOptionsListView.onResume();
        }
    }

    public void onUserDataLoadComplete() {
        if (paymentOptionsListView != null) {
            paymentOptionsListView.setUserDataLoadComplete(true);
            paymentOptionsListView.onResume();
        }
    }

    /**
     * Calls the list's card-added handler, which reloads the options.
     */
    public void clearPaymentOptions() {
        if (paymentOptionsListView != null) paymentOptionsListView.onCardAdded();
    }

    /**
     * Host callbacks. Each one is sent only while a listener is set.
     */
    public interface FinishOrderPaymentListener {

        void onPaymentOptionSelected(PaymentOptionsListView.PaymentType selectedPaymentType);

        void onPaymentSumsChanged(double bonusSum, double cashSum, double cashlessSum, double cardSum);

        void onPaymentConfirmed();

        void onPaymentScreenClosed();

        void openAuthorizationPath(String code);

        void onPaymentOptionsShown();

        void onBonusOptionsShown();

        void onBonusOptionsReady();

        void onBackPressed2();

        void onBonusPayConfirmed();

    }

    /**
     * Undoes the load mark, so the list waits for user data again.
     */
    public void resetUserDataLoad() {
        if (paymentOptionsListView != null) {
            paymentOptionsListView.setUserDataLoadComplete(false);
            paymentOptionsListView.resetUserDataLoad();
        }
    }

    public void setQrMessageVisible(boolean status) {
        if (qrPayMessageView != null) qrPayMessageView.setVisibility(status ? VISIBLE : GONE);
    }

    @Override
    public void onBonusOpened() {
        // Switches to bonus mode and hides the list and the statistics. The host hears
        // onBonusOptionsShown before onBonusOptionsReady, and the footer takes the bonus label.
        displayMode = DisplayMode.BONUS_OPTIONS;
        if (bonusView != null) {
            bonusView.setVisibility(VISIBLE);
            bonusView.updateView();
        }
        if (paymentOptionsListView != null) paymentOptionsListView.setVisibility(GONE);
        if (orderStatisticsView != null) orderStatisticsView.setVisibility(GONE);
        if (listener != null) {
            listener.onBonusOptionsShown();
            listener.onBonusOptionsReady();
        }
        if (footerButtonView != null) footerButtonView.setText(R.string.fragment_referral_code_checked_button);
        refreshLayoutState();
    }

    public void setPayButtonState(boolean isEnabled) {
        if (footerButtonView != null) footerButtonView.setEnabled(isEnabled);
    }

    @Override
    public void onBalanceOpened() {
        // Opening the balance from the bonus view is forwarded to the host as onBackPressed2.
        if (listener != null) listener.onBackPressed2();
    }

    @Override
    public void onBonusClosed() {

    }

    @Override
    public void setLoading(boolean isLoading) {
        // The progress bar and the white flap are shown and hidden together.
        if (loadProgressBar != null) loadProgressBar.setVisibility(isLoading ? VISIBLE : GONE);
        if (whiteFlapView != null) whiteFlapView.setVisibility(isLoading ? VISIBLE : GONE);
    }

    public void resetToPaymentOptions() {
        // Restores the payment layout, then resets and reloads the bonus data while the bonus view
        // is hidden.
        if (orderStatisticsView != null) orderStatisticsView.setVisibility(VISIBLE);
        if (paymentOptionsListView != null) paymentOptionsListView.setVisibility(VISIBLE);
        if (bonusView != null) bonusView.setVisibility(GONE);
        if (bonusView != null) bonusView.resetBonusState();
        if (bonusView != null) bonusView.reloadBonusData();
        // The bonus view was just hidden or is null, so this call always clears the loading state
        // here.
        hideBonusFlap(bonusView);
        displayMode = DisplayMode.PAYMENT_OPTION;
        if (footerButtonView != null) footerButtonView.setText(R.string.finish_order_pay_button_text);
        if (listener != null) listener.onPaymentOptionsShown();
        // The sum is recomputed last, after the mode is back to payment, for the current payment
        // type.
        updatePaymentSum();
    }

    /** The panel changed its content: it is measured and laid out again. */
    private void refreshLayoutState() {
        requestLayout();
        invalidate();
    }

    /** Once the bonus view is hidden, the loading flap that covered it goes too. */
    private void hideBonusFlap(MenuBonusView view) {
        // Loading is cleared only when there is no bonus view or it is not visible; while it is
        // shown, the flap stays.
        if (view == null || view.getVisibility() != VISIBLE) {
            setLoading(false);
        }
    }

    /** The QR choice shows its hint under the list; any other choice hides it. */
    public void setQrSelected(boolean selected) {
        setQrMessageVisible(selected);
    }

    /** The bonus view is the one sub-screen of this panel. */
    public boolean isSubScreenOpen() {
        return isBonusMode();
    }

    public void closeSubScreen() {
        resetToPaymentOptions();
    }

    /** A card was added elsewhere: the list loads the cards again. */
    public void reloadCards() {
        clearPaymentOptions();
    }

    /**
     * This method and updatePaymentOptions only delegate, to setLoading(true) and updateView.
     */
    public void showLoading() {
        setLoading(true);
    }

    public void updatePaymentOptions() {
        updateView();
    }

    /** The clients are known: the list shows their balances. */
    public void onClientsLoaded() {
        setLoading(false);
        onUserDataLoadComplete();
    }

    /** The clients could not be loaded: the list is shown with what it has. */
    public void onClientsLoadFailed() {
        setLoading(false);
        updateView();
    }

    /**
     * Used by the pay button and by isSubScreenOpen.
     */
    public boolean isBonusMode() {
        return displayMode == DisplayMode.BONUS_OPTIONS;
    }

    @Override
    public void onCodesOpened() {

    }

}
