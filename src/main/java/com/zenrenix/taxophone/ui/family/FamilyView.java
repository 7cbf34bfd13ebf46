package com.zenrenix.taxophone.ui.family;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.payments.PaymentManager;

import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import logging.ErrorLogger;

/** View экрана семьи. */
public interface FamilyView extends BaseView {
    /** Обработчики событий экрана. */
    interface FamilyListener {
        /** Вызывается при вводе телефона. */
        void onPhoneEntered(String phone);

        /** Вызывается при выборе оплаты. */
        void onCardSelected(CommonCard card);

        void onCancel();
    }

    /**
     * Only one listener slot is declared, and a later call replaces the earlier listener for all
     * three events.
     */
    void setListener(FamilyListener listener);
    Analytics getPresenter();

    PaymentManager getPaymentState();
    ErrorLogger getFamilyState();

    void showProgress();
    void hideProgress();

    boolean isAvailable();

    void refreshFamily();

    /** The screen tracker the activity reports itself to on resume. */
    Analytics getRouter();

    void attachView(FamilyMemberView view);

    /** Loads the family account (members, payments, pushes) into the attached view. */
    void loadFamily();

    /** Drops the attached view and every running load. */
    void detachView();
}
