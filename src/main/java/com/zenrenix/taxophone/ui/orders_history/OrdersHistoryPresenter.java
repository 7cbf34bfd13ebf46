/*
 * Loads the client's order history through analyticsProvider and drives one OrderDetailsView,
 * which shows either the list or a part of the picked order. Three pieces of state steer each
 * redraw: items (the loaded orders), filter (the OrderScreen part that is open) and selected (the
 * picked order). showEmptyState reads all three and picks the view calls. refresh resets paging
 * and calls loadNextPage, whose request runs on the io scheduler and returns on the main thread,
 * where it replaces items and redraws through hideProgress. setOrderDetailsView has to come before
 * showEmptyState, clearFilter, setupTopBar or open, since these call the view without a null
 * check.
 */
package com.zenrenix.taxophone.ui.orders_history;

import android.content.Context;

import com.google.android.gms.wallet.PaymentData;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsProvider;
import app.analytics.Analytics;
import app.backpress.Callback;
import app.bundles.OrderScreen;
import app.favorite.model.MarkersDisplayingType;
import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import app.payments.PaymentManager;
import app.settings.CrewTypeRepository;
import crews.CrewRepository;
import imagecache.ImageCache;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import jg.PagingState;
import kotlin.Unit;
import logging.ErrorLogger;
import requirements.RequirementsManager;
import time.TimeProvider;

/**
 * The orders history: loads the current client's finished orders, shows the list or one
 * order, and keeps which of the screen's parts (OrderScreen) is open.
 */
public class OrdersHistoryPresenter implements OrdersHistoryView {

    /**
     * Public so the constructor's inject call can set them; the code below uses them without null
     * checks.
     */
    public Analytics analytics;
    public AnalyticsProvider analyticsProvider;
    public ErrorLogger errorLogger;
    public ClientInfoRepository clientInfoRepository;
    public CrewRepository crewRepository;
    public JaldaToOrderManager jaldaToOrderManager;
    public SavedAddressesProvider savedAddressesProvider;
    public TimeProvider timeProvider;
    public ImageCache imageCache;
    public OrderFacade orderFacade;
    public CrewTypeRepository crewTypeRepository;
    public RequirementsManager requirementsManager;
    public PaymentManager paymentManager;

    /**
     * Used only to read the string resources for the top bar titles.
     */
    private final Context context;
    /**
     * Holds the running history request. refresh clears it, which disposes a load still in flight
     * so its late answer cannot overwrite the reset list.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The loaded orders. List taps index into this list, and the same list object is handed to
     * view.setOrders.
     */
    private final ArrayList<OrdersHistoryItem> items = new ArrayList<>();
    private Callbacks callbacks;
    private OrderDetailsView view;
    /**
     * Which part of the screen is open. Any value other than ORDERS_LIST only takes effect while
     * selected is set.
     */
    private OrderScreen filter = OrderScreen.ORDERS_LIST;
    /**
     * The order picked from the list. While it is null, showEmptyState draws the list whatever the
     * filter is.
     */
    private OrdersHistoryItem selected;
    /**
     * Goes from IDLE to LOADING when a request starts, then to FINISHED on success or back to IDLE
     * on error. After a success, only refresh sets it to IDLE again.
     */
    private PagingState.Status pagingStatus = PagingState.Status.IDLE;
    /**
     * Page index sent with the next request; refresh sets it back to 0.
     */
    private int nextPage;
    private boolean refreshing;
    private boolean failed;

    public OrdersHistoryPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectOrdersHistoryBinder(this);
    }

    @Override
    public void setCallbacks(Callbacks callbacks) {
        // May stay null; every use of callbacks below checks for that first.
        this.callbacks = callbacks;
    }

    @Override
    public void setOrderDetailsView(OrderDetailsView view) {
        this.view = view;
        // The position arrives boxed from the Kotlin lambda and is checked against the current
        // items, so a tap after refresh has emptied the list does nothing. With 3 items, position
        // 3 or -1 is ignored.
        view.setupOrdersAdapter(position -> {
            if (position != null && position >= 0 && position < items.size()) {
                selected = items.get(position);
                analyticsProvider.setCurrentItem(selected);
                open(OrderScreen.ORDER_DETAIL);
            }
            return Unit.INSTANCE;
        });
        // Pulling the list down restarts the history from its first page.
        view.setListView(() -> {
            refresh();
            return Unit.INSTANCE;
        });
        view.setChatListener(new ChatListener());
    }

    /** Opens the part of the screen: the detail of the chosen order, its track, its chat, the map of its chat or its feedback. */
    private Unit open(OrderScreen screen) {
        // The filter is set before the redraw because showEmptyState chooses the part from it. The
        // Unit return lets this be passed where the view expects a Kotlin lambda.
        filter = screen;
        showEmptyState();
        return Unit.INSTANCE;
    }

    /** A new order on the chosen order's route goes to the server, and the main screen opens. */
    private Unit repeatOrder() {
        // The facade's order state is reset first so the new order holds only this route: the
        // departure, then each stop in its saved order, then the arrival if there is one. Two
        // stops and an arrival give three destinations.
        orderFacade.resetOrderState();
        UncreatedOrder order = orderFacade.getUncreatedOrder();
        order.setDepartureAddress(new AddressBeforeCreating(selected.getDepartureAddress()));
        for (AddressAfterCreating stop : selected.getStopsAddress()) {
            order.addDestinationAddress(new AddressBeforeCreating(stop));
        }
        if (selected.getArrivalAddress() != null) {
            order.addDestinationAddress(new AddressBeforeCreating(selected.getArrivalAddress()));
        }
        orderFacade.createOrder();
        // onRetry runs only after createOrder has been called, and is skipped when no callbacks
        // are set.
        if (callbacks != null) {
            callbacks.onRetry();
        }
        return Unit.INSTANCE;
    }

    /** Starts the history from its first page. */
    @Override
    public void loadData() {
        refresh();
    }

    /** Keeps the Google Pay answer for the order it pays, then reloads the list. */
    @Override
    public void onPaymentData(String orderId, PaymentData paymentData) {
        // Without payment data, nothing is saved or cleared and the list is not reloaded.
        if (paymentData == null) {
            return;
        }
        // The new payment data is saved before the order's stored payment data is cleared, and
        // only then does the history reload.
        paymentManager.savePaymentData(paymentData.toJson());
        paymentManager.clearOrderPaymentData(orderId);
        refresh();
    }

    @Override
    public void showProgress() {
        if (view != null) {
            view.showLoading();
        }
    }

    @Override
    public void hideProgress() {
        // Clears refreshing even when no view is set. The redraw happens only on the list, so a
        // finished load leaves an open detail part as it is.
        refreshing = false;
        if (view != null && filter == OrderScreen.ORDERS_LIST) {
            showEmptyState();
        }
    }

    /** Shows the part of the screen the filter names: the list (or its empty state), or a part of the chosen order. */
    @Override
    public void showEmptyState() {
        // The list branch also runs when a part is set but no order is picked, for example
        // setFilter(ORDER_CHAT) before any tap. Which call follows setOrders depends only on
        // whether items is empty, so a redraw between refresh and the answer takes the empty
        // branch.
        if (filter == OrderScreen.ORDERS_LIST || selected == null) {
            view.setTopBarTitle(context.getString(R.string.activity_orders_history_title_list_view), null);
            view.setOrders(items);
            if (items.isEmpty()) {
                view.showRating();
            } else {
                view.showFeedbackForm();
            }
            return;
        }
        view.showFeedbackForm();
        // Every detail part gets a title carrying the picked order's id.
        view.setTopBarTitle(context.getString(R.string.history_detail_title, selected.getOrderId()), null);
        switch (filter) {
            case ORDER_TRACK:
                view.showEditOrder(selected);
                break;
            case ORDER_CHAT:
                view.showCancelledOrder(selected);
                break;
            case ORDER_CHAT_MAP:
                view.showCancelDialog(selected);
                break;
            case ORDER_FEEDBACK:
                showFeedback();
                break;
            default:
                // ORDER_DETAIL and any other value land here. Map goes to ORDER_TRACK, any tapped
                // image to ORDER_FEEDBACK, more options to ORDER_CHAT, repeat to repeatOrder and
                // refresh to refresh. The award, cancel, update, agreement and transporter buttons
                // are passed as hidden and repeat as visible; showing an error does nothing.
                view.showOrderActions(selected, () -> open(OrderScreen.ORDER_TRACK), () -> Unit.INSTANCE, false, true, null,
                        photo -> open(OrderScreen.ORDER_FEEDBACK), this::repeatOrder, () -> open(OrderScreen.ORDER_CHAT), () -> {
                            refresh();
                            return Unit.INSTANCE;
                        }, false, false, false, () -> Unit.INSTANCE, false, () -> Unit.INSTANCE);
                break;
        }
    }

    /** The chosen order's feedback as it was sent, with its photos; a tapped photo opens in the photo viewer. */
    private void showFeedback() {
        // Without feedback or photos this becomes an empty list, so the cache, the favorites call
        // and openPhoto's bounds check never see null.
        List<String> photos = selected.getFeedback() != null && selected.getFeedback().getPhotos() != null
                ? selected.getFeedback().getPhotos() : new ArrayList<>();
        imageCache.setImages(photos);
        // The detail is shown read-only: there is no award listener, the award sum is zero, and
        // the comment, save and add-photo handlers do nothing. Only a photo tap acts.
        view.showOrderDetails(selected, null, () -> Unit.INSTANCE, () -> Unit.INSTANCE, () -> Unit.INSTANCE,
                index -> openPhoto(photos, index), 0, paymentManager);
        view.showFavorites(photos);
        view.setFeedbackWasSent(true);
    }

    private Unit openPhoto(List<String> photos, int index) {
        // Out-of-range indexes are ignored; with two photos, index 2 opens nothing.
        if (callbacks != null && index >= 0 && index < photos.size()) {
            callbacks.onOpenMediaViewer(photos.get(index), false, null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void setItems(List list) {
        // The list is raw: elements that are not OrdersHistoryItem are dropped, and a null list
        // leaves items empty. The view is updated even when the result is empty.
        items.clear();
        if (list != null) {
            for (Object element : list) {
                if (element instanceof OrdersHistoryItem) {
                    items.add((OrdersHistoryItem) element);
                }
            }
        }
        if (view != null) {
            view.setOrders(items);
        }
    }

    @Override
    public void clearFilter() {
        // Dropping the selection as well means a part set later without a new pick still falls
        // back to the list.
        filter = OrderScreen.ORDERS_LIST;
        selected = null;
        showEmptyState();
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public void setupTopBar(TopBarView topBar, Callback callback) {
        // Calls the view without a null check, so setOrderDetailsView must have run first.
        view.setupTopBar(topBar, callback, context.getString(R.string.activity_orders_history_title_list_view));
    }

    @Override
    public OrderScreen getFilter() {
        return filter;
    }

    @Override
    public boolean isFilterActive() {
        return filter != OrderScreen.ORDERS_LIST;
    }

    @Override
    public void setFilter(OrderScreen filter) {
        // Only stores the part; nothing is redrawn until showEmptyState runs next.
        this.filter = filter;
    }

    @Override
    public void refresh() {
        // Disposing first stops a running load from landing on the list cleared below. Page and
        // status go back to 0 and IDLE before loadNextPage, whose guard would otherwise return at
        // once while the status is LOADING or FINISHED.
        disposables.clear();
        nextPage = 0;
        pagingStatus = PagingState.Status.IDLE;
        items.clear();
        // Stays true until the answer's hideProgress or the error handler clears it.
        refreshing = true;
        loadNextPage();
    }

    @Override
    public PagingState.Status getPagingState() {
        return pagingStatus;
    }

    @Override
    public void showError() {
        // Serves as the retry: the failure mark is cleared and the history reloads from the first
        // page.
        failed = false;
        refresh();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void loadNextPage() {
        // Allows only one request at a time: while LOADING, or FINISHED after a success, calls
        // return at once.
        if (pagingStatus != PagingState.Status.IDLE) {
            return;
        }
        pagingStatus = PagingState.Status.LOADING;
        // The request runs on the io scheduler and its answer is handled on the main thread, so
        // items, the status and the view only change there. The disposable is kept so refresh can
        // cancel it.
        disposables.add(analyticsProvider.loadOrdersHistory(nextPage, 0, false, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The answer holds every page loaded so far (GET orders, type "history", has no pages).
                    items.clear();
                    items.addAll(result);
                    nextPage++;
                    // FINISHED stops further page loads until refresh. hideProgress then clears
                    // refreshing and redraws the list.
                    pagingStatus = PagingState.Status.FINISHED;
                    hideProgress();
                }, e -> {
                    // Back to IDLE so a later loadNextPage or refresh can try again. The list is
                    // not redrawn and keeps what it held, which after a refresh is nothing.
                    pagingStatus = PagingState.Status.IDLE;
                    refreshing = false;
                    failed = true;
                    // The failure is always logged but shown only when callbacks are set.
                    errorLogger.onError((Throwable) e);
                    if (callbacks != null) {
                        callbacks.showFailure((Throwable) e, null);
                    }
                }));
    }

    /** The chat of a past order: its map shows where the driver was; the rest is the live chat's. */
    private class ChatListener implements ChatView.Listener {
        /**
         * Only a navigation request acts, opening the chat's map part whatever the markers type;
         * the other chat events are ignored.
         */
        @Override
        public void onNavigate(MarkersDisplayingType type) {
            open(OrderScreen.ORDER_CHAT_MAP);
        }

        @Override
        public void onMessagesUpdated() {
        }

        @Override
        public void onTopBarClick() {
        }

        @Override
        public void onHistoryRequested() {
        }

        @Override
        public void onAttached() {
        }

        @Override
        public void onDetached() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public boolean handleError(Throwable error) {
            // No chat error is treated as handled here.
            return false;
        }
    }
}
