/*
 * Runs a fixed chain of pre-order checks in runOrderChecks. Most failing checks open at most one
 * dialog, report false through the caller's ResultCallback and stop the pass; runOrderChecks
 * reports true only after every check passes. Dialog buttons call handlers that record the user's
 * answer in a decision flag and rerun the checks with the stored pendingCallback, so each pass
 * gets past the steps already answered. Per-dialog shown flags keep a dialog from opening twice.
 * The listeners bound by attachDialogListeners clear those flags 100 or 750 ms after the dialog
 * closes, and subclasses supply the hooks for address, entrance, offer and auction actions.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.activities.FireBaseActivity;

import app.analytics.Analytics;
import app.auth.AuthManager;
import bonus.BonusUtils;
import app.client.ClientInfoRepository;
import app.radius.TaxiCompanyRepository;
import app.dialogs2.OrderCostChangedDialog;
import crews.CrewRepository;
import app.settings.CrewTypeRepository;
import alerts.AlertDialogs;
import dialogs.BaseDialogFragment;
import gps.GpsSettings;
import location.LocationProvider;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import time.TimeProvider;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.math.BigDecimal;
import java.util.List;

/**
 * Абстрактная база с проверками перед созданием заказа.
 *
 * <p>Каждый диалог проверки показывается один раз, пока установлен его флаг.
 * Флаг сбрасывается с задержкой после закрытия или отмены диалога.</p>
 *
 * <p>{@link #onPause()} запрещает привязку обработчиков к диалогам,
 * {@link #onResume()} разрешает её снова.</p>
 */
public abstract class OrderChecksActivity extends FireBaseActivity implements OrderCostChangedDialog.OrderCostChangedListener {

    // --- Переопределяемые хуки ---

    /** Открыть оферту по ссылке. */
    protected abstract void showOfferUrl();
    /** Вызывается при закрытии диалога оферты основной кнопкой. */
    protected abstract void onOfferDeclinedHook();
    /** Вызывается после показа диалога ввода подъезда. */
    protected abstract void showEntranceHint();
    /** Действие при выходе стоимости аукциона за границы диапазона. */
    protected abstract void onAuctionPriceOutOfRange();
    /** Действие при запросе ввода подъезда. */
    protected void onEntranceRequestedCore() {}
    /** Запрос ввода адреса с указанным индексом. */
    public void onAddressIndexRequired(AddressIndex addressIndex) {}
    /** Отказ от ввода подъезда. */
    public void onEntranceSkipped() {}
    /** Закрытие диалога проверки без продолжения. */
    public void onDialogDismissed() {}

    // --- Итог callback-цепочки ---
    /**
     * {@code result=true} — все проверки пройдены, заказ можно создавать.
     * {@code false} — проверка не пройдена или ожидается действие пользователя.
     */
    public interface ResultCallback {
        /**
         * Called at most once per pass. runOrderChecks returns without calling it when the
         * activity is not resumed and when it opens the offer dialog of step 17, so a caller must
         * not count on a reply for every call.
         */
        void onResult(boolean result);
    }

    // --- Поля состояния ---
    private boolean paused;

    /** Пользователь уже выбрал оплату. */
    private boolean paymentChosen;

    /** Пользователь уже принял или отклонил бонусы. */
    private boolean bonusDecided;

    /** Пользователь согласился продолжить после нестрогой проверки адресов. */
    private boolean addressCheckSkipped;

    /** Пользователь подтвердил часовой пояс. */
    private boolean timezoneConfirmed;

    /** Пользователь запросил выбор службы такси. */
    private boolean crewSearchRequested;

    /** Пользователь подтвердил изменённую стоимость. */
    private boolean costChangeConfirmed;

    // --- Флаги показанных диалогов ---
    private boolean entranceDialogShown;
    /**
     * Shown flags are tested in two ways. Steps 1, 17 and 18 test their flag in the step's own
     * condition, so while it is set that step is skipped and later steps run. The other dialog
     * steps test it inside, so while it is set they still stop the pass with false but open no
     * dialog.
     */
    private boolean costChangedDialogShown;
    private boolean radiusDialogShown;
    private boolean nonStrictDialogShown;
    private boolean priorOrderDialogShown;
    private boolean offerDialogShown;
    private boolean crewNotFoundDialogShown;
    private boolean bonusDialogShown;
    private boolean timezoneDialogShown;
    private boolean paymentConfirmDialogShown;
    private boolean paymentMethodDialogShown;
    private boolean cancelDialogShown;
    private boolean strictAddressDialogShown;
    private boolean addressDialogShown;

    /** Callback текущей цепочки проверок. */
    private ResultCallback pendingCallback;

    /** Реализация по умолчанию пуста. */
    @Override
    public void onCancelled() {}

    /**
     * Called by OrderCostChangedDialog when the user accepts the new cost. The flag is set both
     * here and in OrderFacade, so the rerun skips step 18 and can reach the final true.
     */
    @Override
    public void onConfirmed() {
        costChangeConfirmed = true;
        OrderFacade.getInstance().setCostChangeConfirmed(true);
        // The rerun reports to the callback stored by the last pass. It runs before the disposal
        // below, so anything it adds to the same disposables is disposed right after.
        runOrderChecks(pendingCallback);
        // The field is read into a local and then set to null, so clearCostChangedFlag, which
        // disposes the same field, finds nothing left to dispose.
        CompositeDisposable disposables = this.disposables;
        if (disposables != null) {
            disposables.dispose();
            this.disposables = null;
        }
    }

    /**
     * Проверка адреса подачи перед заказом.
     *
     * @param callback результат проверки: true — можно создавать заказ
     */
    protected void checkAddressBeforeOrder(ResultCallback callback) {
        // Stored first, so any dialog handler that later reruns the checks reports to this
        // callback.
        pendingCallback = callback;
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        // An empty departure returns false. A call made while strictAddressDialogShown is set
        // (the warning is open or closed less than 100 ms ago) shows no second warning.
        if (departure != null && !departure.isEmptyAddress()) {
            // A filled departure address passes at once. resetAllOrderFlags also clears the
            // decision flags, so the next runOrderChecks asks every question again.
            resetAllOrderFlags();
            callback.onResult(true);
            return;
        }

        if (strictAddressDialogShown) {
            callback.onResult(false);
            return;
        }

        // Set before the dialog is shown, so a call that arrives while it is open returns false at
        // the check above instead of stacking a second warning.
        strictAddressDialogShown = true;

        // The warning only informs: its single button has no action and it is not cancelable, so
        // that button is the only way to close it.
        AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildStrictAddressMessage())
                .setPositiveButton(R.string.app_ok, null)
                .setCancelable(false)
                .create(DIALOG_STRICT_CHECK);
        // Passing false makes the fragment non-cancelable. The tag is also what removeAllDialogs
        // uses to dismiss it.
        showDialogFragment(dialog, false, DIALOG_STRICT_CHECK);
        // When the activity is paused or not resumed, no listener is bound.
        // strictAddressDialogShown then stays set until resetAllOrderFlags runs, and later calls
        // return false without a dialog.
        attachDialogListeners(dialog.getDialog(), DIALOG_STRICT_CHECK, () -> dialog.dismiss());

        // False is reported while the warning is still on screen, and nothing reruns when it
        // closes.
        callback.onResult(false);
    }

    /**
     * Основной алгоритм проверок перед созданием заказа.
     * Результат всегда передаётся через callback.
     *
     * @param callback результат проверки: true — все проверки пройдены
     */
    protected void runOrderChecks(ResultCallback callback) {
        // When the activity is not resumed nothing happens: no dialog, no callback, and
        // pendingCallback keeps the previous callback.
        if (!isResumed()) return;

        // Every handler below that calls runOrderChecks(pendingCallback) reports to this callback,
        // so the latest caller receives the final result.
        pendingCallback = callback;

        // The singletons are read once per pass. orderFacade is also captured by the button
        // lambdas of steps 5 and 12.
        OrderFacade orderFacade = OrderFacade.getInstance();
        UncreatedOrder order = orderFacade.getUncreatedOrder();
        LocationProvider locationProvider = LocationProvider.getInstance();
        GpsSettings geoSettings = GpsSettings.getInstance();

        // A blocked or a suspended order stops the pass with false and no dialog, and leaves every
        // flag as it was.
        if (CrewTypeRepository.getInstance().isOrderBlocked()) {
            callback.onResult(false);
            return;
        }

        if (CrewTypeRepository.getInstance().isOrderSuspended()) {
            callback.onResult(false);
            return;
        }

        // 1. Отложенный заказ + аукцион
        if (!priorOrderDialogShown
            && order != null
            && order.isPrior()
            && (orderFacade.hasPreliminaryInfo() || PaymentManager.getInstance().isAuctionEnabled())) {

            // The flag is part of the step's condition, so once it is set this step is skipped.
            // Later passes go on to step 2 until the flag is cleared 750 ms after the dialog
            // closes, or by resetAllOrderFlags.
            priorOrderDialogShown = true;
            // A prior order can't be combined with preliminary cost info or an enabled auction.
            // The dialog only informs; its button has no action.
            AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.auction_pre_order_error)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .create(DIALOG_PRIOR_ORDERS);
            showDialogFragment(dialog, false, DIALOG_PRIOR_ORDERS);
            attachDialogListeners(dialog.getDialog(), DIALOG_PRIOR_ORDERS, () -> dialog.dismiss());

            callback.onResult(false);
            return;
        }

        // Either value may be null, and each use below checks for null first.
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();

        // 2. Диапазон стоимости аукциона
        boolean hasAuctionSetup =
                PaymentManager.getInstance().isAuctionEnabled()
                || orderFacade.hasPreliminaryInfo();

        // A bound of 0 applies no limit, because the range test below uses a bound only when it is
        // above 0. With no crew type both bounds are 0 and neither limit applies.
        double auctionMinCost = crewType != null ? getAuctionMinCost(crewType) : 0;
        double auctionMaxCost = crewType != null ? getAuctionMaxCost(crewType) : 0;

        if (hasAuctionSetup
            && crewType != null
            && crewType.canUseAuctionOrders()
            && clientInfo != null
            && clientInfo.canUseAuctionOrders()) {

            // This is the auction cost if positive, otherwise the preliminary cost for the
            // selected crew type, otherwise 0.
            double orderCost = getCurrentOrderCost();

            // Example with min 300 and max 600: a cost of 250 or 650 fails and 450 passes. With
            // max 0, a cost of 10000 passes as long as it is at least 300. A cost of 0 fails
            // whenever min is above 0.
            if ((orderCost < auctionMinCost && auctionMinCost > 0)
                || (orderCost > auctionMaxCost && auctionMaxCost > 0)) {

                // False is reported first, and the hook runs 250 ms later on this thread's looper.
                // No flag guards this step, so every pass that reaches it posts the hook again.
                callback.onResult(false);
                Handler handler = new Handler();
                handler.postDelayed(this::onAuctionPriceOutOfRange, 250);
                return;
            }
        }

        // 3. Лимит активных заказов
        if (orderFacade.getActiveOrdersCount() >= orderFacade.getMaxActiveOrdersCount()) {
            // Marks order creation as stopped before the warning, as step 4 and the first showing
            // in step 14 also do.
            orderFacade.setOrderCreating(false);

            // Shown without a tag or a shown flag, so this warning appears on every pass that
            // reaches the step and removeAllDialogs can't dismiss it.
            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.orders_max_limit_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null);
            // All decision and shown flags are cleared, so once the user lowers the active order
            // count every question is asked again.
            resetAllOrderFlags();
            callback.onResult(false);
            // Here the callback runs before the selected crew is cleared, while step 4 clears it
            // first. A callback that reads the order's crew therefore sees a different state in
            // the two cases.
            clearSelectedCrew();
            return;
        }

        // 4. Время в прошлом
        if (TimeProvider.getInstance().isOrderTimeInPast()) {
            // Same handling as step 3, for an order time that lies in the past.
            orderFacade.setOrderCreating(false);

            new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.activity_main_order_in_past_warning)
                    .setPositiveButton(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .show(null);
            resetAllOrderFlags();
            clearSelectedCrew();
            callback.onResult(false);
            return;
        }

        // 5. Строгая проверка адресов
        if (!orderFacade.isStrictAddressesCheckPassed()) {
            // Steps 5, 6 and 7 share addressDialogShown and the DIALOG_ADDRESS_MISSING tag, so at
            // most one address dialog is open. A pass within 750 ms of its closing returns false
            // without a dialog.
            if (!addressDialogShown) {
                addressDialogShown = true;

                // The positive button asks for the address that failed the strict check, and the
                // negative button calls the onDialogDismissed hook. Neither one reruns the checks
                // in this class.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(buildStrictAddressMessageWithOrder())
                    .setPositiveButton(R.string.enter_entrance_msg, () -> onEntranceAddressChosen(orderFacade))
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_ADDRESS_MISSING);
                showDialogFragment(dialog, false, DIALOG_ADDRESS_MISSING);
                // The runnable only dismisses the fragment. The flag reset comes from the
                // listeners that attachDialogListeners binds for this tag.
                attachDialogListeners(dialog.getDialog(), DIALOG_ADDRESS_MISSING, () -> dialog.dismiss());
            }

            // False is returned both when a dialog was just opened and when one is already shown.
            callback.onResult(false);
            return;
        }

        // 6. Адреса для аукциона
        if (isAddressMissingForAuction()) {
            // Reached only when the strict check passed and an auction in use lacks the departure
            // or arrival address; see isAddressMissingForAuction.
            if (!addressDialogShown) {
                addressDialogShown = true;

                // Despite its name, requestDepartureAddress asks for whichever address is missing
                // first, checking departure before arrival.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(buildAddressCheckMessage())
                    .setPositiveButton(R.string.enter_entrance_msg, () -> requestDepartureAddress())
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_ADDRESS_MISSING);
                showDialogFragment(dialog, false, DIALOG_ADDRESS_MISSING);
                attachDialogListeners(dialog.getDialog(), DIALOG_ADDRESS_MISSING, () -> dialog.dismiss());
            }

            callback.onResult(false);
            return;
        }

        // 7. Оба адреса обязательны для типа экипажа
        if (isAddressMissingForCashless()) {
            // Same flow as step 6, for crew types that require both addresses whether or not an
            // auction is used.
            if (!addressDialogShown) {
                addressDialogShown = true;

                // requestArrivalAddress also uses findMissingAddressIndex, so here too a missing
                // departure is asked for first.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(buildAddressCheckMessage())
                    .setPositiveButton(R.string.enter_entrance_msg, () -> requestArrivalAddress())
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_ADDRESS_MISSING);
                showDialogFragment(dialog, false, DIALOG_ADDRESS_MISSING);
                attachDialogListeners(dialog.getDialog(), DIALOG_ADDRESS_MISSING, () -> dialog.dismiss());
            }

            callback.onResult(false);
            return;
        }

        // 8. Нестрогая проверка адресов
        if (!orderFacade.isNonStrictAddressesCheckPassed() && !addressCheckSkipped) {
            // Once onAddressCheckSkipped sets addressCheckSkipped, this step is passed until
            // resetAllOrderFlags clears the flag.
            if (!nonStrictDialogShown) {
                nonStrictDialogShown = true;

                // OK means the user accepts the non-strict warning and continues, and the rerun
                // then passes this step.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(buildNonStrictAddressMessage())
                    .setPositiveButton(R.string.app_ok, this::onAddressCheckSkipped)
                    .setCancelable(true)
                    .create(DIALOG_ADDRESS_MISSING);
                // Unlike the other checks, this fragment is cancelable, so a back press or outside
                // touch cancels it. A cancelled Dialog is also dismissed, so both bound listeners
                // run and both schedule the 750 ms reset. The dialog is shown and bound under
                // DIALOG_NON_STRICT_CHECK, which is also the tag removeAllDialogs uses to find it.
                showDialogFragment(dialog, true, DIALOG_NON_STRICT_CHECK);
                attachDialogListeners(dialog.getDialog(), DIALOG_NON_STRICT_CHECK, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 9. Подъезд
        if (orderFacade.isEntranceRequired() && orderFacade.isEntranceEmpty()) {
            // The pass stops while an entrance is required and empty. Entering one is left to the
            // subclass hooks, which decide whether to rerun the checks.
            if (!entranceDialogShown) {
                entranceDialogShown = true;

                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.address_editable_entrance_required_dialog_msg)
                    .setPositiveButton(R.string.enter_entrance_msg, this::onEntranceRequested)
                    .setNegativeButton(R.string.app_error_dialog_btn, this::onEntranceSkipped)
                    .setCancelable(false)
                    .create(DIALOG_ENTRANCE_REQUIRED);
                showDialogFragment(dialog, false, DIALOG_ENTRANCE_REQUIRED);
                attachDialogListeners(dialog.getDialog(), DIALOG_ENTRANCE_REQUIRED, () -> dialog.dismiss());
                // The hint hook runs only when the dialog is newly opened, not on passes that find
                // it already shown.
                showEntranceHint();
            }
            callback.onResult(false);
            return;
        }

        // 10. Радиус такси
        if (!TaxiCompanyRepository.getInstance().isInRadius(
                orderFacade.getDepartureAddress(),
                locationProvider.getLastLocation(),
                geoSettings.getCenter(),
                geoSettings.getRadiusKm() * 1000)) {

            // The radius is passed as getRadiusKm() times 1000, so 2.5 becomes 2500. The departure
            // address, last known location and center are passed as they are, null or not.
            if (!radiusDialogShown) {
                radiusDialogShown = true;

                // The OK button only calls the onDialogDismissed hook, and no rerun follows.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.not_in_radius_of_taxi)
                    .setPositiveButton(R.string.app_ok, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_OUT_OF_RADIUS);
                showDialogFragment(dialog, false, DIALOG_OUT_OF_RADIUS);
                attachDialogListeners(dialog.getDialog(), DIALOG_OUT_OF_RADIUS, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 11. Безналичный платёж
        PaymentManager paymentManager = PaymentManager.getInstance();
        // The offer is made only while cash is selected and the user hasn't answered yet. Either
        // answer sets paymentChosen, so the rerun passes this step.
        if (paymentManager.isCashlessOfferAvailable()
            && paymentManager.isCashPayment()
            && !paymentChosen) {

            if (!paymentConfirmDialogShown) {
                paymentConfirmDialogShown = true;
                // The message is null when there is no client info; see buildCashlessOfferMessage.
                String message = buildCashlessOfferMessage(ClientInfoRepository.getInstance().getClientInfo());

                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_confirmation_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_yes, this::onCashlessConfirmed)
                    .setNegativeButton(R.string.app_no, this::onCashSelected)
                    .setCancelable(false)
                    .create(DIALOG_PAYMENT_CONFIRM);
                showDialogFragment(dialog, false, DIALOG_PAYMENT_CONFIRM);
                attachDialogListeners(dialog.getDialog(), DIALOG_PAYMENT_CONFIRM, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 12. Бонусы
        if (PaymentManager.getInstance().isBonusOfferAvailable() && !bonusDecided) {
            // Asked until the user accepts or declines; bonusDecided then lets the rerun pass.
            if (!bonusDialogShown) {
                bonusDialogShown = true;
                // BigDecimal.valueOf builds the value from the double's decimal string form, so
                // 150.5 becomes exactly 150.5.
                BigDecimal bonusSum = BigDecimal.valueOf(BonusUtils.getAvailableBonusSum());
                String message = BonusUtils.formatBonusString(R.string.dialog_bonus_hint_msg, bonusSum.doubleValue());

                // The BonusUtils text goes through String.format once more, with the BigDecimal;
                // if no format specifier is left in it, the extra argument is ignored. Yes
                // accepts, the neutral No declines, and Cancel calls onAuctionCancelled, which
                // stops order creation.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_confirmation_title)
                    .setMessage(String.format(message, bonusSum))
                    .setPositiveButton(R.string.app_yes, this::onBonusAccepted)
                    .setNeutralButton(R.string.app_no, this::onBonusDeclined)
                    .setNegativeButton(R.string.app_cancel, () -> onAuctionCancelled(orderFacade))
                    .setCancelable(false)
                    .create(DIALOG_USE_BONUS);
                showDialogFragment(dialog, false, DIALOG_USE_BONUS);
                attachDialogListeners(dialog.getDialog(), DIALOG_USE_BONUS, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 13. Экипажи не найдены
        List crews = CrewRepository.getInstance().getCrews();
        if (order != null
            && !order.isPrior()
            && orderFacade.isCrewsCheckRequired()
            && crews != null
            && crews.isEmpty()
            && !crewSearchRequested) {

            // Reached only when all of these hold: the order is not prior, a crew check is
            // required, the loaded crew list is empty, and the user hasn't already asked to choose
            // a taxi company. A null list skips the step.
            if (!crewNotFoundDialogShown) {
                crewNotFoundDialogShown = true;

                // The positive button sets crewSearchRequested and reruns, and that pass gets
                // through this step. Cancel only calls onDialogDismissed.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.crews_not_found_warning_text_2)
                    .setPositiveButton(R.string.activity_taxi_company_select_button, this::onCrewSearchRequested)
                    .setNegativeButton(R.string.app_cancel, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_NO_CREWS);
                showDialogFragment(dialog, false, DIALOG_NO_CREWS);
                attachDialogListeners(dialog.getDialog(), DIALOG_NO_CREWS, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 14. Телефон для звонка
        String phoneToDial = orderFacade.getPhoneToDial();
        // An empty phone to dial passes. Otherwise the phone must match the signed-in phone, as
        // judged by AuthManager.isSamePhone.
        if (!TextUtils.isEmpty(phoneToDial)
            && !AuthManager.getInstance().isSamePhone(phoneToDial, AuthManager.getInstance().getPhone())) {

            if (!cancelDialogShown) {
                cancelDialogShown = true;
                // Order creation is marked stopped only when the dialog is first opened, not on
                // passes that find it already shown.
                orderFacade.setOrderCreating(false);

                // Both buttons call hooks that are empty in this class, so without an override,
                // closing the dialog only schedules the flag reset.
                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialRequested)
                        .setNegativeButton(R.string.app_cancel, this::onPhoneDialCancelled)
                        .setCancelable(false)
                        .create(DIALOG_ADDRESS_CONFIRM_CANCEL);
                showDialogFragment(dialog, false, DIALOG_ADDRESS_CONFIRM_CANCEL);
                attachDialogListeners(dialog.getDialog(), DIALOG_ADDRESS_CONFIRM_CANCEL, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 15. Часовой пояс
        if (order != null
            && !timezoneConfirmed
            && order.isPrior()
            && !order.isDepartureTimeNow()
            && !TimeProvider.getInstance().getCurrentTimeZone().equals(order.getDepartureTimezone())) {

            // Asked only for a prior order with a fixed departure time whose timezone differs from
            // the one TimeProvider reports as current. It stops being asked once
            // onTimezoneConfirmed sets timezoneConfirmed.
            if (!timezoneDialogShown) {
                timezoneDialogShown = true;

                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_confirmation_title)
                    .setMessage(buildTimezoneWarningMessage())
                    .setPositiveButton(R.string.app_yes, this::onTimezoneConfirmed)
                    .setNegativeButton(R.string.app_no, this::onDialogDismissed)
                    .setCancelable(false)
                    .create(DIALOG_TIMEZONE_CHANGED);
                showDialogFragment(dialog, false, DIALOG_TIMEZONE_CHANGED);
                attachDialogListeners(dialog.getDialog(), DIALOG_TIMEZONE_CHANGED, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 16. Способ оплаты
        if (!PaymentManager.getInstance().hasAvailablePayments(clientInfo)
            && !PaymentManager.getInstance().getPaymentOptions().useQR()) {

            // Stops the pass when the client has no usable payment method and QR payment is off.
            // Both buttons call hooks that are empty here.
            if (!paymentMethodDialogShown) {
                paymentMethodDialogShown = true;

                AlertDialogs dialog = new AlertDialogs.AlertDialogBuilder(this)
                    .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(R.string.no_payments_available_dialog_msg)
                    .setPositiveButton(R.string.nav_item_payments_methods, this::onPaymentMethodsOpened)
                    .setNegativeButton(R.string.app_cancel, this::onPaymentCancelled)
                    .setCancelable(false)
                    .create(DIALOG_PAYMENT_METHOD_CHECK);
                showDialogFragment(dialog, false, DIALOG_PAYMENT_METHOD_CHECK);
                attachDialogListeners(dialog.getDialog(), DIALOG_PAYMENT_METHOD_CHECK, () -> dialog.dismiss());
            }
            callback.onResult(false);
            return;
        }

        // 17. Оферта
        if (!offerDialogShown
            && crewType != null
            && crewType.isUseClientAgreement()) {

            // As in step 1, the flag is part of the step's condition. This branch gives no
            // callback result; the result comes from a later pass started by a button.
            offerDialogShown = true;
            final String offerUrl = crewType.getAgreementOfferUrl();

            AlertDialogs.AlertDialogBuilder dialogBuilder = new AlertDialogs.AlertDialogBuilder(this);
            dialogBuilder.setTitle(R.string.offer_dialog_title);
            dialogBuilder.setMessage(crewType.getOfferText());
            // The negative button reruns with the callback captured here. offerDialogShown is
            // still set, so that pass skips this step and goes on to step 18.
            dialogBuilder.setNegativeButton(R.string.offer_dialog_negative, () -> proceedFromOffer(callback));

            // The view-offer button is added only for a URL that starts with http, which also
            // covers https. A null URL leaves it out.
            if (offerUrl != null && offerUrl.startsWith("http")) {
                dialogBuilder.setNeutralButton(R.string.offer_dialog_positive, this::onOfferAccepted);
                dialogBuilder.setNeutralButtonTextColor(R.color.dialog_offer_button_text_color);
            }

            // The main button and the view button both clear offerDialogShown without rerunning,
            // so the next pass opens the offer dialog again.
            dialogBuilder.setPositiveButton(R.string.app_error_dialog_btn, this::onOfferDismissed);
            dialogBuilder.setPositiveButtonTextColor(R.color.dialog_offer_button_text_color);
            dialogBuilder.setCancelable(false);

            AlertDialogs dialog = dialogBuilder.create(DIALOG_OFFER_NEEDED);
            showDialogFragment(dialog, false, DIALOG_OFFER_NEEDED);
            // For this tag only a cancel listener is bound, and the fragment is not cancelable.
            // Closing the dialog with a button therefore schedules no reset, and the button
            // handlers manage the flag themselves.
            attachDialogListeners(dialog.getDialog(), DIALOG_OFFER_NEEDED, () -> dialog.dismiss());
            return;
        }

        // 18. Изменение стоимости
        if (!costChangeConfirmed
            && !hasCrewsInList()
            && orderFacade.isCostCheckRequired()
            && getCostDifference() > 0
            && !costChangedDialogShown) {

            // The step runs only when all of these hold: the cost was not yet confirmed, the crew
            // list has no crews, a cost check is required, the cost difference is positive, and
            // this dialog isn't already flagged as shown.
            costChangedDialogShown = true;
            // The dialog reports back through this activity. Accepting calls onConfirmed, which
            // reruns the checks; onCancelled is empty here.
            OrderCostChangedDialog dialog = new OrderCostChangedDialog(getPreliminaryCost(), this);
            showDialogFragment(dialog, false, DIALOG_COST_CHANGED);
            // Because of the fall-through noted in attachDialogListeners, the listeners bound here
            // are those of the prior-order branch. costChangedDialogShown is cleared by the
            // observer on the next line.
            attachDialogListeners(dialog.getDialog(), DIALOG_COST_CHANGED, dialog::dismiss);
            // Clears costChangedDialogShown as soon as the fragment is destroyed, with no delay,
            // however the dialog was closed.
            attachDismissAction(dialog, () -> clearCostChangedFlagAfterDialog());
            callback.onResult(false);
            return;
        }

        // Все проверки пройдены — очищаем для повторного использования
        resetAllOrderFlags();
        // Reached only when no step stopped the pass. The flags were cleared just above, so the
        // next order starts with every question unanswered.
        callback.onResult(true);
    }

    // --- Приватные хелперы ---

    /** Повторить проверки после выбора в диалоге оферты. */
    private void proceedFromOffer(ResultCallback callback) {
        // Uses the callback captured when the offer dialog was built. It is the same as
        // pendingCallback unless a later pass stored another one.
        runOrderChecks(callback);
    }

    /** Показать диалоговое окно. */
    private void showDialogFragment(BaseDialogFragment dialog, boolean modal, String tag) {
        // A null dialog or an empty tag shows nothing, and the callers still report false.
        if (dialog == null || TextUtils.isEmpty(tag)) return;

        // The modal argument sets the fragment's cancelability directly: true lets a back press or
        // outside touch cancel it, false blocks both.
        dialog.setCancelable(modal);
        dialog.show(getSupportFragmentManager(), tag);
        // Runs the add transaction now, so the fragment is attached before callers fetch its
        // Dialog. attachDialogListeners binds nothing if that Dialog is null.
        getSupportFragmentManager().executePendingTransactions();
    }

    /** A view the screen hosts asked it to hide: handled as a back press. */
    public void onHide() {
        onBackPressed();
    }

    /** Runs the action once the dialog fragment goes away, however it was closed. */
    private void attachDismissAction(BaseDialogFragment dialog, Runnable action) {
        // Observes the fragment's own lifecycle, so the action runs when the fragment is
        // destroyed, whether it was dismissed, cancelled or removed by tag.
        dialog.getLifecycle().addObserver(new androidx.lifecycle.LifecycleEventObserver() {
            @Override
            public void onStateChanged(androidx.lifecycle.LifecycleOwner owner, androidx.lifecycle.Lifecycle.Event event) {
                if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
                    // The observer removes itself before acting, so the action runs exactly once.
                    owner.getLifecycle().removeObserver(this);
                    action.run();
                }
            }
        });
    }

    /** Закрыть все диалоги проверок. */
    protected void removeAllDialogs() {
        // Twelve of the fourteen dialog tags are dismissed here. The prior-order and offer dialogs
        // are not dismissed by this method.
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ADDRESS_MISSING);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_NON_STRICT_CHECK);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_USE_BONUS);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ENTRANCE_REQUIRED);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_OUT_OF_RADIUS);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_PAYMENT_CONFIRM);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_NO_CREWS);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_ADDRESS_CONFIRM_CANCEL);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_STRICT_CHECK);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_TIMEZONE_CHANGED);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_PAYMENT_METHOD_CHECK);
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), DIALOG_COST_CHANGED);
    }

    /** Включён ли аукцион с заданной стоимостью. */
    protected boolean isAuctionAvailable() {
        // True only with an enabled auction, a positive auction cost and a client allowed to use
        // auctions. It is one of the two tests in isAddressMissingForAuction.
        return PaymentManager.getInstance().isAuctionEnabled()
                && PaymentManager.getInstance().getAuctionCost() > 0
                && canUseAuctionOrders();
    }

    /** Доступен ли аукцион для клиента, заказа и типа экипажа. */
    protected boolean isAuctionAvailableForCrew() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        boolean clientAllowsAuction = clientInfo != null
            && clientInfo.canUseAuctionOrders();

        boolean orderAllowsAuction = OrderFacade.getInstance().isAuctionOrder();
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();

        // The client, the order itself and a selected crew type must all allow the auction. A null
        // client or crew type gives false.
        return clientAllowsAuction
                && orderAllowsAuction
                && crewType != null
                && crewType.canUseAuctionOrders();
    }

    /** Есть ли экипажи в загруженном списке. */
    protected boolean hasCrewsInList() {
        // Gives false when the list feature is off, and also when the list is null or empty. Step
        // 18 runs only when this is false.
        boolean listEnabled = CrewRepository.getInstance().isCrewsListEnabled();
        boolean result = false;
        if (listEnabled) {
            List crews = CrewRepository.getInstance().getCrews();
            if (crews != null && !crews.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    // --- Внутренние методы ---

    /** Может ли клиент использовать аукцион. */
    private boolean canUseAuctionOrders() {
        boolean hasPreliminaryInfo = OrderFacade.getInstance().hasPreliminaryInfo();
        CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        // By operator precedence, the last part reads: preliminary info exists, or a selected crew
        // type allows auctions. The client must allow auctions in either case.
        return clientInfo != null && clientInfo.canUseAuctionOrders()
                && (hasPreliminaryInfo || crewType != null && crewType.canUseAuctionOrders());
    }

    /** Минимальная стоимость аукциона. */
    private double getAuctionMinCost(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

        // The percent applies only when preliminary info exists and the percent is above 0.
        // Otherwise the crew type's fixed minimum is used.
        if (preliminaryInfo != null && crewType.getAuctionMinPercent() > 0) {
            double baseCost = getCrewCost(crewType, preliminaryInfo);
            // Example: base 400 and percent 25 give 400 - 100 = 300. Percent 150 would give -200,
            // which Math.max raises to 0, and step 2 then applies no lower bound.
            return Math.max(0.0, baseCost - baseCost / 100.0 * crewType.getAuctionMinPercent());
        }

        return crewType.getMinAuctionCost();
    }

    /** Максимальная стоимость аукциона. */
    private double getAuctionMaxCost(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

        // Same rule as the minimum: the percent applies only when preliminary info exists and the
        // percent is above 0, otherwise the fixed maximum is used.
        if (preliminaryInfo != null && crewType.getAuctionMaxPercent() > 0) {
            double baseCost = getCrewCost(crewType, preliminaryInfo);
            // Example: base 400 and percent 50 give 200 + 400 = 600. Nothing caps the result.
            return baseCost / 100.0 * crewType.getAuctionMaxPercent() + baseCost;
        }

        return crewType.getMaxAuctionCost();
    }

    /** Текущая стоимость заказа. */
    private double getCurrentOrderCost() {
        // A positive auction cost wins over any preliminary cost.
        double cost = PaymentManager.getInstance().getAuctionCost();
        if (cost > 0) {
            return cost;
        }

        // Without preliminary info, or without a selected crew type, the method falls through to
        // 0.
        if (OrderFacade.getInstance().hasPreliminaryInfo()) {
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeRepository.getInstance().getSelectedCrewType();
            if (preliminaryInfo != null && crewType != null) {
                return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            }
        }

        return 0;
    }

    /** Стоимость группы экипажа. */
    private double getCrewCost(CrewType crewType, OrderPreliminaryInfo preliminaryInfo) {
        // Shared by both auction bounds, so they compute from the same base cost.
        return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
    }

    /** Сообщение строгой проверки с подписью адреса подачи. */
    private String buildStrictAddressMessage() {
        // The departure label comes from the application context and is prefixed with a newline,
        // then placed in the template's format slot.
        String addressText = "\n" + TaxophoneApplication.instance()
                .getString(R.string.departure_address);
        return String.format(getString(R.string.dialog_strict_addresses_check_alert), addressText);
    }

    /** Сообщение нестрогой проверки адресов. */
    private String buildNonStrictAddressMessage() {
        // getString with an argument formats the template with the addresses text that OrderFacade
        // returns for the non-strict check.
        return getString(R.string.dialog_non_strict_addresses_check_alert,
                OrderFacade.getInstance().getNonStrictCheckAddresses());
    }

    /** Сообщение строгой проверки с адресами заказа. */
    private String buildStrictAddressMessageWithOrder() {
        // Same template as buildStrictAddressMessage, but filled with the addresses that failed
        // the strict check, after a newline.
        return String.format(
                getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + OrderFacade.getInstance().getStrictCheckAddresses());
    }

    /**
     * Текст предложения безналичной оплаты.
     *
     * @param clientInfo данные клиента
     * @return строка с названием клиента или null, если данных клиента нет
     */
    private String buildCashlessOfferMessage(ClientInfo clientInfo) {
        // Stays null when there is no client info, and the dialog is then built with a null
        // message.
        String title = null;

        if (clientInfo != null) {
            String clientName = clientInfo.getName();

            // Entity clients get the entity text. Family accounts get the family text: a simple
            // user, or a super user who has employees. Everyone else gets the individual text,
            // each with the client name inserted.
            if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                title = String.format(getString(R.string.dialog_cashless_offer_entity_msg), clientName);
            } else if (clientInfo.isFamilyAccountForSimpleUser()
                       || (clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees())) {
                title = String.format(getString(R.string.dialog_cashless_offer_family_msg), clientName);
            } else {
                title = String.format(getString(R.string.dialog_cashless_offer_individual_msg), clientName);
            }
        }
        return title;
    }

    /** Отмена в диалоге бонусов. */
    private void onAuctionCancelled(OrderFacade orderFacade) {
        // Cancel in the bonus dialog stops order creation and then calls the dismissal hook; no
        // rerun follows.
        orderFacade.cancelOrderCreating();
        onDialogDismissed();
    }

    /** Предупреждение о часовом поясе места подачи. */
    private String buildTimezoneWarningMessage() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // Returns an empty message when the order or its departure timezone is missing.
        if (order == null) return "";

        TaxophoneTimeZone newTimezone = order.getDepartureTimezone();
        if (newTimezone == null) return "";

        TimeProvider timeProvider = TimeProvider.getInstance();
        String template = getString(R.string.timezone_dialog_warning_mgs);
        // Fills the template with the departure time, formatted with the true flag, and with the
        // formatted departure timezone.
        return String.format(template,
                timeProvider.formatDateTime(order.getDepartureTimeInDateFormat(), true),
                timeProvider.formatTimeZone(newTimezone));
    }

    /** Для аукциона не хватает одного из адресов. */
    private boolean isAddressMissingForAuction() {
        AddressBeforeCreating arrival = OrderFacade.getInstance().getArrivalAddress();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        // Addresses are needed only when crew types don't allow auctions without them and either
        // availability test finds an auction possible.
        boolean auctionUsed = !CrewTypeRepository.getInstance().allowsAuctionWithoutAddresses()
            && (isAuctionAvailable() || isAuctionAvailableForCrew());

        // A null address counts the same as an empty one.
        return auctionUsed
            && (arrival == null || arrival.isEmptyAddress()
                || departure == null || departure.isEmptyAddress());
    }

    /** Тип экипажа требует оба адреса, а одного из них нет. */
    private boolean isAddressMissingForCashless() {
        AddressBeforeCreating arrival = OrderFacade.getInstance().getArrivalAddress();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        // Independent of payment and auction: when both addresses are required, any missing one
        // fails.
        return CrewTypeRepository.getInstance().isBothAddressesRequired()
            && (arrival == null || arrival.isEmptyAddress()
                || departure == null || departure.isEmptyAddress());
    }

    /** Запросить недостающий адрес (проверка аукциона). */
    private void requestDepartureAddress() {
        // Asks for the first missing address, checking departure before arrival. With none
        // missing, the hook gets null.
        onAddressIndexRequired(findMissingAddressIndex());
    }

    /** Сообщение о недостающем адресе. */
    private String buildAddressCheckMessage() {
        AddressBeforeCreating arrival = OrderFacade.getInstance().getArrivalAddress();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        String template = getString(R.string.dialog_auction_addresses_check_error);

        // Departure is checked first, so with both addresses missing the message names only the
        // departure address.
        if (departure == null || departure.isEmptyAddress()) {
            // Newlines are stripped from the label before it is inserted.
            return String.format(template,
                    getString(R.string.departure_address_lable).replaceAll("\n", ""));
        }
        if (arrival == null || arrival.isEmptyAddress()) {
            return String.format(template,
                    getString(R.string.arrival_address_lable).replaceAll("\n", ""));
        }
        // Empty when both addresses are present. Steps 6 and 7 call this only when one is missing,
        // using the same null-or-empty test.
        return "";
    }

    /** Запросить недостающий адрес (обязательные адреса типа экипажа). */
    private void requestArrivalAddress() {
        // Gives the same result as requestDepartureAddress.
        onAddressIndexRequired(findMissingAddressIndex());
    }

    /** Индекс первого незаполненного адреса или null. */
    private AddressIndex findMissingAddressIndex() {
        AddressBeforeCreating arrival = OrderFacade.getInstance().getArrivalAddress();
        AddressBeforeCreating departure = OrderFacade.getInstance().getDepartureAddress();

        // The order of the checks decides the answer: a missing departure is returned even when
        // the arrival is missing too.
        if (departure == null || departure.isEmptyAddress()) {
            return AddressIndex.DEPARTURE;
        }
        if (arrival == null || arrival.isEmptyAddress()) {
            return AddressIndex.ARRIVAL;
        }
        return null;
    }

    /** Запросить адрес, не прошедший строгую проверку. */
    private void onEntranceAddressChosen(OrderFacade orderFacade) {
        // Index 0 selects departure; every other value, including a negative one, selects arrival.
        onAddressIndexRequired(orderFacade.getInvalidAddressIndex() == 0 ? AddressIndex.DEPARTURE : AddressIndex.ARRIVAL);
    }

    // --- Обработчики действий пользователя ---

    /**
     * Пользователь принял бонусы.
     * Устанавливает bonusDecided, записывает настройки бонусов.
     */
    public void onBonusAccepted() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getClientInfo();
        // With no client info nothing changes: bonusDecided stays false and no rerun starts, so
        // step 12 asks again on a later pass.
        if (clientInfo == null) return;

        bonusDecided = true;

        // Bonus use is switched on first. The bonus amount is set only for clients using the
        // maximum or maximum-percent mode, and only when the available sum is above 0.
        PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);

        if (clientInfo.useBonusMax() || clientInfo.isUseBonusMaxPercent()) {
            double bonusSum = BonusUtils.getAvailableBonusSum();
            if (bonusSum > 0) {
                PaymentManager.getInstance().getPaymentOptions().setBonusSum(bonusSum);
            }
        }

        // The rerun comes before the analytics event, so the event is logged after the whole
        // synchronous pass, including any dialog that pass opens.
        runOrderChecks(pendingCallback);

        // Logs an event with an empty Bundle and flushes it right away.
        Analytics.getInstance().logEvent("on_bonus_active_dialog", new Bundle());
        Analytics.getInstance().flush();
    }

    /**
     * Пользователь отказался от использования бонусов.
     * Проверки запускаются повторно.
     */
    public void onBonusDeclined() {
        // Same as accepting, but bonus use is switched off and no amount is set.
        bonusDecided = true;
        PaymentManager.getInstance().getPaymentOptions().setUseBonus(false);
        runOrderChecks(pendingCallback);
    }

    /**
     * Пользователь отказался от безналичной оплаты.
     */
    public void onCashSelected() {
        // The offer is made while the payment is cash: declining it keeps cash and reruns the
        // checks. Otherwise nothing is rerun and all flags are reset.
        if (PaymentManager.getInstance().isCashPayment()) {
            paymentChosen = true;
            PaymentManager.getInstance().getPaymentOptions().setUseCash();
            runOrderChecks(pendingCallback);
        } else {
            // This path gives no callback result, so the caller waits for a new runOrderChecks
            // call.
            resetAllOrderFlags();
        }
    }

    /**
     * Пользователь подтвердил использование безналичного платежа.
     */
    public void onCashlessConfirmed() {
        // Records the answer before switching to cashless. The rerun then passes step 11, which
        // asks only while cash is selected and no answer is recorded.
        paymentChosen = true;
        PaymentManager.getInstance().getPaymentOptions().setUseCashless();
        runOrderChecks(pendingCallback);
    }

    /**
     * Пользователь подтвердил заказ с часовым поясом места подачи.
     * Флаг timezoneConfirmed взводится, после чего проверки запускаются повторно.
     */
    public void onTimezoneConfirmed() {
        timezoneConfirmed = true;
        runOrderChecks(pendingCallback);
    }

    /**
     * Пользователь выбрал просмотр оферты.
     */
    private void onOfferAccepted() {
        // Clearing the flag before showing the offer means the next pass opens the offer dialog
        // again.
        clearOfferFlag();
        showOfferUrl();
    }

    /**
     * Пользователь закрыл диалог оферты основной кнопкой.
     */
    private void onOfferDismissed() {
        // Same flag handling as viewing the offer; the hook decides what happens next.
        clearOfferFlag();
        onOfferDeclinedHook();
    }

    /**
     * Пользователь согласился продолжить после нестрогой проверки адресов.
     */
    public void onAddressCheckSkipped() {
        // The rerun and every later pass get through step 8 until resetAllOrderFlags runs.
        addressCheckSkipped = true;
        runOrderChecks(pendingCallback);
    }

    /**
     * Пользователь запросил выбор службы такси.
     */
    public void onCrewSearchRequested() {
        // The rerun passes step 13 even if the crew list is still empty.
        crewSearchRequested = true;
        runOrderChecks(pendingCallback);
    }

    /** Пользователь запросил открыть экран способов оплаты. */
    public void onPaymentMethodsOpened() {}

    /** Пользователь отказался от выбора способа оплаты. */
    public void onPaymentCancelled() {}

    /** Пользователь нажал основную кнопку диалога о телефоне. */
    public void onPhoneDialRequested() {}

    /** Пользователь отменил диалог о телефоне. */
    public void onPhoneDialCancelled() {}

    /** Пользователь согласился ввести подъезд. */
    public void onEntranceRequested() {
        // Forwards to the overridable core hook, which is empty in this class.
        onEntranceRequestedCore();
    }

    @Override
    protected void onPause() {
        // Set before the superclass call, so listener binding is refused from the very start of
        // the pause.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared only after the superclass has resumed.
        paused = false;
    }

    /**
     * Each tag serves both as a fragment tag and as a case label in attachDialogListeners, so
     * every value must stay distinct; duplicate case labels would not compile.
     */
    private static final String DIALOG_ENTRANCE_REQUIRED = "1949a6ab-da3d-42e4-bc65-1184f381105a";

    private static final String DIALOG_STRICT_CHECK = "2cbfb6fb-6776-4290-821a-53aeb4d57a0d";

    private static final String DIALOG_NON_STRICT_CHECK = "c72a7b28-6939-4abc-b9da-bf556e3b9162";

    private static final String DIALOG_USE_BONUS = "f53fbd51-46f5-48f1-b4dd-abe1818262ef";

    private static final String DIALOG_ADDRESS_MISSING = "da245850-ba53-4de4-8df3-54b275bc720c";

    private static final String DIALOG_OUT_OF_RADIUS = "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab";

    private static final String DIALOG_NO_CREWS = "8f2004e9-31c8-4684-bb5b-f20cf614b8c8";

    private static final String DIALOG_ADDRESS_CONFIRM_CANCEL = "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae";

    private static final String DIALOG_PAYMENT_CONFIRM = "713e5e82-9a18-4c9a-8f43-044c62e2f752";

    private static final String DIALOG_PAYMENT_METHOD_CHECK = "300b2b32-753a-4541-85a4-ebcaa1aaad04";

    private static final String DIALOG_TIMEZONE_CHANGED = "c37b43e5-01f7-4413-a7f7-df85a317647a";

    private static final String DIALOG_COST_CHANGED = "ORDER_COST_CHANGED_DIALOG_TAG";

    private static final String DIALOG_PRIOR_ORDERS = "b8227016-a904-49e5-8b03-6c4cea60396e";

    private static final String DIALOG_OFFER_NEEDED = "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d";

    /**
     * Привязывает к диалогу обработчики закрытия и отмены, которые выполняют
     * действие и с задержкой сбрасывают флаг показа диалога.
     *
     * @param dialog   диалог
     * @param tag      тег диалога
     * @param runnable действие при закрытии или отмене
     */
    private void attachDialogListeners(Dialog dialog, String tag, Runnable runnable) {
        // If any guard fails, nothing is bound, and the dialog's shown flag stays set until
        // resetAllOrderFlags or another handler clears it.
        if (paused || dialog == null || tag == null || tag.isEmpty() || !isResumed()) return;

        // An IllegalStateException from binding is logged, and the dialog keeps whatever listeners
        // were set before it.
        try {
            switch (tag) {
                // Each tag gets its own pair: the dismiss listener and the cancel listener both
                // run the runnable and schedule a clear of that dialog's shown flag.
                case DIALOG_ADDRESS_MISSING:
                    dialog.setOnDismissListener(di -> runThenClearAddressDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetAddressDialogFlag(runnable, di));
                    break;
                case DIALOG_NON_STRICT_CHECK:
                    dialog.setOnDismissListener(di -> runThenClearNonStrictDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetNonStrictDialogFlag(runnable, di));
                    break;
                case DIALOG_USE_BONUS:
                    dialog.setOnDismissListener(di -> runThenClearBonusDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetBonusDialogFlag(runnable, di));
                    break;
                case DIALOG_ENTRANCE_REQUIRED:
                    dialog.setOnDismissListener(di -> runThenClearEntranceDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetEntranceDialogFlag(runnable, di));
                    break;
                case DIALOG_OUT_OF_RADIUS:
                    dialog.setOnDismissListener(di -> runThenClearRadiusDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetRadiusDialogFlag(runnable, di));
                    break;
                case DIALOG_PAYMENT_CONFIRM:
                    dialog.setOnDismissListener(di -> runThenClearPaymentConfirmFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetPaymentConfirmFlag(runnable, di));
                    break;
                case DIALOG_NO_CREWS:
                    dialog.setOnDismissListener(di -> runThenClearCrewNotFoundFlag(runnable, di));
                    // Both listeners clear crewNotFoundDialogShown.
                    dialog.setOnCancelListener(di -> runThenClearCrewNotFoundFlagAgain(runnable, di));
                    break;
                case DIALOG_ADDRESS_CONFIRM_CANCEL:
                    dialog.setOnDismissListener(di -> runThenClearCancelDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetCancelDialogFlag(runnable, di));
                    break;
                case DIALOG_STRICT_CHECK:
                    dialog.setOnDismissListener(di -> runThenClearStrictAddressFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetStrictAddressFlag(runnable, di));
                    break;
                case DIALOG_TIMEZONE_CHANGED:
                    dialog.setOnDismissListener(di -> runThenClearTimezoneDialogFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetTimezoneDialogFlag(runnable, di));
                    break;
                case DIALOG_PAYMENT_METHOD_CHECK:
                    dialog.setOnDismissListener(di -> runThenClearPaymentMethodFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetPaymentMethodFlag(runnable, di));
                    break;
                case DIALOG_COST_CHANGED:
                    dialog.setOnDismissListener(di -> runThenClearCostChangedFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetCostChangedFlag(runnable, di));
                    // без break: обработчики заменяются обработчиками ветки DIALOG_PRIOR_ORDERS
                case DIALOG_PRIOR_ORDERS:
                    dialog.setOnDismissListener(di -> runThenClearPriorOrderFlag(runnable, di));
                    dialog.setOnCancelListener(di -> runThenResetPriorOrderFlag(runnable, di));
                    break;
                case DIALOG_OFFER_NEEDED:
                    dialog.setOnCancelListener(di -> runThenClearOfferFlag(runnable, di));
                    break;
                // An unknown tag binds nothing.
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            ErrorLogger.getInstance().logException(e);
        }
    }

    // --- Сброс флагов показа диалогов ---

    private void clearStrictAddressFlag() { strictAddressDialogShown = false; }
    /**
     * Each clear and reset pair sets the same flag to false. Dismiss listeners use the clear
     * variant and cancel listeners the reset variant.
     */
    private void resetStrictAddressFlag() { strictAddressDialogShown = false; }

    private void clearPaymentConfirmFlag() { paymentConfirmDialogShown = false; }
    private void resetPaymentConfirmFlag() { paymentConfirmDialogShown = false; }

    private void clearPaymentMethodFlag() { paymentMethodDialogShown = false; }
    private void resetPaymentMethodFlag() { paymentMethodDialogShown = false; }

    private void clearTimezoneDialogFlag() { timezoneDialogShown = false; }
    private void resetTimezoneDialogFlag() { timezoneDialogShown = false; }

    private void clearBonusDialogFlag() { bonusDialogShown = false; }
    private void resetBonusDialogFlag() { bonusDialogShown = false; }

    private void clearCrewNotFoundFlag() { crewNotFoundDialogShown = false; }
    private void clearCrewNotFoundFlagAgain() { crewNotFoundDialogShown = false; }

    /**
     * Besides clearing the flag, disposes the activity's disposables and sets the field to null,
     * so a second call skips the disposal.
     */
    private void clearCostChangedFlag() {
        costChangedDialogShown = false;
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
    }
    private void resetCostChangedFlag() { costChangedDialogShown = false; }
    /**
     * Called at once by the lifecycle observer from step 18, without touching the disposables.
     */
    private void clearCostChangedFlagAfterDialog() { costChangedDialogShown = false; }

    private void clearCancelDialogFlag() { cancelDialogShown = false; }
    private void resetCancelDialogFlag() { cancelDialogShown = false; }

    private void clearPriorOrderFlag() { priorOrderDialogShown = false; }
    private void resetPriorOrderFlag() { priorOrderDialogShown = false; }

    /**
     * Only a clear variant exists. The two offer buttons call it directly, and the offer cancel
     * listener calls it after its delay.
     */
    private void clearOfferFlag() { offerDialogShown = false; }

    private void clearEntranceDialogFlag() { entranceDialogShown = false; }
    private void resetEntranceDialogFlag() { entranceDialogShown = false; }

    private void clearRadiusDialogFlag() { radiusDialogShown = false; }
    private void resetRadiusDialogFlag() { radiusDialogShown = false; }

    private void clearNonStrictDialogFlag() { nonStrictDialogShown = false; }
    private void resetNonStrictDialogFlag() { nonStrictDialogShown = false; }

    private void clearAddressDialogFlag() { addressDialogShown = false; }
    private void resetAddressDialogFlag() { addressDialogShown = false; }

    // --- Сброс всех флагов ---

    private void resetAllOrderFlags() {
        // Clearing the decision flags makes the next pass ask each question again.
        paymentChosen = false;
        bonusDecided = false;
        addressCheckSkipped = false;
        timezoneConfirmed = false;
        crewSearchRequested = false;
        costChangeConfirmed = false;

        // Clearing the shown flags lets every dialog open again on the next pass, even before a
        // pending delayed clear has run.
        strictAddressDialogShown = false;
        radiusDialogShown = false;
        entranceDialogShown = false;
        costChangedDialogShown = false;
        priorOrderDialogShown = false;
        offerDialogShown = false;
        crewNotFoundDialogShown = false;
        bonusDialogShown = false;
        timezoneDialogShown = false;
        nonStrictDialogShown = false;
        paymentConfirmDialogShown = false;
        paymentMethodDialogShown = false;
        cancelDialogShown = false;
        addressDialogShown = false;
    }

    /** Убрать выбранный экипаж из неоформленного заказа. */
    private void clearSelectedCrew() {
        // Does nothing when there is no uncreated order.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order != null) {
            order.setSelectedCrew(null);
        }
    }

    // --- Действие и отложенный сброс флага: сначала планируется сброс ---

    private void runThenClearAddressDialogFlag(Runnable runnable, DialogInterface dialog) {
        // new Handler() binds to the calling thread's looper, and the reset runs there 750 ms
        // later. Until then a pass still sees the flag set: close at t and rerun at t+500 ms, and
        // no address dialog opens; rerun at t+800 ms, and it opens again.
        Handler handler = new Handler();
        handler.postDelayed(this::clearAddressDialogFlag, 750);
        // In this group the reset is posted before the runnable, so it still happens if the
        // runnable throws.
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Cancel variant of the address-dialog reset, with the same 750 ms delay.
     */
    private void runThenResetAddressDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetAddressDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Same scheme for the non-strict dialog. A cancelled dialog runs both this and the cancel
     * variant, so two resets are posted.
     */
    private void runThenClearNonStrictDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearNonStrictDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    private void runThenResetNonStrictDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetNonStrictDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Bonus dialog reset. Buttons that rerun also set bonusDecided, so their pass gets past step
     * 12 whether or not this reset has run.
     */
    private void runThenClearBonusDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearBonusDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    private void runThenResetBonusDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetBonusDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Entrance dialog reset; the entrance hooks decide whether a rerun follows.
     */
    private void runThenClearEntranceDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearEntranceDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    private void runThenResetEntranceDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetEntranceDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Radius dialog reset. If the address is still out of radius, the next pass after the reset
     * opens the dialog again.
     */
    private void runThenClearRadiusDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearRadiusDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    private void runThenResetRadiusDialogFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetRadiusDialogFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Payment offer reset; it is paymentChosen, not this flag, that lets the rerun pass step 11.
     */
    private void runThenClearPaymentConfirmFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::clearPaymentConfirmFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    private void runThenResetPaymentConfirmFlag(Runnable runnable, DialogInterface dialog) {
        Handler handler = new Handler();
        handler.postDelayed(this::resetPaymentConfirmFlag, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    // --- Действие и отложенный сброс флага: сначала выполняется действие ---

    private void runThenClearCrewNotFoundFlag(Runnable runnable, DialogInterface dialog) {
        // In this group the runnable runs first. If it throws, the reset is never posted and the
        // flag stays set until resetAllOrderFlags.
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearCrewNotFoundFlag, 750);
    }

    /**
     * Cancel variant for the no-crews dialog; it clears the same flag.
     */
    private void runThenClearCrewNotFoundFlagAgain(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearCrewNotFoundFlagAgain, 750);
    }

    /**
     * Phone dialog reset. cancelDialogShown also decides whether a later pass marks order creation
     * as stopped again.
     */
    private void runThenClearCancelDialogFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearCancelDialogFlag, 750);
    }

    private void runThenResetCancelDialogFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetCancelDialogFlag, 750);
    }

    private void runThenClearStrictAddressFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        // The strict-address flag is cleared after 100 ms, not 750. This shortens the window in
        // which checkAddressBeforeOrder shows no second warning.
        handler.postDelayed(this::clearStrictAddressFlag, 100);
    }

    /**
     * The cancel path uses the same 100 ms delay as the dismiss path.
     */
    private void runThenResetStrictAddressFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetStrictAddressFlag, 100);
    }

    /**
     * Timezone dialog reset. It is timezoneConfirmed, set by the Yes button, that lets the rerun
     * pass step 15.
     */
    private void runThenClearTimezoneDialogFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearTimezoneDialogFlag, 750);
    }

    private void runThenResetTimezoneDialogFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetTimezoneDialogFlag, 750);
    }

    /**
     * Payment-method dialog reset. While no payment is usable, the next pass after 750 ms opens
     * the dialog again.
     */
    private void runThenClearPaymentMethodFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearPaymentMethodFlag, 750);
    }

    private void runThenResetPaymentMethodFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetPaymentMethodFlag, 750);
    }

    private void runThenClearCostChangedFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearCostChangedFlag, 750);
    }

    private void runThenResetCostChangedFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetCostChangedFlag, 750);
    }

    /**
     * Prior-order reset; step 1 stays skipped until it runs. Because the cost dialog falls through
     * to this branch, closing that dialog also schedules this reset.
     */
    private void runThenClearPriorOrderFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearPriorOrderFlag, 750);
    }

    private void runThenResetPriorOrderFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::resetPriorOrderFlag, 750);
    }

    /**
     * Offer cancel path: clears the flag after 750 ms, after which the next pass opens the offer
     * dialog again.
     */
    private void runThenClearOfferFlag(Runnable runnable, DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
        Handler handler = new Handler();
        handler.postDelayed(this::clearOfferFlag, 750);
    }
}
