/*
 * Base for screens that accept Google Pay. On create it asks the payments client whether paying is
 * possible and records the answer in PaymentManager; subclasses hear about a successful answer
 * through onGooglePayReady. requestPayment works out the amount to charge, builds a payment
 * request and hands it to AutoResolveHelper under request code 42. The request builder and the
 * client both come from PaymentManager, and if either is missing the call stops quietly. The
 * disposables set is shared with subclasses and is disposed in onDestroy.
 */
package com.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.PaymentUtils;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;

import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;

import logging.ErrorLogger;

import gpay.GpayRequestFactory;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

public abstract class GooglePayBaseActivity extends OrdersCounterActivity {

    /**
     * Subclasses add their subscriptions here. Once it is disposed, RxJava disposes anything added
     * later straight away.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    private OnCompleteListener<Boolean> createReadyListener() {
        return this::onReadyResult;
    }

    /**
     * A failed task is ignored: the enabled flag keeps its old value and onGooglePayReady is not
     * called. getResult can throw ApiException, and a null Boolean throws NullPointerException
     * when unboxed. Both cases set the flag to false and log the error.
     */
    private void onReadyResult(Task<Boolean> task) {
        if (task.isSuccessful()) {
            try {
                boolean result = task.getResult(ApiException.class);
                PaymentManager.getInstance().setEnabled(result);
                onGooglePayReady();
            } catch (ApiException | NullPointerException error) {
                PaymentManager.getInstance().setEnabled(false);
                ErrorLogger.getInstance().logException(error);
            }
        }
    }

    /**
     * Stops without asking if there is no factory, PaymentManager is not ready, there is no
     * request JSON, or there is no client. Only when all of these pass is the JSON text parsed
     * into an IsReadyToPayRequest.
     */
    protected void checkGooglePayReady() {
        GpayRequestFactory apiFactory = PaymentManager.getInstance().getApiClient();
        PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();

        if (apiFactory == null || !PaymentManager.getInstance().isReady()) return;

        JsonElement requestJson = apiFactory.readyRequestJson();
        if (requestJson == null || client == null) return;

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(requestJson.toString());

        client.isReadyToPay(request)
                .addOnCompleteListener(createReadyListener());
    }

    protected PaymentOptions.GpayCardInfo parseCardInfo(PaymentData result) {
        return PaymentUtils.toCardInfo(result);
    }

    protected String parsePaymentToken(PaymentData result) {
        return PaymentUtils.toPaymentToken(result);
    }

    protected abstract void onGooglePayReady();

    /** The payment screens' names for parseCardInfo, parsePaymentToken and requestPayment. */
    protected PaymentOptions.GpayCardInfo extractCardInfo(PaymentData result) {
        return parseCardInfo(result);
    }

    protected String extractPaymentToken(PaymentData result) {
        return parsePaymentToken(result);
    }

    protected void requestGooglePayment() {
        requestPayment();
    }

    /** Shows the error's message, then tells the caller the screen is done with it. */
    protected void showError(Throwable error, com.zenrenix.taxophone.view.activities.base.BaseActivity.Callback callback) {
        String message = error != null ? error.getMessage() : null;
        // A null error and an empty message are treated the same way. The callback is optional and
        // runs only after the message is shown.
        if (message == null || message.isEmpty()) {
            // Errors without a text of their own get the general one.
            message = getString(com.zenrenix.taxophone.R.string.dialog_about_unable_to_cancel_order_title);
        }
        showErrorMessage(message);
        if (callback != null) {
            callback.onDone();
        }
    }

    protected void requestPayment(){
        GpayRequestFactory apiFactory = PaymentManager.getInstance().getApiClient();
        PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (apiFactory == null || client == null){
            return;
        }

        // Active order: its sum (less bonuses if used); otherwise the preliminary cost of the chosen crew type.
        double totalCost = 0;
        if (OrderFacade.getInstance().getActiveOrder() != null){
            // For example, a total of 500 with a bonus of 120 gives 380 when useBonus is true, and
            // stays 500 when it is false.
            totalCost = paymentOptions.useBonus() ? paymentOptions.getTotalSum() - paymentOptions.getBonusSum() : paymentOptions.getTotalSum();
        } else {
            CrewType crewType = CrewTypeRepository.getInstance().getCurrentCrewType();
            // Without a crew type or preliminary info, totalCost stays 0 and a request is still
            // built for that amount.
            if (crewType != null){
                OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    totalCost = preliminaryInfo.getCostForCrewGroup(crewType).getCost();
                }
            }
        }

        JsonElement paymentDataRequestJson = apiFactory.paymentRequestJson(totalCost);
        // A null request JSON ends the call without showing anything to the user.
        if (paymentDataRequestJson == null) {
            return;
        }
        PaymentDataRequest request =
                PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        if (request != null) {
            // The outcome comes back through onActivityResult with request code 42. This class has
            // no handler for it, so subclasses must match that code.
            AutoResolveHelper.resolveTask(
                    client.loadPaymentData(request), this, 42);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The readiness query is made at most once per creation, and only while PaymentManager
        // reports ready.
        if (PaymentManager.getInstance().isReady()){
            checkGooglePayReady();
        }
    }

    @Override
    protected void onDestroy() {
        // Skips the call if the composite has already been disposed.
        if (!disposables.isDisposed()){
            disposables.dispose();
        }
        super.onDestroy();
    }
}
