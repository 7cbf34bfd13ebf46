/*
 * Drives the screen that lists the orders of a special-transport bundle and lets the user open one
 * and send feedback on it. load fetches the orders on an io thread, turns bundle orders into
 * history items, and on the main thread fills items and calls showCurrentScreen. showCurrentScreen
 * renders whatever screen holds: the list, the order detail, the feedback form or the comment.
 * open and a successful resendFeedback both set screen to ORDER_DETAIL and render again. setView
 * must come before any call that renders, since view is used unchecked, while listener is checked
 * before each use; release cancels pending requests and drops the listener.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.BundlesHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsProvider;
import app.analytics.Analytics;
import app.backpress.Callback;
import app.bundles.OrderScreen;
import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.order.OrderFacade;
import app.settings.CrewTypeRepository;
import crews.CrewRepository;
import history.OrderStateFilter;
import imagecache.ImageCache;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import logging.ErrorLogger;
import time.TimeProvider;

/**
 * The orders of one special-transport bundle: the list, one order's details and the feedback on it.
 * The bundle is the one JaldaToOrderManager holds as chosen.
 */
public class BundlesSimpleHistoryPresenter implements BundlesSimpleHistoryView, dialogs.OrderOptionsDialog.Listener {

    public Analytics analytics;
    public ClientInfoRepository clientInfoRepository;
    public CrewTypeRepository crewTypeRepository;
    public CrewRepository crewRepository;
    public ErrorLogger errorLogger;
    public ImageCache imageCache;
    public OrderFacade orderFacade;
    public AnalyticsProvider analyticsProvider;
    public SavedAddressesProvider savedAddresses;
    public JaldaToOrderManager jaldaToOrderManager;
    public TimeProvider timeProvider;

    private final Context context;
    /**
     * Holds every running request so release can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final List<OrdersHistoryItem> items = new ArrayList<>();
    /**
     * Collects the images passed to onFilesPicked; it is cleared after a successful feedback send.
     */
    private final List<Object> pickedImages = new ArrayList<>();
    private BundlesSimpleHistoryListener listener;
    private BundlesSimpleHistoryDetailsView view;
    /**
     * The screen that showCurrentScreen renders; it starts on the orders list.
     */
    private OrderScreen screen = OrderScreen.ORDERS_LIST;
    /**
     * The order that the detail and feedback screens act on. It stays null until an order is
     * opened, or until load picks the first order in start mode.
     */
    private OrdersHistoryItem selected;
    private boolean startMode;
    private boolean loaded;
    private boolean refreshing;
    private boolean overlayShown;

    public BundlesSimpleHistoryPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectBundleSimpleHistoryBinder(this);
    }

    @Override
    public void setListener(BundlesSimpleHistoryListener listener) {
        this.listener = listener;
    }

    @Override
    public Analytics getPresenter() {
        return analytics;
    }

    @Override
    public void setupTopBar(TopBarView toolbar, Callback backClickAction) {
        // The title is the chosen bundle's comment, and it is empty when no bundle is chosen or
        // the bundle has no comment.
        BundlesHistoryItem bundle = jaldaToOrderManager.getBundlesHistoryItem();
        String title = bundle == null || bundle.getComment() == null ? "" : bundle.getComment();
        view.setupTopBarWithTitle(toolbar, backClickAction, title);
    }

    @Override
    public void showProgress() {
        refreshing = true;
        if (listener != null) {
            listener.showFeedbackProgress();
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void hideProgress() {
        refreshing = false;
        view.hideProgress();
        if (listener != null) {
            listener.hideFeedbackProgress();
        }
    }

    @Override
    public void setHeaderState(OrderScreen state) {
        screen = state;
    }

    @Override
    public void showEmptyState() {
        view.clearItems();
        // The empty-list text goes into the top bar title, where it replaces the bundle title.
        view.setTopBarTitle(context.getString(R.string.orders_activity_empty_list), null);
    }

    @Override
    public void hideEmptyState() {
        // Re-renders the cached items without loading again.
        showItems(items);
    }

    /** No state filter is kept for a single bundle's orders. */
    @Override
    public OrderStateFilter.OrderStateFilterListener getListAdapter() {
        return null;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public void refresh() {
        load(true);
    }

    @Override
    public void showItems(List items) {
        view.clearItems();
        // Pull-to-refresh goes to the listener rather than to load, so it does nothing when no
        // listener is set.
        view.setListView(() -> {
            if (listener != null) {
                listener.onRefresh();
            }
            return kotlin.Unit.INSTANCE;
        });
        // Both actions are rewired on each call. A tapped element that is not an
        // OrdersHistoryItem, such as the null the view passes for a position outside its list, is
        // ignored.
        view.setupOrdersAdapter(item -> {
            if (item instanceof OrdersHistoryItem) {
                open((OrdersHistoryItem) item);
            }
            return kotlin.Unit.INSTANCE;
        });
        view.setOrders(items);
    }

    @Override
    public OrderScreen getDetailsPanel() {
        return screen;
    }

    @Override
    public void clearItems() {
        items.clear();
        view.clearItems();
    }

    @Override
    public void setStartMode(boolean startMode) {
        this.startMode = startMode;
    }

    @Override
    public void setView(BundlesSimpleHistoryDetailsView view) {
        this.view = view;
    }

    @Override
    public void onViewCreated() {
        // No filter tab is acted on; each tab choice is ignored.
        view.setupStateFilterTabs(tab -> kotlin.Unit.INSTANCE);
    }

    @Override
    public void loadData() {
        load(false);
    }

    @Override
    public void showCurrentScreen() {
        switch (screen) {
            case ORDERS_LIST:
                overlayShown = false;
                view.hideFeedback();
                // An empty list screen shows the empty title instead of the orders.
                if (items.isEmpty()) {
                    showEmptyState();
                } else {
                    showItems(items);
                }
                break;
            case ORDER_DETAIL:
                view.hideFeedback();
                // With no selection, the detail screen leaves the container as it was.
                if (selected != null) {
                    view.showOrder(selected);
                }
                break;
            case ORDER_FEEDBACK:
                // resetRating also puts the feedback form into the container, so this is the step
                // that shows the form.
                view.resetRating();
                view.clearComments();
                break;
            case ORDER_COMMENT:
                if (listener != null) {
                    // The comment screen only asks the listener to raise the keyboard over the
                    // feedback view.
                    listener.onShowKeyboard(view.getFeedbackView());
                }
                break;
            default:
                // Any other OrderScreen value shows the selected order through showItemDetails.
                if (selected != null) {
                    view.showItemDetails(selected);
                }
                break;
        }
    }

    @Override
    public boolean isOverlayShown() {
        return overlayShown;
    }

    @Override
    public void hideOverlay() {
        overlayShown = false;
        view.hideFeedback();
    }

    @Override
    public void onFeedbackClosed() {
        if (listener != null) {
            listener.onHideKeyboard(view.getFeedbackView());
        }
        view.clearFocus();
    }

    /** Sends the rating and comment typed for the open order. */
    @Override
    public void resendFeedback() {
        // With no order open, nothing is sent and no progress is shown.
        if (selected == null) {
            return;
        }
        if (listener != null) {
            listener.showFeedbackProgress();
        }
        // The rating, comment and favorite kind are read from the view at the moment of the call,
        // and the order id is taken from the selected order.
        disposables.add(orderFacade.sendFeedback(new ArrayList<>(), view.getRatingValue(), view.getCommentValue(),
                        selected.getOrderId(), view.getFavoriteKind())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    if (listener != null) {
                        listener.hideFeedbackProgress();
                    }
                    // Boolean.TRUE.equals counts a null result as not sent.
                    view.setFeedbackWasSent(Boolean.TRUE.equals(sent));
                    pickedImages.clear();
                    // After the answer the detail screen is rendered, and its hideFeedback call
                    // takes the form out of the container.
                    screen = OrderScreen.ORDER_DETAIL;
                    showCurrentScreen();
                }, e -> {
                    // On failure, screen and selected stay unchanged, so the form stays where it
                    // was for another try.
                    errorLogger.onError(e);
                    if (listener != null) {
                        listener.hideFeedbackProgress();
                        listener.showFeedbackSendError();
                    }
                }));
    }

    @Override
    public void onFilesPicked(List images) {
        // A null list is ignored, and repeated images are kept as duplicates.
        if (images != null) {
            pickedImages.addAll(images);
        }
    }

    /** The order options of the list are handled here, with the order the list shows. */
    @Override
    public dialogs.OrderOptionsDialog.Listener getOptionsListener() {
        return this;
    }

    @Override
    public void release() {
        disposables.clear();
        listener = null;
    }

    private void open(OrdersHistoryItem item) {
        selected = item;
        screen = OrderScreen.ORDER_DETAIL;
        showCurrentScreen();
    }

    /** A bundle's order as the orders list shows it: the same fields, its id as the order id. */
    private static OrdersHistoryItem toHistoryItem(JaldaToOrder order) {
        // Works by round-tripping through a Gson JSON tree. The order's serialized fields are
        // copied under the same names, "id" is copied into "order_id", and "is_jalda_to" is set to
        // true. The tree is then read back as an OrdersHistoryItem, so only fields whose
        // serialized names match carry over. For example, an order with id 42 becomes an item
        // whose order_id is 42.
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(order).getAsJsonObject();
        json.add("order_id", json.get("id"));
        json.addProperty("is_jalda_to", true);
        return gson.fromJson(json, OrdersHistoryItem.class);
    }

    /** The chosen bundle's orders; from the menu, with no bundle chosen, the orders of all the client's bundles. */
    private Single<List> loadOrders(BundlesHistoryItem bundle, boolean force) {
        if (bundle != null) {
            // With a bundle chosen, only that bundle's orders are fetched, and force plays no part
            // in this request.
            return jaldaToOrderManager.loadBundleOrders(bundle.getId());
        }
        // With no bundle chosen, the bundle history is loaded with force passed along. Each
        // bundle's orders are then requested one after another in history order and joined into
        // one list. For example, bundle A with 2 orders and bundle B with 3 give 5 elements, with
        // A's first. A failure in any request fails the whole Single.
        return ((Single<List<BundlesHistoryItem>>) jaldaToOrderManager.loadBundlesHistory(force))
                .flattenAsObservable(list -> list)
                .concatMapSingle(item -> (Single<List>) jaldaToOrderManager.loadBundleOrders(item.getId()))
                .flatMapIterable(list -> (List<Object>) list)
                .toList()
                .map(list -> (List) list);
    }

    private void load(boolean force) {
        refreshing = true;
        disposables.add(loadOrders(jaldaToOrderManager.getBundlesHistoryItem(), force)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    loaded = true;
                    refreshing = false;
                    // items is replaced rather than merged, so a refresh drops orders that are no
                    // longer returned. Elements of any other type are skipped.
                    items.clear();
                    for (Object element : (List<?>) result) {
                        if (element instanceof OrdersHistoryItem) {
                            items.add((OrdersHistoryItem) element);
                        } else if (element instanceof JaldaToOrder) {
                            items.add(toHistoryItem((JaldaToOrder) element));
                        }
                    }
                    // Start mode selects the first loaded order only when none is selected yet, so
                    // a refresh keeps the user's current choice.
                    if (startMode && !items.isEmpty() && selected == null) {
                        selected = items.get(0);
                    }
                    view.hideProgress();
                    showCurrentScreen();
                }, e -> {
                    // A failed load keeps the earlier items. The snackbar action retries with
                    // force set to true.
                    refreshing = false;
                    view.hideProgress();
                    errorLogger.onError((Throwable) e);
                    view.showSnackbar(context.getString(R.string.app_settings_error), null, () -> {
                        load(true);
                        return kotlin.Unit.INSTANCE;
                    });
                }));
    }
}
