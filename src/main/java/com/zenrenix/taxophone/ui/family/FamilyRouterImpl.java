package com.zenrenix.taxophone.ui.family;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.util.ArrayList;
import java.util.List;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;

/**
 * The family account screen: reloads the client, shows its family members and the cards the
 * family may pay with, and hands a chosen card or an entered phone to the activity.
 */
public class FamilyRouterImpl implements FamilyView {

    public Analytics analytics;
    public ClientInfoRepository clientInfoRepository;
    public AuthManager authManager;
    public ErrorLogger errorLogger;
    public ApplicationProvider applicationProvider;
    public PaymentManager paymentManager;
    public OrderFacade orderFacade;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private FamilyMemberView view;
    private FamilyListener listener;
    private boolean loading;

    public FamilyRouterImpl(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectFamilyBinder(this);
    }

    @Override
    public void setListener(FamilyListener listener) {
        this.listener = listener;
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public PaymentManager getPaymentState() {
        return paymentManager;
    }

    @Override
    public ErrorLogger getFamilyState() {
        return errorLogger;
    }

    @Override
    public void showProgress() {
        view.setCommonLoadProgress(true);
    }

    /** The cards changed elsewhere (a card was added): the list of cards is read again. */
    @Override
    public void hideProgress() {
        view.setCommonLoadProgress(false);
        view.showUpdatingCards();
        loadCards();
    }

    /** True while the family is loading, so back does not leave a half-filled screen. */
    @Override
    public boolean isAvailable() {
        return loading;
    }

    @Override
    public void refreshFamily() {
        loadFamily();
    }

    @Override
    public Analytics getRouter() {
        return analytics;
    }

    @Override
    public void attachView(FamilyMemberView view) {
        this.view = view;
        view.setDisplayMode(FamilyMemberView.FamilyDisplayMode.MAIN);
        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg));
    }

    @Override
    public void loadFamily() {
        loading = true;
        view.setCommonLoadProgress(true);
        disposables.add(clientInfoRepository.loadClientsFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    loading = false;
                    view.setCommonLoadProgress(false);
                    showMembers();
                    loadCards();
                }, e -> {
                    loading = false;
                    view.setCommonLoadProgress(false);
                    errorLogger.onError((Throwable) e);
                    view.showError(context.getString(R.string.app_settings_error));
                }));
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    private void showMembers() {
        ClientInfo client = clientInfoRepository.getCurrentClient();
        List<ClientInfo.Employee> members = client == null || client.getEmployees() == null
                ? new ArrayList<>() : client.getEmployees();
        boolean canInvite = paymentManager.isFamilyInviteEnabled();
        view.setInviteVisible(canInvite);
        view.setInviteMemberButtonState(canInvite);
        view.setInviteContacts(members, phone -> {
            if (listener != null) {
                listener.onPhoneEntered(phone);
            }
            return Unit.INSTANCE;
        }, member -> Unit.INSTANCE);
    }

    private void loadCards() {
        disposables.add(paymentManager.loadFamilyCards(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    List<CardForStorage> cards = new ArrayList<>();
                    for (Object element : (List<?>) result) {
                        if (element instanceof CardForStorage) {
                            cards.add((CardForStorage) element);
                        }
                    }
                    ClientInfo client = clientInfoRepository.getCurrentClient();
                    boolean cashless = client != null && client.isFamilyAccountUseCashless();
                    boolean cardsAllowed = client == null || client.isFamilyAccountUseBankCard();
                    boolean bonus = client != null && client.isFamilyAccountUseBonus();
                    view.setAddCardEnabled(cardsAllowed);
                    view.setupInviteForm(selection -> {
                        view.setSelectedItems(java.util.Collections.singletonList(selection));
                        return Unit.INSTANCE;
                    }, () -> {
                        if (listener != null) {
                            listener.onCardSelected(null);
                        }
                        return Unit.INSTANCE;
                    }, cashless, null, null, null, cardsAllowed, false,
                            paymentManager.canCreateFamilyAccount(), cards, bonus, "", null);
                }, e -> errorLogger.onError((Throwable) e)));
    }
}
