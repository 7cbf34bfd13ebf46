/*
 * Base activity layer that shows the app's alert dialogs, dialog fragments and snackbars, and
 * reacts to lost sessions, polls, payment failures and order-cost countdowns. Several boolean
 * flags stop the same dialog from stacking when a trigger fires repeatedly, and one
 * CompositeDisposable owns every Rx subscription started here until onDestroy disposes it. A
 * session loss takes one path: onAuthError, guarded by authErrorHandled, runs verifyStoredPhone,
 * which checks push state, reloads saved addresses and then performFullLogout wipes local data and
 * restarts the app. Dialog fragments queued with queueDialog wait in pendingDialogs until the next
 * onResume adds them.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.analytics.Analytics;
import app.auth.AuthManager;
import app.client.ClientInfoRepository;
import alerts.AlertDialogs;
import dialogs.BaseDialogFragment;
import app.radius.TaxiCompanyRepository;
import app.settings.CrewTypeRepository;
import app.dialogs2.AttrErrorDialog;
import app.dialogs2.CrewSelectionListeners;
import dialogs.ExitConfirmDialog;
import dialogs.InsufficientFundsDialog;
import app.dialogs2.OrderCostChangedDialog;
import app.dialogs2.OrderCostErrorDialog;
import app.dialogs2.ProgressDialogFragment;
import errors.ProviderError;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.polls.PollsRepository;
import rating.AppRatingManager;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors.UnauthorizedException;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.polls.PollsActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.utils.UrlOpener;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.ExitActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

import push.PushMessageHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import startup.CallAvailability;
import screens.InitialView;

import payment.CardBlockedException;
import payment.CardExpiredException;
import payment.CardSpendingLimitException;
import payment.CardTransactionLimitException;
import payment.FraudSuspectedException;
import payment.HoldDisabledException;
import payment.InsufficientFundsException;
import payment.InsufficientWithdrawalFundsException;
import payment.InternalErrorException;
import payment.InvalidTokenException;
import payment.PaymentCancelledException;
import payment.RequestFailedException;
import androidx.core.app.ActivityCompat;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DialogsActivity extends ViewContainerActivity implements CrewSelectionListeners.CrewSelectionListener {
    /**
     * True from the moment setProgressVisible shows the progress fragment until it is hidden, so
     * repeated show calls add nothing.
     */
    private boolean progressDialogShown;
    /**
     * Set by showWrongAuthDialog and not cleared anywhere in this class, so that dialog appears at
     * most once per activity instance.
     */
    private boolean authErrorShown;
    /**
     * Guards showPaymentFailureDialog; cleared by dismissPaymentFailureDialog or, after a cancel,
     * by scheduleResetPaymentDialogFlag.
     */
    private boolean paymentFailureDialogShown;

    /**
     * Dialog fragments waiting for the next onResume, kept in the order they were queued and shown
     * first-in first-out.
     */
    private final ArrayList pendingDialogs = new ArrayList();

    /**
     * True while a session check from onAuthError is running; onSessionFailed and
     * performFullLogout set it back to false so a later auth error can start a new check.
     */
    private boolean authErrorHandled;

    /**
     * Holds the polls, session and countdown subscriptions. onDestroy sets it to null, so code
     * that adds to it without a null check must run before onDestroy.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The current interval subscription from startCountdown, kept apart so updateCountdown can
     * remove only this one from disposables when the countdown ends.
     */
    private Disposable countdownDisposable;

    /**
     * Runs from the not-registered dialog: opens ExitActivity, reports RESULT_FIRST_USER to
     * whoever started this activity, then closes it.
     */
    private void closeOnClientNotRegistered() {
        startExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Snackbar action handler: dismisses the inherited snackbar and clears the field so
     * showCrewTypeChangedSnackbar does not dismiss it again.
     */
    private void onSnackbarActionClicked(View v) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void resetPaymentDialogFlag() {
        paymentFailureDialogShown = false;
    }

    /**
     * Clears the payment-failure guard 750 ms after a cancel instead of at once, so the same
     * failure arriving again right away cannot reopen the dialog.
     */
    private void scheduleResetPaymentDialogFlag() {
        new Handler().postDelayed(this::resetPaymentDialogFlag, 750);
    }

    private void closeOnMobileAppNotAllowed() {
        startExitActivity();
        setResult(RESULT_FIRST_USER);
        finish();
    }


    /**
     * All seven invoke helpers below do the same thing: run the callback if one was given and do
     * nothing for null, so callers may pass null for any button.
     */
    private static void invokeOnPositive(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnCancel(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnSuccessPositive(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnSuccessCancel(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnRouteOk(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnRouteNegative(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    private static void invokeOnRouteNeutral(BaseActivity.Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Ends the process with exit status 0; used as the confirm action of showExitConfirmation.
     */
    private static void exitRuntime() {
        Runtime.getRuntime().exit(0);
    }

    /**
     * Turns the elapsed-tick count from Flowable.interval into seconds left: ticks 0, 1 … 6 give
     * 5, 4 … -1, and -1 is the value updateCountdown treats as finished.
     */
    private Long countdownTick(DialogFragment dialog, Runnable action,
                               Long seconds) {
        return updateCountdown(dialog, 5 - seconds, action);
    }

    /**
     * Failure branch of verifyStoredPhone: logs the error, clears the auth guard so a later auth
     * error can try again, and closes this screen without logging out.
     */
    private void onSessionFailed(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        authErrorHandled = false;
        finish();
    }

    /**
     * Wipes auth data, push sound, analytics session, stored clients, rating state and the profile
     * photo, then restarts the app; the guard is cleared last so a new auth error is handled after
     * restart.
     */
    private void performFullLogout(boolean isSystemLogout) {
        AuthManager.getInstance().clearAll();
        PushMessageHandler.getInstance().muteSound();
        AuthManager.getInstance().clearAuthToken();
        AuthManager.getInstance().clearSecret();
        AuthManager.getInstance().clearUserData();
        Analytics.getInstance().resetSession();
        ClientInfoRepository.getInstance().clearClients();
        AppRatingManager.getInstance().resetRatingState();
        deleteProfileImage();
        restartApp();

        authErrorHandled = false;
    }

    /**
     * Removes profile.jpg from the app's internal files directory if it exists; the result of
     * delete is not checked.
     */
    private void deleteProfileImage() {
        Context appContext = TaxophoneApplication.getApplication();
        File photo = new File(appContext.getFilesDir(), "profile.jpg");
        if (photo.exists()) {
            photo.delete();
        }
    }

    /**
     * Payment-error dialog: the button and the cancel listener both run the same callback, so the
     * caller continues the same way either way it closes.
     */
    private void showCancelErrorDialog(int errorRes, BaseActivity.Callback callback) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(errorRes)
                .setPositiveButton(R.string.app_error_dialog_btn, () -> invokeOnPositive(callback))
                .setCancelable(false)
                .setOnCancelListener(() -> invokeOnCancel(callback))
                .show(null);
    }

    /**
     * The company email is used for support only when VtmInfo is present and the repository
     * accepts that address; a missing VtmInfo gives false.
     */
    private boolean isCompanyEmailUsable() {
        VtmInfo vtmInfo = LocationProvider.getInstance().getVtmInfo();
        if (vtmInfo == null) {
            return false;
        }
        String email = TaxiCompanyRepository.getInstance().getCompanyEmail(vtmInfo);
        return TaxiCompanyRepository.getInstance().canRequestCompanyInfo(email);
    }

    /**
     * Starts the session check from onAuthError. With no stored phone the screen just closes;
     * otherwise push state is checked on the io scheduler, saved addresses are then reloaded, and
     * the emitted value goes to performFullLogout, while any error goes to onSessionFailed.
     */
    private void verifyStoredPhone() {
        String phone = AuthManager.getInstance().getPhone();
        if (phone == null || phone.isEmpty()) {
            finish();
            return;
        }

        disposables.add(PushMessageHandler.getInstance().checkStateAsync(phone, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(given -> loadSavedAddresses(given))
                .subscribe(given -> performFullLogout((Boolean) given), given -> onSessionFailed((Throwable) given)));
    }

    /**
     * Uses the same fragment tag as showUncombinedOrderDialog, so showCombinedOrderDialog
     * dismisses whichever of the two is open under that tag.
     */
    private void showWrongDepartureTime(String wrongDepartureTimeMsg, AlertDialogs.Callback positiveListener, AlertDialogs.Callback cancelListener) {

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(wrongDepartureTimeMsg)
                .setNegativeButton(R.string.validate_close, cancelListener)
                .setPositiveButton(R.string.wrong_departure_time_positive_txt, positiveListener)
                .setCancelable(false)
                .show("e68079ce-8072-4e2f-8aa9-b767a91d4595");
    }

    /**
     * Countdown step for the order-cost dialog; any other dialog type leaves the tick without
     * effect. At counter -1 the dialog closes, the action runs once and the countdown subscription
     * is removed from disposables, which disposes it, before the timer text is still updated with
     * -1.
     */
    private long updateCountdown(DialogFragment d, long counter, Runnable action) {
        if (d instanceof OrderCostChangedDialog) {
            // Countdown finished: close the dialog, run the action and stop the timer
            if (counter == -1) {
                if (d.getDialog() != null) {
                    d.getDialog().dismiss();
                }
                if (action != null) {
                    action.run();
                }

                // Removing the countdown subscription disposes it and leaves the other
                // subscriptions running.
                if (disposables != null) {
                    disposables.remove(countdownDisposable);
                }
            }
            ((OrderCostChangedDialog) d).updateCancelTimer((int) counter);
        }
        return counter;
    }


    /**
     * Returns null when no client is current; showInsufficientFundsDialog passes that value on as
     * it is.
     */
    private String getClientName() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null ? currentClient.getName() : null;
    }

    /**
     * Maps the running subclass to the caller value passed to PollsActivity; any other subclass
     * yields UNKNOWN.
     */
    private PollsActivity.Caller getCallerType() {
        PollsActivity.Caller caller = PollsActivity.Caller.UNKNOWN;

        if (this instanceof MainActivity) {
            caller = PollsActivity.Caller.MAIN_ACTIVITY;
        } else if (this instanceof SelectCrewActivity) {
            caller = PollsActivity.Caller.STATE_ACTIVITY;
        } else if (this instanceof BundlesStatusActivity) {
            caller = PollsActivity.Caller.BUNDLE_STATE_ACTIVITY;
        }

        return caller;
    }

    /**
     * Fills the resource text's format slot with the departure calendar time as hours:minutes,
     * then day.month.four-digit year, with US locale digits. Returns null when no uncreated order
     * exists.
     */
    private String buildWrongDepartureMessage() {
        String wrongDepartureTimeMsg = getResources()
                .getString(R.string.wrong_departure_time_dialog_msg);
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        if (order != null) {
            Calendar now = MenuSelectPreOrderView.PreOrderDates.getDepartureCalendar(true, CrewTypeRepository.getInstance().getCurrentCrewType());
            UncreatedOrder tmp = new UncreatedOrder();
            tmp.setDepartureTimeNow(order.isDepartureTimeNow());
            tmp.setDepartureTimezone(order.getDepartureTimezone());
            tmp.setDepartureTime(now.getTime());

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.US);
            wrongDepartureTimeMsg = String.format(wrongDepartureTimeMsg, dateFormat.format(now.getTime()));
            return wrongDepartureTimeMsg;
        }

        return null;
    }

    /**
     * The first instanceof check that matches picks the message, so if one of these exception
     * types extends another, the earlier branch decides; any other throwable gets the generic
     * payment-error text.
     */
    private void handlePaymentError(Throwable e,
                                    BaseActivity.Callback cancelListener) {
        if (e instanceof InsufficientFundsException) {
            showCancelErrorDialog(R.string.insufficient_funds_payment_error, cancelListener);
        } else if (e instanceof CardBlockedException) {
            showCancelErrorDialog(R.string.card_blocked_payment_error, cancelListener);
        } else if (e instanceof CardExpiredException) {
            showCancelErrorDialog(R.string.card_expired_payment_error, cancelListener);
        } else if (e instanceof CardTransactionLimitException) {
            showCancelErrorDialog(R.string.card_transaction_limit_exceeded_payment_error, cancelListener);
        } else if (e instanceof CardSpendingLimitException) {
            showCancelErrorDialog(R.string.card_spending_limit_exceeded_payment_error, cancelListener);
        } else if (e instanceof InsufficientWithdrawalFundsException) {
            showCancelErrorDialog(R.string.insufficient_funds_for_withdrawal_payment_error, cancelListener);
        } else if (e instanceof PaymentCancelledException) {
            showCancelErrorDialog(R.string.payment_cancelled_payment_error, cancelListener);
        } else if (e instanceof FraudSuspectedException) {
            showCancelErrorDialog(R.string.fraud_suspected_payment_error, cancelListener);
        } else if (e instanceof InvalidTokenException) {
            showCancelErrorDialog(R.string.invalid_token_payment_error, cancelListener);
        } else if (e instanceof RequestFailedException) {
            showCancelErrorDialog(R.string.request_failed_payment_error, cancelListener);
        } else if (e instanceof HoldDisabledException) {
            showCancelErrorDialog(R.string.hold_disabled_payment_error, cancelListener);
        } else if (e instanceof InternalErrorException) {
            showCancelErrorDialog(R.string.internal_error_payment_error, cancelListener);
        } else {
            showCancelErrorDialog(R.string.family_payment_error_title, cancelListener);
        }
    }

    /**
     * Flat-map step of verifyStoredPhone: the push-state result is ignored and the chain continues
     * with the saved-addresses load.
     */
    private static SingleSource loadSavedAddresses(Boolean ignored) {
        return SavedAddressesProvider.getInstance().loadAddresses();
    }

    /**
     * Passed to PollsActivity so the loaded flag clears when that callback runs, letting
     * loadPollsIfNeeded fetch again later.
     */
    private static void markPollsNotLoaded() {
        PollsRepository.getInstance().setPollsLoaded(false);
    }

    /**
     * Returns false when the error was handled here (ProviderError shows the wrong-auth dialog,
     * UnauthorizedException starts the session check) and true when the caller must handle it
     * itself.
     */
    protected boolean handleError(Throwable e) {
        if (e instanceof ProviderError) {
            showWrongAuthDialog();
            return false;
        } else if (e instanceof UnauthorizedException) {
            onAuthError();
            return false;
        }

        return true;
    }

    /**
     * Support calls need a stored phone; without one the result is false whatever the repository
     * says.
     */
    protected boolean canCallSupport() {
        if (AuthManager.getInstance().hasPhone()) {
            return TaxiCompanyRepository.getInstance().isSupportAvailable();
        } else {
            return false;
        }
    }

    /**
     * Closes this task and every activity sharing its affinity, then ends the process with status
     * 0.
     */
    public void exitApp() {
        finishAndRemoveTask();
        ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    /**
     * The office phone label is preferred; when it is null or empty the display phone for the
     * current VtmInfo is used. The app exits even if neither number is present, so no call is
     * placed then.
     */
    public void callSupportAndExit() {
        String supportPhone = TaxiCompanyRepository.getInstance().getOfficePhoneLabel();
        if (supportPhone == null || supportPhone.isEmpty()) {
            VtmInfo vtmInfo = LocationProvider.getInstance().getVtmInfo();
            supportPhone = TaxiCompanyRepository.getInstance().getPhoneForDisplay(vtmInfo);
        }

        if (supportPhone != null && !supportPhone.isEmpty()) {
            PhoneUtils.call(this, supportPhone);
        }

        finishAndRemoveTask();
        ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * Unauthorized errors also start the session check. Every error is logged and the loaded flag
     * is cleared so the next loadPollsIfNeeded can retry.
     */
    protected void onPollsLoadError(Throwable e) {
        if (e instanceof UnauthorizedException) {
            onAuthError();
        }
        ErrorLogger.getInstance().log(e);
        // We might've left it in active state
        PollsRepository.getInstance().setPollsLoaded(false);
    }

    /**
     * With no current client it returns early and the loaded flag stays set. Otherwise employee
     * ids are appended to the client ids, the polls for those ids are picked, and PollsActivity
     * opens only if that list is non-empty; an empty list clears the flag.
     */
    protected void onPollsLoaded(List polls) {
        if (ClientInfoRepository.getInstance().getCurrentClient() == null) {
            return;
        }

        List clientsAndEmployeesIds = ClientInfoRepository.getInstance().getClientIds();
        List employeesIds = ClientInfoRepository.getInstance().getEmployeeIds();
        if (!employeesIds.isEmpty()) {
            clientsAndEmployeesIds.addAll(employeesIds);
        }

        List filteredPollsList = PollsRepository.getInstance().getPollsForClients(clientsAndEmployeesIds);
        if (CollectionUtils.isEmpty(filteredPollsList)) {
            PollsRepository.getInstance().setPollsLoaded(false);
            return;
        }

        PollsActivity.Caller caller = getCallerType();
        PollsActivity.start(this, DialogsActivity::markPollsNotLoaded, caller);
    }

    /**
     * CrewSelectionListener callback from the black-list dialog: restarts the app.
     */
    @Override
    public void onDismiss() {
        restartApp();
    }

    /**
     * Non-cancelable, so the dialog closes only through the listener's buttons; the client name
     * may be null when no client is current.
     */
    protected void showInsufficientFundsDialog(boolean showWithdrawButton, boolean showCardButton,
                                               boolean cancelAllowed,
                                               InsufficientFundsDialog.Listener listener) {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setCancelable(false);
        dialog.setWithdrawalAvailable(showWithdrawButton);
        dialog.setCardAvailable(showCardButton);
        dialog.setClientName(getClientName());
        dialog.setCancelAllowed(cancelAllowed);
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    protected void showNotRegisteredDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_client_not_registered_error)
                .setPositiveButton(R.string.app_error_dialog_btn, this::closeOnClientNotRegistered)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * A null or empty info string leaves the dialog's message unset; allowSupport controls the
     * action button and companyPage the company mode.
     */
    protected void showAttrErrorDialog(String info, boolean allowSupport, boolean companyPage,
                                       AttrErrorDialog.Listener listener) {
        AttrErrorDialog dialog = new AttrErrorDialog();
        if (info != null && !info.isEmpty()) {
            dialog.setMessage(info);
        }
        dialog.setShowAction(allowSupport);
        dialog.setCompanyMode(companyPage);
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    /*
     * Shows the progress dialog unless it is already shown; repeated show calls are ignored
     * until the dialog is hidden again with setProgressVisible(false).
     */
    protected void setProgressVisible(boolean show, String msg) {
        if (show) {
            if (!progressDialogShown) {
                progressDialogShown = true;
                ProgressDialogFragment progressDialog = new ProgressDialogFragment();
                progressDialog.setCancelable(false);
                progressDialog.setMessage(msg);
                progressDialog.show(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
            }
        } else {
            BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "TAXOPHONE_PROGRESS_DIALOG_TAG");
            progressDialogShown = false;
        }
    }

    /**
     * Dismisses any earlier snackbar first, so at most one is kept in the field. The 8000 ms
     * duration set afterwards replaces LENGTH_LONG.
     */
    protected void showCrewTypeChangedSnackbar(View anchor) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        snackbar = (Snackbar) ((Snackbar) Snackbar
                .make(anchor, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, this::onSnackbarActionClicked)
                .setDuration(8000))
                .setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        dismissSnackbar(transientBottomBar, event);
                    }

                    public void dismissSnackbar(Snackbar bar, int event) {
                        if (bar != null) {
                            bar.dismiss();
                        }
                    }
                });
        snackbar.show();
    }


    /**
     * Non-cancelable, and its only button runs ignoreAction, an empty method.
     */
    protected void showDeprecatedVersionDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setPositiveButton(R.string.deprecated_version_dialog_negative_btn, this::ignoreAction)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Cancelable and its OK button has no action.
     */
    protected void showCrewUnavailableDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.available_crews_status_unavailable_status)
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * This activity is the listener, so the dialog leads to onClose (finish), onDismiss (restart)
     * or onSupportRequested.
     */
    protected void showBlackListDialog() {
        CrewSelectionListeners blackListDialog = new CrewSelectionListeners();
        blackListDialog.setListener(this);
        blackListDialog.setCancelable(false);

        blackListDialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Shown only when not already open and the screen is active. The call button appears only when
     * CallAvailability allows it; the close button exits the app; a cancel clears the guard after
     * 750 ms.
     */
    protected void showPaymentFailureDialog() {
        if (!paymentFailureDialogShown && isScreenActive()) {
            paymentFailureDialogShown = true;

            AlertDialogs.AlertDialogBuilder paymentFailureDialog = new AlertDialogs.AlertDialogBuilder(this);
            paymentFailureDialog.setTitle(R.string.finish_order_activity_payment_failure_title);
            paymentFailureDialog.setMessage(R.string.no_internet_connection);
            if (CallAvailability.isAvailable()) {
                paymentFailureDialog.setPositiveButton(R.string.call_and_exit_dialog_call_btn, this::callSupportAndExit);
            }
            paymentFailureDialog.setNegativeButton(R.string.app_error_dialog_btn, this::exitApp);
            paymentFailureDialog.setCancelable(false);
            paymentFailureDialog.setOnCancelListener(this::scheduleResetPaymentDialogFlag);

            // This tag is the one dismissPaymentFailureDialog removes.
            paymentFailureDialog.show("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        }
    }

    /**
     * Every button is delegated to the given InitialView. The call button appears only with a
     * non-empty office phone label, and the city-offer button when that offer is enabled or
     * active.
     */
    public void showNetworkErrorDialog(InitialView view) {
        AlertDialogs.AlertDialogBuilder dialog = new AlertDialogs.AlertDialogBuilder(this);
        dialog.setTitle(R.string.dialog_alert_title);
        dialog.setMessage(R.string.dialog_network_error_msg);
        dialog.setPositiveButton(R.string.dialog_network_error_neutral_btn, view::onNetworkErrorNeutralClick);
        if (!TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getOfficePhoneLabel())) {
            dialog.setNeutralButton(R.string.call_and_exit_dialog_call_btn, view::onCallClick);
        }
        if ((LocationProvider.getInstance().isCityOfferEnabled()
                || LocationProvider.getInstance().isCityOfferActive())) {
            dialog.setCustomButton(R.string.dialog_city_offer_btn, view::onCityOfferClick);
        }
        dialog.setNegativeButton(R.string.dialog_network_error_positive_btn, view::onNetworkErrorPositiveClick);
        dialog.setCancelable(false);
        dialog.show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Like showCancelErrorDialog: the button and a cancel both run the callback, and a null
     * callback is skipped.
     */
    protected void showPaymentSuccessDialog(BaseActivity.Callback callback) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_finish_order_payment_success)
                .setPositiveButton(R.string.app_error_dialog_btn, () -> invokeOnSuccessPositive(callback))
                .setCancelable(false)
                .setOnCancelListener(() -> invokeOnSuccessCancel(callback))
                .show(null);
    }

    /**
     * Non-cancelable, so the wait ends only through the listener.
     */
    protected void showPhoneCallBackWaitDialog(PhoneCallBackWaitDialog.Type screen, PhoneCallBackWaitDialog.Listener listener) {
        PhoneCallBackWaitDialog dialog = new PhoneCallBackWaitDialog(screen, listener);
        dialog.setCancelable(false);
        dialog.showDialog(getSupportFragmentManager(), "PHONE_CALL_BACK_WAIT_DIALOG_TAG");
    }

    /**
     * Starts at most one session check at a time; calls while authErrorHandled is true are
     * ignored.
     */
    public void onAuthError() {
        if (!authErrorHandled) {
            authErrorHandled = true;
            verifyStoredPhone();
        }
    }

    /**
     * onUnauthorized, logout, handleUnauthorized and startLogout all lead here, so each one starts
     * the same guarded session check.
     */
    public void onUnauthorized() {
        onAuthError();
    }

    public void logout() {
        onUnauthorized();
    }

    /** A view or adapter hosted here got an unauthorized answer: the session check starts. */
    public void handleUnauthorized() {
        onUnauthorized();
    }

    public void startLogout() {
        onUnauthorized();
    }


    /**
     * The flag is set before the async load starts, so calls made while a load is running return
     * at once; onPollsLoadError or an empty result clears it again.
     */
    protected void loadPollsIfNeeded() {
        if (PollsRepository.getInstance().isPollsLoaded()) {
            return;
        }

        PollsRepository.getInstance().setPollsLoaded(true);

        disposables.add(PollsRepository.getInstance().loadStoredPolls()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(given -> onPollsLoaded((List) given), given -> onPollsLoadError(given)));
    }

    /**
     * Creates an OrderCostErrorDialog under the cost-changed tag; it is non-cancelable, so only
     * the listener closes it.
     */
    protected void showOrderCostChangedDialog(final OrderCostErrorDialog.OrderCostErrorListener listener) {
        DialogFragment orderCostChangedDialog = new OrderCostErrorDialog(listener);
        orderCostChangedDialog.setCancelable(false);
        orderCostChangedDialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Shows nothing when the data or its route info is null.
     */
    protected void showRouteInfoDialog(OrderForCreatingResponse.Data routeInfoData,
                                       BaseActivity.Callback okCallback,
                                       BaseActivity.Callback openRouteCallback,
                                       BaseActivity.Callback cancelCallback) {
        if (routeInfoData != null && routeInfoData.getRouteInfo() != null) {
            AlertDialogs.AlertDialogBuilder dialog = new AlertDialogs.AlertDialogBuilder(this);
            dialog.setTitle(R.string.dialog_alert_title);
            dialog.setMessage(routeInfoData.message);
            // Button mapping: the negative button runs okCallback, the neutral one, added only
            // when canCreateOrder is true, runs openRouteCallback, and the positive one runs
            // cancelCallback.
            dialog.setNegativeButton(R.string.validate_dialog_positive_btn, () -> invokeOnRouteOk(okCallback));
            if (routeInfoData.canCreateOrder) {
                dialog.setNeutralButton(R.string.validate_dialog_negative_btn, () -> invokeOnRouteNegative(openRouteCallback));
            }
            dialog.setPositiveButton(R.string.app_error_dialog_btn, () -> invokeOnRouteNeutral(cancelCallback));
            dialog.setCancelable(false);
            dialog.show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    /** Closes every dialog shown by this screen and drops the queued ones, as when the session ended. */
    public void closeDialogs() {
        pendingDialogs.clear();
        // dismissAllowingStateLoss lets this loop close fragments even after the activity state
        // was saved.
        for (androidx.fragment.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The fragment is not shown now; onResume adds it on the next resume.
     */
    public void queueDialog(DialogFragment dialogFragment) {
        pendingDialogs.add(dialogFragment);
    }

    /**
     * Removes the dialog under the tag shared by the uncombined-order and wrong-departure dialogs,
     * so a combined notice replaces either; the order id and flags are not used.
     */
    protected void showCombinedOrderDialog(long orderId, boolean wasCombined, boolean isPreOrder) {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "e68079ce-8072-4e2f-8aa9-b767a91d4595");

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.combined_order_header)
                .setMessage(R.string.combined_order_message)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show("54359fd6-92a5-4dda-8ed9-e0d3d342b896");
    }

    /**
     * Removes the combined-order dialog first, so only one of the pair is on screen.
     */
    protected void showUncombinedOrderDialog(long orderId, boolean wasCombined, boolean isPreOrder) {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "54359fd6-92a5-4dda-8ed9-e0d3d342b896");

        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.uncombined_order_header)
                .setMessage(R.string.uncombined_order_message)
                .setPositiveButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show("e68079ce-8072-4e2f-8aa9-b767a91d4595");
    }

    /**
     * Resets location state and the application provider's session, then opens InitialActivity and
     * closes this screen.
     */
    protected void restartToInitial() {
        LocationProvider.getInstance().reset();
        ApplicationProvider.getInstance().logout();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    protected void showExitConfirmation() {
        DialogFragment dialog = new ExitConfirmDialog(DialogsActivity::exitRuntime);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), ExitConfirmDialog.TAG);
    }

    /**
     * Prefers an email to the company when isCompanyEmailUsable allows it, else calls the display
     * phone if one exists; the screen closes in every case.
     */
    @Override
    public void onSupportRequested() {
        VtmInfo vtmInfo = LocationProvider.getInstance().getVtmInfo();
        if (isCompanyEmailUsable()) {
            String supportEmail = TaxiCompanyRepository.getInstance().getCompanyEmail(vtmInfo);
            UrlOpener.sendEmail(this, String.format("mailto:%s", supportEmail));
        } else {
            String support = TaxiCompanyRepository.getInstance().getPhoneForDisplay(vtmInfo);

            if (support != null) {
                PhoneUtils.call(this, support);
            }
        }
        finish();
    }

    /**
     * A null throwable shows nothing, so callers may pass the error field of any result.
     */
    protected void handlePaymentErrorIfPresent(Throwable e,
                                               BaseActivity.Callback cancelListener) {
        if (e == null) {
            return;
        }

        handlePaymentError(e, cancelListener);
    }

    /**
     * Its button restarts the app through restartApp.
     */
    protected void showWrongAuthDialog() {
        if (!authErrorShown) {
            authErrorShown = true;
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.wrong_auth_dialog_msg)
                    .setPositiveButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::restartApp)
                    .setCancelable(false)
                    .show(AlertDialogs.AlertDialogBuilder.generateTag());
        }
    }

    /**
     * Same exit path as the not-registered dialog, with a different message.
     */
    protected void showMobileAppNotAllowedDialog() {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setPositiveButton(R.string.app_error_dialog_btn, this::closeOnMobileAppNotAllowed)
                .setCancelable(false)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * Returns with no dialog when the crew type or uncreated order is missing, and checks only
     * orders that are not for now. The warning opens when the departure calendar from
     * PreOrderDates for the current crew lies before the order's departure time.
     */
    protected void checkDepartureTimeWarning(AlertDialogs.Callback positiveListener, AlertDialogs.Callback cancelListener) {
        CrewType crew = CrewTypeRepository.getInstance().getCurrentCrewType();
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        if (crew == null || order == null) {
            return;
        }

        if (!order.isDepartureTimeNow()) {
            Date departureTime = order.getDepartureTimeInDateFormat();
            Calendar now = MenuSelectPreOrderView.PreOrderDates.getDepartureCalendar(true, crew);
            if (now.getTime().before(departureTime)) {
                String wrongDepartureTimeMsg = buildWrongDepartureMessage();
                showWrongDepartureTime(wrongDepartureTimeMsg, positiveListener, cancelListener);
            }
        }
    }

    /**
     * Non-cancelable with a single custom button, so the listener is the only way out.
     */
    public void showTaxiCompanySelectDialog(AlertDialogs.Callback listener) {
        new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setCancelable(false)
                .setMessage(R.string.wrong_auth_error_msg)
                .setCustomButton(getString(R.string.activity_taxi_company_select_button), listener)
                .show(null);
    }

    /**
     * Disposing before super.onDestroy stops callbacks from reaching a destroyed activity; the
     * null check skips a second dispose.
     */
    @Override
    protected void onDestroy() {
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }

        super.onDestroy();
    }

    /**
     * Drains the queue in the order dialogs were queued, committing with state loss allowed. An
     * IllegalStateException is logged and ends the loop; fragments not yet removed stay queued for
     * the next resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingDialogs != null) {
            try {
                while (!pendingDialogs.isEmpty()) {
                    DialogFragment d = (DialogFragment) pendingDialogs.remove(0);
                    getSupportFragmentManager().beginTransaction().add(d, null).commitAllowingStateLoss();
                }
            } catch (IllegalStateException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
    }

    /**
     * Clears the guard at once, so the next payment failure can show the dialog again without
     * waiting for the delayed reset.
     */
    protected void dismissPaymentFailureDialog() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        paymentFailureDialogShown = false;
    }

    public void ignoreAction() {
    }

    /**
     * Ticks every second on the main thread after a first delay of one second. With an
     * OrderCostChangedDialog the timer shows 5 down to 0 and on the seventh tick reaches -1, where
     * updateCountdown closes the dialog and runs the action. A second call overwrites
     * countdownDisposable, though the first subscription stays in disposables.
     */
    protected void startCountdown(final DialogFragment dialog, final Runnable action) {
        countdownDisposable = Flowable.interval(1000L, 1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(sec -> countdownTick(dialog, action, sec))
                .subscribe(ignored -> { }, e -> ErrorLogger.getInstance().log(e));
        disposables.add(countdownDisposable);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an ExitActivity already in the task come forward and closes
     * the activities above it.
     */
    protected void startExitActivity() {
        final Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Returns the limit of 60 minus the first delay under that limit: primary 20 gives 40; primary
     * null or at least 60 with secondary 45 gives 15; when neither delay is under 60 the result is
     * null.
     */
    protected Long getRetryDelay() {
        final Long primaryDelay = LocationProvider.getInstance().getPrimaryDelay();
        final Long secondaryDelay = LocationProvider.getInstance().getSecondaryDelay();
        final Long requestTimeout = 60L;

        if (primaryDelay != null && primaryDelay < requestTimeout) {
            return Math.abs(requestTimeout - primaryDelay);
        } else if (secondaryDelay != null && secondaryDelay < requestTimeout) {
            return Math.abs(requestTimeout - secondaryDelay);
        } else {
            return null;
        }
    }
}
