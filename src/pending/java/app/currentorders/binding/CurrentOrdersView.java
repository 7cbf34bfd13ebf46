package app.currentorders.binding;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import app.backpress.Callback;

import jaldato.orders.JaldaToOrdersAdapter;

import io.reactivex.rxjava3.disposables.DisposableContainer;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * What the current-orders screen offers: bundle and order lists with their counts, tabs, date
 * controls, search, a top bar and dialogs. The lists are raw types, so element types are not
 * checked at compile time.
 */
public interface CurrentOrdersView {
    List getAllTabs();

    List getCurrentBundles();

    List getCurrentOrders();

    List getCurrentSimpleBundles();

    int getSelectedChip();

    void hideActionButton();

    void hideProgress();

    void refresh();

    void setActionButtonState(boolean enabled);

    void setBundlesAdapterContent(List items);

    void setBundlesCount(int count);

    void setOrdersAdapterContent(List items);

    void setOrdersCount(int count);

    void setOrdersVisible(boolean visible, boolean animated);

    void setTab(int position);

    /**
     * Each setup*Adapter method takes the item click handler as a one-argument Kotlin function.
     */
    void setupBundlesAdapter(Function1 onItemClick);

    void setupDateControls(String date, DateControlsView.DateControlsListener dateControlsListener);

    void setupOrdersAdapter(Function1 onItemClick);

    void setupSearch(boolean enabled, Function1 onQueryChanged);

    void setupSimpleBundlesAdapter(Function1 onItemClick);

    void setupTabLayout(boolean visible, TabLayout.OnTabSelectedListener tabListener, int selectedTab, int tabCount);

    void setupTabs(List tabs, JaldaToOrdersAdapter.OrderActionListener orderActionListener, DisposableContainer disposables);

    void setupTopBar(TopBarView topBarView, Callback callback, String title);

    void showConfirmDialog(String title, String message, Function0 onConfirm);

    void showDialog(String message, Function0 onClose);

    void showEmptyState();

    void showError(String message);
}
