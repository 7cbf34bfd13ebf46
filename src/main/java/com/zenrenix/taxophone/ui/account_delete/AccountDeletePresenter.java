/*
 * Runs the account delete screen between an AccountDeleteView and a Screen. initViews shows the
 * signed-in phone as a hint and keeps the delete button off until the typed digits match that
 * phone. It also wires the button to a confirmation dialog. A confirmed delete sends the sign-up
 * request on an IO thread and, back on the main thread, clears the session and local data and
 * closes the screen, or shows an error. Expected order: setScreen and setView, then initViews and
 * start; release removes the watcher, drops a pending request and the screen.
 */
package com.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;

import accountdelete.AccountDeleteView;
import app.analytics.Analytics;
import app.auth.AuthManager;
import app.backpress.Callback;
import app.client.ClientInfoRepository;
import app.payments.PaymentManager;
import dialogs.ErrorDialogs;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import logging.ErrorLogger;
import push.PushMessageHandler;
import rating.AppRatingManager;

/**
 * Drives the account delete screen: the user types the account's phone, the delete button turns on
 * once it matches, and a confirmed delete signs the account out and closes the screen.
 */
public class AccountDeletePresenter {

    /** What the presenter asks of the activity. */
    public interface Screen {
        Void getPaymentOptionsCallback();

        void finishLoading();

        void closeScreen();

        void setLoading(boolean loading, boolean hideAll);

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);
    }

    public Analytics analytics;
    public ApplicationProvider applicationProvider;
    public AuthManager authManager;
    public ClientInfoRepository clientsRepository;
    public ErrorLogger errorLogger;
    public PaymentManager paymentManager;
    public AppRatingManager appRatingManager;
    public PushMessageHandler pushMessageHandler;
    public SavedAddressesProvider savedAddressesProvider;

    private final Context context;
    private Screen screen;
    private AccountDeleteView view;
    private TextWatcher phoneWatcher;
    /**
     * Set by release, so a confirmation that arrives afterwards starts no request.
     */
    private boolean released;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AccountDeletePresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectAccountDeleteBinder(this);
    }

    public Analytics getScreenTracker() {
        return analytics;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setView(AccountDeleteView view) {
        this.view = view;
    }

    public void setupTopBar(TopBarView topBar, Callback callback) {
        view.setupTopBar(topBar, callback);
    }

    public void initViews() {
        view.setPhoneHint(authManager.getPhone());
        // The button starts off; only the watcher below turns it on.
        view.setDeleteButtonState(false);
        View editView = view.getEditView();
        // Only a TextView edit view gets the watcher; otherwise the button stays disabled.
        if (editView instanceof TextView) {
            phoneWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so removing a digit turns the button off again.
                    view.setDeleteButtonState(matchesPhone(s.toString()));
                }
            };
            ((TextView) editView).addTextChangedListener(phoneWatcher);
        }
        view.setButtonClickHandler(() -> {
            onDeleteClicked();
            return Unit.INSTANCE;
        });
    }

    public void start() {
        screen.setLoading(false, false);
        screen.onShowKeyboard(view.getEditView());
    }

    public void release() {
        released = true;
        // Clearing disposes a pending delete request, so its callbacks do not run against the
        // screen nulled below.
        disposables.clear();
        View editView = view == null ? null : view.getEditView();
        if (phoneWatcher != null && editView instanceof TextView) {
            ((TextView) editView).removeTextChangedListener(phoneWatcher);
        }
        screen = null;
    }

    /** Digits typed must equal the digits of the signed-in phone. */
    private boolean matchesPhone(String typed) {
        String phone = authManager.getPhone();
        if (phone == null) {
            return false;
        }
        // Non-digits are dropped on both sides, so typed 8 (900) 12 against phone 8-900-12
        // compares 890012 with 890012 and matches. Typing no digits never matches, even for a
        // phone without digits.
        String digits = typed.replaceAll("\\D", "");
        return !digits.isEmpty() && digits.equals(phone.replaceAll("\\D", ""));
    }

    private void onDeleteClicked() {
        // The keyboard is hidden before the dialog; only a TRUE result deletes, any other result
        // does nothing.
        screen.onHideKeyboard(view.getEditView());
        view.showDialog(context.getString(R.string.top_menu_layout_account_delete_text), authManager.getPhone(),
                context.getString(android.R.string.ok),
                confirmed -> {
                    if (Boolean.TRUE.equals(confirmed)) {
                        deleteAccount();
                    }
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE);
    }

    /**
     * The server is told that the signed-in account is no longer active (the sign-up request with
     * isActive false) and deletes it; then the session ends here too. An active order or a client
     * that may not delete the account is refused with its message.
     */
    private void deleteAccount() {
        // Guards against a confirmation arriving after release, when screen is null.
        if (released) {
            return;
        }
        // Loading with everything hidden until the request ends.
        screen.setLoading(true, true);
        disposables.add(authManager.signUp(authManager.getPhone(), null, null, null, false, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> {
                    // Session, client and payment caches are cleared before the screen closes.
                    authManager.logout();
                    authManager.clearAll();
                    clientsRepository.clearClients();
                    paymentManager.clearCache();
                    screen.finishLoading();
                    screen.closeScreen();
                }, e -> {
                    errorLogger.onError((Throwable) e);
                    // Loading is turned off first. An active order or a missing permission then
                    // gets its own dialog, and any other error a network message under the field.
                    screen.setLoading(false, false);
                    if (e instanceof AuthErrors.AuthActiveOrderException) {
                        ErrorDialogs.INSTANCE.showActiveOrderError(context);
                    } else if (e instanceof AuthErrors.AuthNoPermissionException) {
                        ErrorDialogs.INSTANCE.showNoPermissionError(context);
                    } else {
                        view.setHelperText(context.getString(R.string.dialog_network_error_msg));
                    }
                }));
    }
}
