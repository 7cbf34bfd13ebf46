package com.zenrenix.taxophone.ui.solrevio;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.backpress.BaseView;
import app.payments.PaymentManager;
import logging.ErrorLogger;
import app.analytics.Analytics;
import app.solrevio.FundsFillingView2;

public interface FundsFillingView extends BaseView {

    /**
     * Card selection passes a whole CommonCard, not an id.
     */
    interface Callbacks {
        void onBack();
        void onCardSelected(CommonCard cardId);
        void onCardAdded();
        void onFinish();
        void showFailure(Throwable throwable, BaseActivity.Callback callback);
        void onMessage(String message);
        /**
         * The stage arrives as a plain int here, while setOrderStage takes the OrderStage enum.
         */
        void onStageChanged(int stage);
        /** The typed sum is within the limits: a refusal shown for an earlier one goes. */
        void onSumAccepted();
    }

    Analytics getPresenter();

    PaymentManager getTopBar();

    ErrorLogger getPaymentInfo();

    void setCallbacks(Callbacks callbacks);

    /**
     * There are three stages: the order is not created yet, it is created, or it is being edited.
     */
    enum OrderStage {
        UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT
    }

    void setOrderStage(OrderStage orderStage);

    /**
     * The amount is passed as a String, not as a number.
     */
    void setAmount(String amount);

    void showProgress();

    void showCardForm();

    void hideCardForm();

    void reloadCards();

    void hideKeyboard();

    void showGpayCard(PaymentOptions.GpayCardInfo data);

    /** The screen tracker the activity reports itself to on resume. */
    Analytics getRouter();

    void attachView(FundsFillingView2 view);

    /** Loads the client's balance and payment options into the attached view. */
    void load();

    /** Drops the attached view and every running load. */
    void destroy();
}
