/*
 * Entry screen for a tapped push notification: it stores the push payload in the shared
 * PushMessageHandler singleton, runs a chain of background loads, and then opens the screen the
 * push points to. prepareData must run before startLoading, since every later decision reads the
 * payload from the handler rather than from the intent. startLoading chains the loads on each
 * emission of the auth-error subject and ends in onOrderStateLoaded or onOrderStateError; both
 * reach routePush unless the failure is an unauthorized error. routePush checks push kinds in a
 * fixed priority order and hands order pushes to handleOrderAction, handleOrderAction2 and
 * navigateByOrderState, which also update the shared OrderFacade, JaldaToOrderManager,
 * PaymentManager and CrewTypeRepository singletons.
 */
package com.zenrenix.taxophone.view.activities.load;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrenix.taxophone.provider.application_provider.ApplicationProvider;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthErrors;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.payment_provider.services.PaymentService;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderStateInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrderStatus;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.achievement.AchievementActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import com.zenrenix.taxophone.ui.bundle_simple_state.BundleSimpleStateActivity;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.polls.PollsActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.utils.CollectionUtils;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.PhoneUtils;
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.SelectCrewActivity;
import com.zenrenix.taxophone.view.activities.base.OrderHistoryBaseActivity;

import app.client.ClientInfoRepository;

import app.polls.PollsRepository;
import com.zenrenix.taxophone.provider.polls_provider.models.Poll;

import app.payments.PaymentManager;

import app.order.OrderFacade;

import app.radius.TaxiCompanyRepository;

import app.settings.CrewTypeRepository;

import app.melmeza.JaldaToOrderManager;

import push.PushMessageHandler;

import logging.ErrorLogger;

import bundles.BundleRequest;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.Disposable;

import location.LocationProvider;

import screens.InitialView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PushActivity extends OrderHistoryBaseActivity implements InitialView {

    /**
     * Latest order-state response from startLoading; reset to null when that load fails with
     * anything but an unauthorized error.
     */
    private OrderForStateResponse orderState;


    /**
     * Opens the screen for a bundle push once its orders are loaded. With exactly one bundle in
     * the manager's requirements map it looks for the bundle whose id equals orderBundleId; with
     * more than one it shows the current-orders list; with none or a null map it falls back to the
     * main screen. In the single-bundle case orders must hold at least one element, since its
     * first element becomes the manager's current order.
     */
    private void routeOrderPush(List<JaldaToOrder> orders, long orderBundleId) {
        Map<OrderBundle, List<JaldaToOrder>> map = JaldaToOrderManager.getInstance().getBundleRequirementsMap();

        if (map != null && map.size() == 1) {

            JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
            Set<OrderBundle> bundleSet = manager.getBundleRequirementsMap().keySet();
            // If no bundle id matches, this method opens no screen.
            if (!bundleSet.isEmpty()) {
                for (OrderBundle orderBundle : bundleSet) {
                    if (orderBundle != null && orderBundle.getId() == orderBundleId) {
                        manager.setOrderBundleId(orderBundleId);
                        manager.setOrderBundle(orderBundle);
                        manager.setJaldaToOrder(orders.get(0));
                        BundlesStatusActivity.start3(this);
                        break;
                    }

                }
            }

        } else if (map != null && map.size() > 1) {
            CurrentOrdersActivity.launch(this, getListType());
        } else {
            MainActivity.start(this);
        }
    }

    /**
     * Finds the cached client whose id matches the push's client_id value. Returns null when the
     * payload, the cached client list or the id is missing, when the id parses to zero or less, or
     * when no client matches; for example client_id "42" returns the client whose getId() is 42.
     */
    private ClientInfo findPushClient() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        Map<String, String> data = handler.getData();
        if (data == null || data.isEmpty()) {
            return null;
        }

        ClientInfoRepository repository = ClientInfoRepository.getInstance();
        List<ClientInfo> clients = repository.getClients();
        if (clients == null || clients.isEmpty()) {
            return null;
        }

        String clientId = data.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }

        int id = NumberUtils.toInt(clientId);
        if (id <= 0) {
            return null;
        }

        for (ClientInfo clientInfo : clients) {
            if (clientInfo == null) {
                continue;
            }

            if (clientInfo.getId() == id) {
                return clientInfo;
            }
        }

        return null;
    }

    /**
     * Maps the push to the balance kind passed to BalanceDetailActivity: 1 for a cash balance
     * change, 2 for a bonus-account push, 0 otherwise. The cash check comes first, so a push that
     * sets both flags yields 1.
     */
    private int getBalanceType() {
        PushMessageHandler handler = PushMessageHandler.getInstance();

        if (handler.isBalanceChangedForCash()) {
            return 1;
        }

        if (handler.applyBonusAccount()) {
            return 2;
        }

        return 0;
    }

    /**
     * Returns 1 when the payload's is_action value is "true" in any letter case, such as "TRUE"; a
     * missing payload, a missing key or any other value gives -1. The result is passed on to
     * NewsActivity.
     */
    private int getActionFlag() {
        PushMessageHandler handler = PushMessageHandler.getInstance();
        Map<String, String> data = handler.getData();
        if (data == null || data.isEmpty()) {
            return -1;
        }

        String flag = data.get("is_action");
        if ("true".equalsIgnoreCase(flag)) {
            return 1;
        }

        return -1;
    }

    /**
     * First step of the startLoading chain; the emitted value is ignored. It takes the first
     * bundle request, or an empty BundleRequest if requestBundles completes without one.
     */
    private SingleSource<BundleRequest> loadEmptyOrders(Boolean aBoolean) {
        return requestBundles().first(new BundleRequest(new ArrayList<>()));
    }

    /**
     * Reloads the client list on the io scheduler; the incoming BundleRequest is not used, and the
     * result only triggers the next step, which ignores it.
     */
    private static SingleSource<List<ClientInfo>> loadBundleList(BundleRequest bundleRequest) {
        return ClientInfoRepository.getInstance()
                .loadClients()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the payment methods when the push asks for a reload, else an empty list; an empty list
     * is also the fallback if the source completes without items.
     */
    private SingleSource<List> loadOrderList(List list) {
        return getOrderObservable()
                .first(new ArrayList<>())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Loads polls on the io scheduler before the order state is fetched; the incoming list is
     * ignored.
     */
    private static SingleSource<List<Poll>> loadBundleStatus(List list) {
        return PollsRepository.getInstance()
                .loadPolls()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Last step of the chain: fetches the order state named by the push, falling back to an empty
     * OrderForStateResponse if the source ends without a value.
     */
    private SingleSource<OrderForStateResponse> loadOrderState(List list) {
        return getOrderSingle()
                .first(new OrderForStateResponse())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Starts the payment service if needed, keeps the response and then routes the push.
     */
    private void onOrderStateLoaded(OrderForStateResponse orderState) {
        checkPaymentService();
        this.orderState = orderState;
        routePush();
    }

    /**
     * An unauthorized error goes to handleUnauthorized and skips routing; any other error still
     * routes the push, with orderState cleared. Every error is logged.
     */
    private void onOrderStateError(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
        } else {
            orderState = null;
            routePush();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Callback passed to PollsActivity: marks the poll as no longer open before returning to the
     * main screen.
     */
    private void onPollsClosed() {
        PollsRepository.getInstance().setPollOpened(false);
        MainActivity.start(this);
    }

    private void openMainScreen() {
        MainActivity.start(this);
    }

    /**
     * Success handler for loadOrderById; passes its arguments to routeOrderPush in swapped order.
     */
    private void open(long bundleId, List<JaldaToOrder> list) {
        routeOrderPush(list, bundleId);
    }


    /**
     * Failure handler for loadOrderById: unauthorized errors go to handleUnauthorized, others are
     * only logged, so no screen is opened.
     */
    private void onLoadError3(Throwable throwable) {
        if (throwable instanceof AuthErrors.UnauthorizedException) {
            handleUnauthorized();
        }

        ErrorLogger.getInstance().log(throwable);
    }

    /**
     * Starts PaymentService only when payment methods are cached and the payment check is enabled.
     */
    private void checkPaymentService() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!CollectionUtils.isEmpty(paymentManager.getPaymentMethods())) {
            if (paymentManager.isPaymentCheckEnabled()) {
                PaymentService.launch(this);
            }
        }
    }

    /**
     * Raw Flowable: either the payment-method reload, with true passed to loadPaymentMethods, or a
     * single empty list when the push needs no reload.
     */
    private Flowable getOrderObservable() {
        if (PushMessageHandler.getInstance().shouldReloadPayments()) {
            return PaymentManager.getInstance().loadPaymentMethods(true);
        } else {
            return Flowable.just(new ArrayList<>());
        }
    }

    /**
     * Chooses the order-state request by push kind: JaldaToOrderManager for a JaldaTo push,
     * OrderFacade otherwise. Without an order id either path emits one empty OrderForStateResponse
     * instead of making a request.
     */
    private Observable getOrderSingle() {
        String orderId = PushMessageHandler.getInstance().getOrderId();
        if (PushMessageHandler.getInstance().isJaldaTo()) {
            if (orderId != null && !orderId.isEmpty()) {
                JaldaToOrderManager jaldaToOrderManager = JaldaToOrderManager.getInstance();
                return jaldaToOrderManager.requestSpecialOrderState(orderId).toObservable();
            } else {
                return Observable.just(new OrderForStateResponse());
            }
        } else {
            if (orderId != null && !orderId.isEmpty()) {
                return OrderFacade.getInstance().requestOrderState(orderId).toObservable();
            } else {
                return Observable.just(new OrderForStateResponse());
            }
        }


    }

    /**
     * Opens the screen for the push's order id and then makes that order the active one; nothing
     * happens when the id is empty. Crew selection is checked before the JaldaTo and
     * pending-in-app cases, so a push that sets several flags follows the first match.
     */
    private void navigateByOrderState() {
        String active = PushMessageHandler.getInstance().getOrderId();
        if (!TextUtils.isEmpty(active)) {
            // Parsed once and reused by the active-order switch below; a value that parses to zero
            // or less still opens a screen but skips that switch.
            long orderId = NumberUtils.toLong(active);

            if (PushMessageHandler.getInstance().isCrewSelection()) {
                SelectCrewActivity.launch(this);
            } else if (PushMessageHandler.getInstance().isJaldaTo()) {
                if (PushMessageHandler.getInstance().isOrderBundle()) {
                    subscribeToOrderHistory(orderId);
                } else {
                    // For a single JaldaTo order the manager's order id and requirements are set
                    // only for a positive id, yet BundleSimpleStateActivity opens in every case.
                    long id = NumberUtils.toLong(active);
                    JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(PushMessageHandler.getInstance().getOrderStatus());
                    if (id > 0) {
                        JaldaToOrderManager.getInstance().setOrderId(id);
                        JaldaToOrderManager.getInstance().updateOrderRequirements(new OrderStateInfo(id, status));
                    }
                    BundleSimpleStateActivity.open(this, null);
                }
            } else if (PushMessageHandler.getInstance().isOrderPendingInApp()) {
                SelectCrewActivity.launch(this, null);
            } else {
                MainActivity.start(this);
            }

            // Runs only when the push names a different order than the active one: the order is
            // made active, its cached order and payment state reset, crew-type state reapplied,
            // the JaldaTo active flag cleared, and a sync requested.
            if (orderId > 0 && OrderFacade.getInstance().getActiveOrderId() != orderId) {
                OrderFacade orderFacade = OrderFacade.getInstance();
                orderFacade.setActiveOrder(orderId, false, false);
                orderFacade.resetOrderState();
                PaymentManager.getInstance().resetOptionsNew();

                CrewTypeRepository.getInstance().setCrewTypeSelected(true);
                JaldaToOrderManager.getInstance().setActiveState(false);
                CrewTypeRepository.getInstance().applyHiddenCrewType();

                OrderFacade.getInstance().setSyncRequired(true);
            }
        }
    }

    /**
     * A set unfinished-order flag is cleared and the push's order is shown; an ended active order
     * clears bonus parameters and opens the finish screen in its pending state; otherwise the
     * push's order is shown.
     */
    private void handleOrderAction() {
        if (OrderFacade.getInstance().hasUnfinishedOrder()) {
            OrderFacade.getInstance().setUnfinishedOrder(false);
            navigateByOrderState();
        } else if (OrderFacade.getInstance().isActiveOrderEnded()) {
            PaymentManager.getInstance().clearBonusParams();
            FinishOrderActivity.startForPendingState(this);
        } else {
            navigateByOrderState();
        }
    }

    /**
     * Delegates to the base class's next-screen step.
     */
    @Override
    public void refreshScreen() {
        super.openNextScreen();
    }

    /**
     * Switches to the first city of the VTM whose key equals push, unless that VTM's cities
     * already include the current city. The new city is set, marked selected and changed, and
     * saved. A null or empty key, no matching VTM, or a VTM without cities leaves the city
     * unchanged.
     */
    private void selectVtmCity(String push) {
        if (push != null && !push.isEmpty()) {
            CityInfo currentCity = LocationProvider.getInstance().getCurrentCity();

            List<VtmInfo> vtmInfo = LocationProvider.getInstance().getVtmList();
            for (VtmInfo vtm : vtmInfo) {
                if (vtm == null) {
                    continue;
                }

                if (vtm.getKey().equals(push)) {

                    List<CityInfo> cities = vtm.getCities();
                    if (cities != null && !cities.isEmpty()) {
                        if (cities.contains(currentCity)) {
                            return;
                        }

                        CityInfo city = cities.get(0);
                        if (city != null) {
                            LocationProvider.getInstance().setCity(city);
                            LocationProvider.getInstance().setSelectedCity(city);
                            LocationProvider.getInstance().setCityChanged(true);
                            LocationProvider.getInstance().saveCity(city);
                        }
                    }
                    // Only the first VTM with a matching key is considered.
                    break;
                }
            }
        }
    }

    /**
     * Loads the bundle list, then the orders of the bundle whose id the push carries, and routes
     * them on the main thread. ignoreElement drops the bundle list, so only its completion gates
     * the second request. A bundle id that is not a long, such as "abc", is logged and nothing
     * opens; a null or empty id also opens nothing.
     */
    private void loadOrderById() {
        String orderIdStr = PushMessageHandler.getInstance().getBundleId();
        if (orderIdStr != null && !orderIdStr.isEmpty()) {
            try {
                long orderId = Long.parseLong(orderIdStr);
                JaldaToOrderManager manager = JaldaToOrderManager.getInstance();

                Disposable disposable = manager.loadOrderBundles()
                        .ignoreElement()
                        .subscribeOn(Schedulers.io())
                        .andThen(manager.loadOrdersForBundle(orderId))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> PushActivity.this.open(orderId, (List<JaldaToOrder>) list),
                                PushActivity.this::onLoadError3);
                // Kept in the inherited disposables collection with the other subscriptions.
                disposables.add(disposable);
            } catch (NumberFormatException ex) {
                ErrorLogger.getInstance().log(ex);
            }
        }
    }

    /**
     * The empty-state and idle callbacks below do nothing on this screen.
     */
    @Override
    public void onStateEmpty() {
    }

    @Override
    public void onEmptyAction() {

    }


    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onEmptyText(String text) {
    }

    @Override
    public void onEmptyTap() {
    }

    @Override
    public void onEmptyMessage(String message) {
    }

    /**
     * Reload reruns the whole load chain from the start.
     */
    @Override
    public void onReload() {
        startLoading();
    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void onIdleEvent() {
    }

    /**
     * Each emission of the auth-error subject runs the five loads in order, each starting after
     * the previous one finishes and ignoring its value; the chain's result is the order state,
     * handled on the main thread. An error in any step ends the subscription through
     * onOrderStateError.
     */
    @Override
    public void startLoading() {
        Disposable disposable = ApplicationProvider.getInstance()
                .getAuthErrorSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapSingle(this::loadEmptyOrders)
                .flatMapSingle(PushActivity::loadBundleList)
                .flatMapSingle(this::loadOrderList)
                .flatMapSingle(PushActivity::loadBundleStatus)
                .flatMapSingle(this::loadOrderState)
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderStateLoaded, this::onOrderStateError);

        disposables.add(disposable);
    }

    /**
     * Copies the push payload from the intent extra into PushMessageHandler, with its type key as
     * the push type; without the extra both are null. When no VTM is set, this activity starts
     * InitialActivity and finishes.
     */
    @Override
    public void prepareData() {

        Intent intent = getIntent();
        HashMap<String, String> push_data = (HashMap<String, String>) intent.getSerializableExtra("com.zenrenix.taxophone.push_extra");

        String type = push_data != null ? push_data.get("type") : null;
        PushMessageHandler.getInstance().setData(push_data);
        PushMessageHandler.getInstance().setType(type);

        if (LocationProvider.getInstance().isVtmMissing()) {
            InitialActivity.startInitialActivity(this);
            finish();
        }

    }

    /**
     * Checks the push kinds in priority order; the first match wins. Only the VTM-switch, news,
     * achievement and poll branches finish this activity.
     */
    public void routePush() {
        PushMessageHandler handler = PushMessageHandler.getInstance();

        if (handler.isOrderStateWithBundle()) {
            loadOrderById();
        } else if (handler.shouldShowOrder() && !handler.isOrderPendingInApp()) {
            handleOrderAction();
        } else if (handler.shouldShowOrder() && handler.isOrderPendingInApp()) {
            // A pending order from another VTM: the app switches to that VTM's city and key, logs
            // out, and restarts InitialActivity with the same payload. With a null payload nothing
            // happens.
            if (PushMessageHandler.getInstance().isOtherVtmKey()) {
                if (handler.getData() != null) {
                    handler.setDismissed(true);
                    selectVtmCity(handler.getVtmKey());
                    LocationProvider.getInstance().setVtmKey(handler.getVtmKey());
                    ApplicationProvider.getInstance().logout();
                    InitialActivity.startWithPushData(this, handler.getData());
                    finish();
                }
            } else {
                handleOrderAction();
            }
        } else if (handler.isAuthNeeded()) {
            AuthActivity.start(this);
        } else if (handler.handleReferralCode()) {
            SharingActivity.start(this, SharingActivity.StartMode.PUSH, null);
        } else if (handler.handleNews()) {
            NewsActivity.start(this, true, -1, getActionFlag(), false);
            finish();
        } else if (handler.isBalanceChangedForCash() && canUseCashlessHistory()) {
            BalanceDetailActivity.start(this, getBalanceType(), -1);
        } else if (handler.applyBonusAccount() && canUseBonusHistory()) {
            BalanceDetailActivity.start(this, getBalanceType(), -1);
        } else if (handler.isClientMessage()) {
            OrdersHistoryActivity.start(this, false, this::openMainScreen);
        } else if (!handler.isClientPoll() && !handler.isMassPoll()
                || PollsRepository.getInstance().isPollHandled()) {
            if (handler.isAchievementCompleted()) {
                AchievementActivity.start(this, 1);
                finish();
            } else {
                handleOrderAction2();
            }
        } else {
            // The poll id and opened flag are stored before PollsActivity starts; onPollsClosed
            // clears the flag.
            PollsRepository.getInstance().setPollId(handler.getPollId());
            PollsRepository.getInstance().setPollOpened(true);
            PollsActivity.start(this, this::onPollsClosed, null);
            finish();
        }
    }

    /**
     * Both history checks return false when the push has no matching client.
     */
    private boolean canUseCashlessHistory() {
        ClientInfo clientInfo = findPushClient();

        if (clientInfo != null) {
            return clientInfo.isUseCashlessAccountHistory();
        }

        return false;
    }

    private boolean canUseBonusHistory() {
        ClientInfo clientInfo = findPushClient();

        if (clientInfo != null) {
            return clientInfo.isUseBonusAccountHistory();
        }

        return false;
    }

    /**
     * Fallback routing for pushes no earlier kind matched. While an order is being edited, a push
     * for the active order is handled as an order action; otherwise, when the push asks to open
     * its order, the main screen opens unless a crew is chosen without an address set, which opens
     * crew selection. If neither holds, nothing opens.
     */
    public void handleOrderAction2() {
        if (OrderFacade.getInstance().isOrderEditable()) { // Редактируется заказ
            String active = PushMessageHandler.getInstance().getOrderId();
            if (isActiveOrderId(active)) {
                handleOrderAction();
            } else if (PushMessageHandler.getInstance().shouldOpenOrder()) {
                if (OrderFacade.getInstance().hasCrewSelected()) {
                    if (OrderFacade.getInstance().isOrderAddressSet()) {
                        MainActivity.start(this);
                    } else {
                        SelectCrewActivity.launch(this, null);
                    }
                } else {
                    MainActivity.start(this);
                }
            }
        } else if (OrderFacade.getInstance().hasActiveOrdersList(false)) {
            // Reached only when no order is being edited and active orders exist.
            CurrentOrdersActivity.launch(this, getListType());
        } else if (PushMessageHandler.getInstance().isJaldaTo()) {

            // Unlike navigateByOrderState, this JaldaTo path also sets the manager's active state
            // to true for a positive id.
            if (PushMessageHandler.getInstance().isOrderBundle()) {
                subscribeToOrderHistory(NumberUtils.toLong(PushMessageHandler.getInstance().getOrderId()));
            } else {
                long id = NumberUtils.toLong(PushMessageHandler.getInstance().getOrderId());
                JaldaToOrderStatus status = JaldaToOrderStatus.fromValue(PushMessageHandler.getInstance().getOrderStatus());
                if (id > 0) {
                    JaldaToOrderManager.getInstance().setOrderId(id);
                    JaldaToOrderManager.getInstance().updateOrderRequirements(new OrderStateInfo(id, status));
                    JaldaToOrderManager.getInstance().setActiveState(true);
                }
                BundleSimpleStateActivity.open(this, null);
            }
        } else {
            // Last resort: restores the client from the intent before opening the main screen.
            restoreClientFromIntent();
            MainActivity.start(this);
        }
    }

    /**
     * Dials the phone shown for the selected VTM's company; nothing happens when that phone is
     * empty.
     */
    @Override
    public void copyVtmKey() {
        VtmInfo vtm = LocationProvider.getInstance().getSelectedVtm();

        String phone = TaxiCompanyRepository.getInstance().getPhoneForDisplay(vtm);
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dial(this, phone);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * setIntent makes getIntent in prepareData return this new intent and its payload rather than
     * the one that first started the activity; the load chain then runs again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        prepareData();
        startLoading();
    }
}
