/*
 * Runs the account top-up form. load() reads the current client and loads stored cards, then
 * showForm decides whether the form can pay at all, prefills the minimum sum and wires the pay
 * button to refill. refill and showGpayCard check the sum against the limits, and pay() subscribes
 * to the payment; onPaymentAnswer then finishes it, reports a failure, or, for a pending payment,
 * watches the transaction at the gate until it leaves the waiting states and handles that answer
 * the same way. client and cards are shared state read by showOptions, and every subscription goes
 * into one CompositeDisposable that destroy clears before dropping the view.
 */
package com.zenrenix.taxophone.ui.solrevio;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.view.order_finish.AwardView.PaymentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.analytics.Analytics;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.solrevio.FundsFillingView2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import rating.AppRatingManager;

/**
 * Tops up the client's account: loads the client and the stored cards into the form, checks the
 * typed sum against the refill limits and pays it with the chosen card or with Google Pay. A
 * payment the bank wants confirmed opens the gate's confirmation page, and its outcome is followed
 * at the gate.
 */
public class FundsFillingPresenter implements FundsFillingView {

    /**
     * Left public for the app component, which the constructor hands this presenter.
     */
    public Analytics analytics;
    public ClientInfoRepository clientsRepository;
    public ErrorLogger errorLogger;
    public OrderFacade orderFacade;
    public PaymentManager paymentManager;

    private final Context context;
    /**
     * Holds every subscription made here; destroy clears it, so no answer reaches a view that is
     * gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private FundsFillingView2 view;
    private Callbacks callbacks;
    /**
     * Under ORDER_EDIT, showOptions leaves Google Pay out.
     */
    private OrderStage orderStage = OrderStage.UNCREATED_ORDER;
    private ClientInfo client;
    /**
     * Null until the first load answers; showProgress waits for it before drawing the options.
     */
    private List<CardForStorage> cards;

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
        // Only a positive parsed sum is put in, and the text goes in as given: "1 500" parses to
        // 1500 and is set as "1 500", while "0" or "abc" leave the field alone.
        if (view != null && parseSum(amount) > 0) {
            view.setAmount(amount);
        }
    }

    /** Google Pay is ready: it joins the options, and the pay button may be used. */
    @Override
    public void showProgress() {
        // The options list needs the cards, so it is redrawn only once they have loaded; the view
        // must already be attached.
        if (cards != null) {
            showOptions();
        }
        view.setActionButtonEnabled(true);
    }

    /** The form takes input: no wait is shown over it. */
    @Override
    public void showCardForm() {
        view.setFieldsVisible(false);
        view.setEditTextEnabled(true);
    }

    @Override
    public void hideCardForm() {
        view.setProgressVisible(false);
        view.setLoadingState(false);
        view.setListElementClickable(true);
    }

    /** Back from adding a card (or choosing one): the cards are loaded again and the list scrolled down to them. */
    @Override
    public void reloadCards() {
        // Does nothing after destroy; otherwise the cards are loaded on the io scheduler and drawn
        // on the main thread.
        if (view == null) {
            return;
        }
        disposables.add(paymentManager.loadCardsSingle(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    cards = loaded;
                    showOptions();
                    view.showError();
                }, errorLogger::onError));
    }

    @Override
    public void hideKeyboard() {
        // Either a missing field or a missing input service skips hiding.
        EditText edit = view.getCurrentValueEditText();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (edit != null && imm != null) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    /** Pays the typed sum with the card Google Pay returned. */
    @Override
    public void showGpayCard(PaymentOptions.GpayCardInfo data) {
        // Google Pay is held to the same limits; a refused sum stops here, and checkSum has
        // already shown why.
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
        // The client comes from the repository's current value, so its info is shown before the
        // cards arrive.
        view.showLoading();
        view.setRefreshing(true);
        client = clientsRepository.getCurrentClient();
        if (client != null) {
            view.setClientInfo(client);
            view.setBalanceVisible(client.isTaxophoneCanViewBalance());
        }
        view.setActionButtonText(paymentManager.getRefillText());
        // On failure, refreshing stops and the error goes to the activity as showFailure.
        disposables.add(paymentManager.loadCardsSingle(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showForm, e -> {
                    view.setRefreshing(false);
                    errorLogger.onError(e);
                    if (callbacks != null) {
                        callbacks.showFailure(e, null);
                    }
                }));
    }

    @Override
    public void destroy() {
        // Subscriptions are cleared before the view is unbound and dropped.
        disposables.clear();
        if (view != null) {
            view.onUnbind();
        }
        view = null;
    }

    private void showForm(List<CardForStorage> loaded) {
        view.setRefreshing(false);
        // A null answer becomes an empty list, so isEmpty and showFundsForm always get a list.
        cards = loaded == null ? new ArrayList<>() : loaded;
        boolean canAddFunds = paymentManager.canRefillAccount(client);
        // With no refill right and no stored card there is nothing to pay with: progress is
        // hidden, submit is off, and the pay button is never wired.
        if (!canAddFunds && cards.isEmpty()) {
            view.hideProgress();
            view.setSubmitEnabled(false);
            return;
        }
        // A minimum of 100.0 prefills "100"; a minimum of 0 leaves the field empty.
        String prefill = paymentManager.getMinRefillSum() > 0 ? formatSum(paymentManager.getMinRefillSum()) : "";
        showOptions();
        // The pay button reads the selected item only when tapped.
        view.showPaymentDialog(button -> {
            refill(view.getSelectedPaymentItem());
            return Unit.INSTANCE;
        });
        view.getCurrentValueEditText().setText(prefill);
        // With cards but no refill right, the options show yet submit stays off.
        view.setSubmitEnabled(canAddFunds);
    }

    /** The ways to pay; a tap on one selects it (the list is drawn again), the pay button pays. */
    private void showOptions() {
        // A tap only redraws the list; which item is selected is kept by the view.
        view.showFundsForm(item -> {
            showOptions();
            return Unit.INSTANCE;
        }, paymentManager.canRefillAccount(client), orderStage != OrderStage.ORDER_EDIT && paymentManager.isGooglePayAvailable(), null,
                true, false, false, false,
                cards, null, () -> {
                    addCard();
                    return Unit.INSTANCE;
                }, false);
    }

    /** The selected card pays; Google Pay asks the wallet; without a card one is added. */
    private void refill(PaymentItem item) {
        // The sum is checked before branching, so even adding a card needs a valid sum.
        hideKeyboard();
        double sum = currentSum();
        if (!checkSum(sum)) {
            return;
        }
        // An item that is not a stored card is either the "google_pay" item, which is passed to
        // the activity as onCardAdded, or anything else, which starts adding a card; both end
        // here.
        if (item == null || !item.isSavedCard()) {
            if (item != null && "google_pay".equals(item.getId())) {
                if (callbacks != null) {
                    callbacks.onCardAdded();
                }
            } else {
                addCard();
            }
            return;
        }
        view.setSelectedPaymentItem(item);
        ClientInfo client = clientsRepository.getCurrentClient();
        if (client != null) {
            // Without a current client no card id is set, and the refill still runs.
            paymentManager.setCardId(item.getCardId(), client.getId());
        }
        pay(paymentManager.refillAccount(accountId(), sum));
    }

    /** A card is bound at the gate first; the screen then opens its authorization page (the gate's card form). */
    private void addCard() {
        // The gate gets a CardForGate with four empty fields; its answer goes to the activity as a
        // CommonCard, and a failure takes the same path as a failed payment.
        disposables.add(paymentManager.bindCard(new CardForGate("", "", "", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(card -> {
                    if (callbacks != null) {
                        callbacks.onCardSelected((CommonCard) card);
                    }
                }, error -> onPaymentFailed((Throwable) error)));
    }

    private void pay(Single<?> payment) {
        // While paying, submit is off so a second tap cannot start a second payment;
        // onPaymentFailed and the success path hide the fields again.
        view.setFieldsVisible(true);
        view.setSubmitEnabled(false);
        disposables.add(payment
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onPaymentAnswer((BaseTransaction) result), this::onPaymentFailed));
    }

    /**
     * The gate's answer: done, failed, or still waiting. A payment waiting for the bank's
     * confirmation on a web form opens that page; one still waiting is asked after again.
     */
    private void onPaymentAnswer(BaseTransaction transaction) {
        // The value from AppRatingManager is not read: a null client yields FALSE, and an error is
        // logged and turned into FALSE, so the success screen always follows.
        if (transaction.getStatus() == BaseTransaction.Status.SUCCESS) {
            // The client is loaded again (its new balance) before the transfer shows as confirmed.
            ClientInfo current = clientsRepository.getCurrentClient();
            disposables.add((current == null ? Single.just(Boolean.FALSE)
                    : AppRatingManager.getInstance().loadForClient(current.getId())
                            .doOnError(errorLogger::onError).onErrorReturnItem(Boolean.FALSE))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loaded -> {
                        view.setFieldsVisible(false);
                        view.hideProgress();
                        view.showEmptyState();
                        // Flags the balance as changed in the payment manager.
                        paymentManager.setBalanceChanged(true);
                    }));
        } else if (transaction.getStatus() == BaseTransaction.Status.FAILED
                || transaction.getStatus() == BaseTransaction.Status.CANCELLED) {
            // FAILED and CANCELLED both become an IOException carrying the gate's failed code,
            // which onPaymentFailed turns into a message.
            onPaymentFailed(new IOException(String.valueOf(transaction.getFailedCode())));
        } else {
            // A web_form confirmation opens its page only with a path and an Activity context; the
            // path is passed through setComment before the page starts.
            if ("web_form".equals(transaction.getConfirmation()) && transaction.getConfirmationPath() != null
                    && context instanceof Activity) {
                paymentManager.setComment(transaction.getConfirmationPath());
                PaymentAuthActivity.startForPayment((Activity) context);
            }
            // WAITING_CONFIRM and IN_PROGRESS answers are skipped; the first other status is fed
            // back into this method, so SUCCESS, FAILED or CANCELLED end it, and a stream that
            // ends without one fails with NoSuchElementException, which onPaymentFailed handles.
            disposables.add(((Flowable<?>) paymentManager.watchCashlessTransaction(transaction.getPaymentId()))
                    .map(answer -> (BaseTransaction) answer)
                    .filter(answer -> answer.getStatus() != BaseTransaction.Status.WAITING_CONFIRM
                            && answer.getStatus() != BaseTransaction.Status.IN_PROGRESS)
                    .firstOrError()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPaymentAnswer, this::onPaymentFailed));
        }
    }

    private void onPaymentFailed(Throwable e) {
        // Undoes what pay() set, so the client can try again; the original error is kept as the
        // cause of the message shown.
        view.setFieldsVisible(false);
        view.setSubmitEnabled(true);
        errorLogger.onError(e);
        if (callbacks != null) {
            callbacks.showFailure(new Exception(paymentManager.getPaymentErrorMessage(e), e), null);
        }
    }

    /** A sum outside the refill limits (or none) is refused with a message. */
    private boolean checkSum(double sum) {
        double min = paymentManager.getMinRefillSum();
        double max = paymentManager.getMaxRefillSum();
        // A limit of zero or less is no limit; with min 100 and max 5000, 50 and 6000 are refused
        // and 100 passes, and a sum of 0 is always refused.
        if (sum <= 0 || (min > 0 && sum < min) || (max > 0 && sum > max)) {
            view.showError();
            if (callbacks != null) {
                callbacks.onStageChanged(R.string.solrevio_screen_amount_error);
            }
            return false;
        }
        if (callbacks != null) {
            callbacks.onSumAccepted();
        }
        return true;
    }

    private double currentSum() {
        EditText edit = view.getCurrentValueEditText();
        // A missing field counts as 0, which checkSum refuses.
        return edit == null ? 0 : parseSum(edit.getText().toString());
    }

    private String accountId() {
        // Without a current client the account id is the empty string.
        ClientInfo client = clientsRepository.getCurrentClient();
        return client == null ? "" : String.valueOf(client.getId());
    }

    private static double parseSum(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // A comma becomes a dot and every other character but digits and dots is dropped: "1
            // 234,50" gives 1234.5, while "1.2.3" or text with no digits throws and counts as 0.
            return Double.parseDouble(text.replace(',', '.').replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formatSum(double sum) {
        // A whole sum loses its decimals: 100.0 gives "100", 99.5 gives "99.5".
        return sum == Math.floor(sum) ? String.valueOf((long) sum) : String.valueOf(sum);
    }
}
