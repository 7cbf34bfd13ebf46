/*
 * Contract for the current-orders screen. The caller pushes orders, order bundles and created
 * simple bundles into adapters, and sets counts, tabs, chips, search and date controls. It also
 * switches the screen between progress, empty, error and dialog states, while the getters read
 * back the lists and the chip the screen now holds. Click, query and confirm handlers arrive as
 * Kotlin function objects, so the screen calls back into the caller instead of keeping its own
 * copy of that logic.
 */
package app.currentorders.binding;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;

import jaldato.orders.JaldaToOrdersAdapter;

import io.reactivex.rxjava3.disposables.DisposableContainer;

import java.util.List;

import android.view.View;

import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import kotlin.Unit;
import simplebundles.SimpleBundlesAdapter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface CurrentOrdersView {
    List<View> getAllTabs();

    List<OrderBundle> getCurrentBundles();

    List<Order> getCurrentOrders();

    List<CreatedBundle> getCurrentSimpleBundles();

    int getSelectedChip();

    void hideActionButton();

    void hideProgress();

    void refresh();

    void setActionButtonState(boolean enabled);

    void setBundlesAdapterContent(List<OrderBundle> items);

    void setBundlesCount(int count);

    void setOrdersAdapterContent(List<Order> items);

    void setOrdersCount(int count);

    void setOrdersVisible(boolean visible, boolean animated);

    void setTab(int position);

    void setupBundlesAdapter(Function1 onItemClick);

    void setupDateControls(String date, DateControlsView.DateControlsListener dateControlsListener);

    void setupOrdersAdapter(Function1 onItemClick);

    void setupSearch(boolean enabled, Function1 onQueryChanged);

    void setupSimpleBundlesAdapter(Function1 onItemClick);

    void setupTabLayout(boolean visible, TabLayout.OnTabSelectedListener tabListener, int selectedTab, int tabCount);

    /**
     * Overload that receives the tab list itself, a listener for order actions and the caller's
     * DisposableContainer; the boolean overload further down only lays out the tab strip.
     */
    void setupTabs(List tabs, JaldaToOrdersAdapter.OrderActionListener orderActionListener, DisposableContainer disposables);

    void setupTopBar(TopBarView topBarView, Callback callback, String title);

    void showConfirmDialog(String title, String message, Function0 onConfirm);

    void showDialog(String message, Function0 onClose);

    void showEmptyState();

    /**
     * Has no action parameter; the overload below adds a single action.
     */
    void showError(String message);

    /** The error text with one action (retry, close...); a null action only closes it. */
    void showError(String message, String actionText, Function0<Unit> onAction);

    void hideErrorMessage();

    /** The text shown when the current list is empty. */
    void setEmptyText(String text);

    /** Shows the bottom action button (new order / new bundle) with its text. */
    void showActionButton(String text, Function0<Unit> onClick);

    /** The order filter chips (all, regular, family); hidden when not enabled. */
    void setupChips(boolean enabled, Function1<? super Integer, Unit> onChipSelected);

    void selectChip(int chip);

    /**
     * Takes the action listener and DisposableContainer together with the items, unlike the order
     * and bundle content setters, whose click handlers come through their setup methods.
     */
    void setSimpleBundlesAdapterContent(List<CreatedBundle> items, SimpleBundlesAdapter.OnBundleActionListener actionListener,
                                        DisposableContainer disposables);

    /** The presenter's name for setupTabLayout. */
    default void setupTabs(boolean visible, TabLayout.OnTabSelectedListener tabListener, int selectedTab, int tabCount) {
        // Arguments pass through unchanged, so implementations supply only setupTabLayout;
        // overriding this default as well would stop these calls from reaching it.
        setupTabLayout(visible, tabListener, selectedTab, tabCount);
    }
}
