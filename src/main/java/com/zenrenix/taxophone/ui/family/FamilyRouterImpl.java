/*
 * Drives the family account screen through one attached member view. loadFamily reloads the
 * client, then shows its members and loads the family cards. Inviting and removing members both go
 * through changeFamily, whose result reloads the family; an invite first shows its result for a
 * moment. Requests run on IO and answer on the main thread inside one composite, which detachView
 * clears before dropping the view. attachView has to come before any load, because each step
 * writes to the view.
 */
package com.zenrenix.taxophone.ui.family;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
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
 * family may pay with; invites a member by phone, takes one out after a confirmation, and hands a
 * chosen card to the activity.
 */
public class FamilyRouterImpl implements FamilyView {

    /**
     * Public so the application component can fill them; this happens in the constructor, before
     * attachView.
     */
    public Analytics analytics;
    public ClientInfoRepository clientInfoRepository;
    public AuthManager authManager;
    public ErrorLogger errorLogger;
    public ApplicationProvider applicationProvider;
    public PaymentManager paymentManager;
    public OrderFacade orderFacade;

    /** A full phone number: the country code and ten digits. */
    private static final int MIN_PHONE_DIGITS = 11;
    /**
     * How long an invite's result stays on screen before the family reloads: 1500 ms, 1.5 seconds.
     */
    private static final long RESULT_SHOWN_MS = 1500;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by attachView and set to null by detachView; onFamilyChanged and the delayed reload
     * check it before use.
     */
    private FamilyMemberView view;
    private FamilyListener listener;
    /**
     * True from the start of loadFamily until either of its callbacks runs.
     */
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
        // The cards show as updating until loadCards answers and builds the card form again.
        view.showUpdatingCards();
        loadCards();
    }

    /** True while the family is loading, so back does not leave a half-filled screen. */
    @Override
    public boolean isAvailable() {
        // Reads the loading flag: false before the first load and after either of its results.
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
        // The view starts on the main page with the family title before any data arrives.
        view.setDisplayMode(FamilyMemberView.FamilyDisplayMode.MAIN);
        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg));
    }

    @Override
    public void loadFamily() {
        // Set before the request so isAvailable reports the load while it is in flight.
        loading = true;
        view.setCommonLoadProgress(true);
        disposables.add(clientInfoRepository.loadClientsFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    loading = false;
                    view.setCommonLoadProgress(false);
                    // showMembers reads the current client from the repository, not the returned
                    // result; cards load only after a successful family load.
                    showMembers();
                    loadCards();
                }, e -> {
                    loading = false;
                    view.setCommonLoadProgress(false);
                    errorLogger.onError((Throwable) e);
                    // A failed family load shows the general settings error and loads no cards.
                    view.showError(context.getString(R.string.app_settings_error));
                }));
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    /** The main page: the members (each with its removal) and the invite button. */
    private void showMembers() {
        ClientInfo client = clientInfoRepository.getCurrentClient();
        // A missing client or a null member list shows an empty family instead of failing.
        List<ClientInfo.Employee> members = client == null || client.getEmployees() == null
                ? new ArrayList<>() : client.getEmployees();
        view.setDisplayMode(FamilyMemberView.FamilyDisplayMode.MAIN);
        view.clearInviteForm();
        view.hideInviteForm();
        // A plain tap on a member does nothing; only the removal action is handled, through
        // confirmRemoval.
        view.setInviteContacts(members, id -> Unit.INSTANCE, member -> {
            confirmRemoval(member);
            return Unit.INSTANCE;
        });
        // The invite action is tied to the payment manager's family-invite flag.
        view.showConfirm(context.getString(R.string.add_family_acc_item_title), paymentManager.isFamilyInviteEnabled(), () -> {
            openInvite();
            return Unit.INSTANCE;
        });
    }

    /** The form of a new member: name and phone, sent with its button. */
    private void openInvite() {
        view.setDisplayMode(FamilyMemberView.FamilyDisplayMode.INVITE);
        view.clearSelection();
        view.setInviteVisible(false);
        view.setSendInviteButtonText(context.getString(R.string.family_invite_send));
        view.setInviteMemberSendState(true);
        view.setInviteMemberSendHandler(() -> {
            sendInvite();
            return Unit.INSTANCE;
        });
    }

    /** A phone short of a full number is refused here; else the server is asked to add the person to the family. */
    private void sendInvite() {
        // Non-digits are stripped before counting. Example: "+1 (555) 123-4567" gives 15551234567,
        // 11 digits, which passes; a bare 10-digit number is refused.
        String phone = view.getFamilyMemberPhone().replaceAll("\\D", "");
        if (phone.length() < MIN_PHONE_DIGITS) {
            view.showError(context.getString(R.string.phone_to_dial_dialog_error));
            return;
        }
        // Progress appears only once the number passes, so a refused number leaves the form as it
        // was.
        view.showSendProgress();
        changeFamily(new ChangeFamilyAccountRequest(phone, view.getFamilyMemberName()), true);
    }

    /** The invite button asks to confirm the member's removal; its tap takes the member out of the family. */
    private void confirmRemoval(ClientInfo.Employee member) {
        // A member with no name, or an empty one, is named by phone in the question.
        String name = member.getName() == null || member.getName().isEmpty() ? member.getPhone() : member.getName();
        view.setDisplayMode(FamilyMemberView.FamilyDisplayMode.EDIT);
        view.showConfirm(context.getString(R.string.family_member_remove_confirm, name), true, () -> {
            view.setLoading(true);
            // The member id is parsed as an integer; an id that is not a number throws
            // NumberFormatException before any request is sent.
            changeFamily(new ChangeFamilyAccountRequest(Integer.parseInt(member.getId()), 0), false);
            return Unit.INSTANCE;
        });
    }

    /** An invitation shows its result for a moment; then (as after a removal) the family is loaded again. */
    private void changeFamily(ChangeFamilyAccountRequest request, boolean invite) {
        // Success and failure both end in onFamilyChanged, which reloads the family either way
        // while the view is attached.
        disposables.add(clientInfoRepository.changeFamilyAccount(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onFamilyChanged(invite, true), e -> {
                    errorLogger.onError((Throwable) e);
                    onFamilyChanged(invite, false);
                }));
    }

    private void onFamilyChanged(boolean invite, boolean success) {
        // A result arriving after detachView is dropped.
        if (view == null) {
            return;
        }
        if (!invite) {
            // A removal clears the loading state and reloads at once, after an error message if it
            // failed.
            view.setLoading(false);
            if (!success) {
                view.showError(context.getString(R.string.app_settings_error));
            }
            loadFamily();
            return;
        }
        view.hideSendProgress();
        view.showInviteResult(success);
        // The view is checked again because the screen may be left during the pause; this post is
        // not in the composite, so clearing it does not cancel the post.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (view != null) {
                loadFamily();
            }
        }, RESULT_SHOWN_MS);
    }

    private void loadCards() {
        disposables.add(paymentManager.loadFamilyCards(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The result is read as an untyped list and only card elements are kept.
                    List<CardForStorage> cards = new ArrayList<>();
                    for (Object element : (List<?>) result) {
                        if (element instanceof CardForStorage) {
                            cards.add((CardForStorage) element);
                        }
                    }
                    ClientInfo client = clientInfoRepository.getCurrentClient();
                    // With no client, bank cards are allowed while cashless and bonus are off;
                    // with a client, each flag comes from its family-account settings.
                    boolean cashless = client != null && client.isFamilyAccountUseCashless();
                    boolean cardsAllowed = client == null || client.isFamilyAccountUseBankCard();
                    boolean bonus = client != null && client.isFamilyAccountUseBonus();
                    view.setAddCardEnabled(cardsAllowed);
                    // The first callback marks only the chosen item in the view; the second
                    // reports a null card to the listener, if one is set.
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
                }, e -> {
                    errorLogger.onError((Throwable) e);
                    // A failed card load is logged and shows the general error; the members stay
                    // as shown.
                    view.showError(context.getString(R.string.app_settings_error));
                }));
    }
}
