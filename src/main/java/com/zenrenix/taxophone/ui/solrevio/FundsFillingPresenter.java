package com.zenrenix.taxophone.ui.solrevio;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.view.order_finish.AwardView.PaymentItem;

import java.util.ArrayList;
import java.util.List;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.solrevio.FundsFillingView2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;

/**
 * Tops up the client's account: loads the client and the stored cards into the form, checks the
 * typed sum against the refill limits and pays it with the chosen card or with Google Pay.
 */
public class FundsFillingPresenter implements FundsFillingView {

    public Analytics analytics;
    public ClientInfoRepository clientsRepository;
    public ErrorLogger errorLogger;
    public OrderFacade orderFacade;
    public PaymentManager paymentManager;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private FundsFillingView2 view;
    private Callbacks callbacks;
    private OrderStage orderStage = OrderStage.UNCREATED_ORDER;

    public FundsFillingPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectFundsFillingBinder(this);
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public PaymentManager getTopBar() {
        return paymentManager;
    }

    @Override
    public ErrorLogger getPaymentInfo() {
        return errorLogger;
    }

    @Override
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void setOrderStage(OrderStage orderStage) {
        this.orderStage = orderStage;
    }

    /** Puts a sum into the amount field; anything that is not a number leaves the field as it is. */
    @Override
    public void setAmount(String amount) {
        if (view != null && parseSum(amount) > 0) {
            view.setAmount(amount);
        }
    }

    /** Google Pay is ready: the pay button may be used. */
    @Override
    public void showProgress() {
        view.setActionButtonEnabled(true);
    }

    @Override
    public void showCardForm() {
        view.setFieldsVisible(true);
        view.setEditTextEnabled(true);
    }

    @Override
    public void hideCardForm() {
        view.setProgressVisible(false);
        view.setLoadingState(false);
        view.setListElementClickable(true);
    }

    @Override
    public void showError() {
        view.showError();
    }

    @Override
    public void hideKeyboard() {
        EditText edit = view.getCurrentValueEditText();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (edit != null && imm != null) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    /** Pays the typed sum with the card Google Pay returned. */
    @Override
    public void showGpayCard(PaymentOptions.GpayCardInfo data) {
        double sum = currentSum();
        if (!checkSum(sum)) {
            return;
        }
        pay(paymentManager.createGooglePayAccountRefill(data, accountId(), sum));
    }

    @Override
    public Analytics getRouter() {
        return analytics;
    }

    @Override
    public void attachView(FundsFillingView2 view) {
        this.view = view;
    }

    @Override
    public void load() {
        view.showLoading();
        ClientInfo client = clientsRepository.getCurrentClient();
        if (client != null) {
            view.setClientInfo(client);
            view.setBalanceVisible(client.isTaxophoneCanViewBalance());
        }
        view.setActionButtonText(paymentManager.getRefillText());
        disposables.add(paymentManager.loadCardsSingle(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> showForm(client, cards), e -> {
                    view.hideProgress();
                    errorLogger.onError(e);
                    if (callbacks != null) {
                        callbacks.showFailure(e, null);
                    }
                }));
    }

    @Override
    public void destroy() {
        disposables.clear();
        if (view != null) {
            view.onUnbind();
        }
        view = null;
    }

    private void showForm(ClientInfo client, List<CardForStorage> cards) {
        view.hideProgress();
        List<CardForStorage> options = cards == null ? new ArrayList<>() : cards;
        boolean canAddFunds = paymentManager.canRefillAccount(client);
        if (!canAddFunds && options.isEmpty()) {
            view.showEmptyState();
            return;
        }
        String prefill = paymentManager.getMinRefillSum() > 0 ? formatSum(paymentManager.getMinRefillSum()) : "";
        view.showFundsForm(item -> {
            refill(item);
            return Unit.INSTANCE;
        }, canAddFunds, orderStage != OrderStage.ORDER_EDIT && paymentManager.isGooglePayAvailable(), null,
                true, false, false, false,
                options, null, () -> {
                    if (callbacks != null) {
                        callbacks.onMessage(null);
                    }
                    return Unit.INSTANCE;
                }, false);
        view.getCurrentValueEditText().setText(prefill);
        view.setSubmitEnabled(canAddFunds);
    }

    /** A chosen card pays at once; without one the card is added (or Google Pay asked). */
    private void refill(PaymentItem item) {
        hideKeyboard();
        double sum = currentSum();
        if (!checkSum(sum)) {
            return;
        }
        if (item == null || !item.isSavedCard()) {
            if (callbacks != null) {
                callbacks.onCardAdded();
            }
            return;
        }
        view.setSelectedPaymentItem(item);
        ClientInfo client = clientsRepository.getCurrentClient();
        if (client != null) {
            paymentManager.setCardId(item.getCardId(), client.getId());
        }
        pay(paymentManager.refillAccount(accountId(), sum));
    }

    private void pay(Single<?> payment) {
        view.setLoadingState(true);
        view.setSubmitEnabled(false);
        disposables.add(payment
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    view.setLoadingState(false);
                    view.clearFields();
                    paymentManager.refreshCards();
                    if (callbacks != null) {
                        callbacks.onFinish();
                    }
                }, e -> {
                    view.setLoadingState(false);
                    view.setSubmitEnabled(true);
                    errorLogger.onError(e);
                    if (callbacks != null) {
                        callbacks.showFailure(e, null);
                    }
                }));
    }

    private boolean checkSum(double sum) {
        double min = paymentManager.getMinRefillSum();
        double max = paymentManager.getMaxRefillSum();
        if (sum <= 0 || (min > 0 && sum < min) || (max > 0 && sum > max)) {
            view.showError();
            return false;
        }
        return true;
    }

    private double currentSum() {
        EditText edit = view.getCurrentValueEditText();
        return edit == null ? 0 : parseSum(edit.getText().toString());
    }

    private String accountId() {
        ClientInfo client = clientsRepository.getCurrentClient();
        return client == null ? "" : String.valueOf(client.getId());
    }

    private static double parseSum(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.replace(',', '.').replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formatSum(double sum) {
        return sum == Math.floor(sum) ? String.valueOf((long) sum) : String.valueOf(sum);
    }
}
