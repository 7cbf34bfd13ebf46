/*
 * Renders the current-orders screen for a presenter that drives it through the CurrentOrdersView
 * methods. Each set*AdapterContent call refills one in-memory item list and builds text rows for
 * the matching RowsAdapter. showList then points the single RecyclerView at that adapter and shows
 * either the list or the empty text; setupTabs swaps in a fresh JaldaToOrdersAdapter instead.
 * Positions given to click and long-press handlers index the list filled by the latest content
 * call, which the getCurrent* getters return live.
 */
package app.currentorders.binding;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreatedBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.backpress.Callback;
import app.payments.PaymentManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;
import jaldato.orders.JaldaToOrdersAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import simplebundles.SimpleBundlesAdapter;
import time.TimeProvider;

/**
 * The current-orders screen built in code: the bundles and orders tabs, the filter chips, the
 * date controls, the search field, one list that shows whichever content was set last, the empty
 * text, a progress bar and the bottom action button. Tab 0 holds bundles and tab 1 orders, as
 * CurrentOrdersTab numbers them.
 */
public class OrdersServiceImpl extends LinearLayout implements CurrentOrdersView {

    /**
     * Number of chips setupChips builds; each index reads titles[i], so this must not exceed that
     * array's length.
     */
    private static final int CHIP_COUNT = 3;

    private final TabLayout tabLayout;
    private final View bundlesTab;
    private final View ordersTab;
    private final LinearLayout chipsLayout;
    private final DateControlsView dateControls;
    private final EditText searchField;
    private final RecyclerView list;
    private final TextView emptyText;
    private final ProgressBar progress;
    private final Button actionButton;

    /**
     * One text-row adapter per content kind; each keeps its rows and click handler while another
     * is shown, so showList can swap them without rebinding.
     */
    private final RowsAdapter ordersAdapter = new RowsAdapter();
    private final RowsAdapter bundlesAdapter = new RowsAdapter();
    private final RowsAdapter simpleBundlesAdapter = new RowsAdapter();

    /**
     * Hold the items behind the rows in row order, so row position i maps to element i; each
     * content call clears and refills its own list.
     */
    private final List<Order> currentOrders = new ArrayList<>();
    private final List<OrderBundle> currentBundles = new ArrayList<>();
    private final List<CreatedBundle> currentSimpleBundles = new ArrayList<>();

    /**
     * Kept so setupTabLayout can remove the previous listener before adding the next, which avoids
     * duplicate tab callbacks.
     */
    private TabLayout.OnTabSelectedListener tabListener;
    /**
     * Kept so setupSearch can detach the old watcher; without that each call would add another and
     * every edit would report the query several times.
     */
    private TextWatcher searchWatcher;
    /**
     * At most one snackbar is tracked; showError dismisses it before making a new one.
     */
    private Snackbar errorSnackbar;
    /**
     * Remembered even while chips are hidden, so setupChips re-highlights it after rebuilding the
     * chip views.
     */
    private int selectedChip;
    /**
     * Shown in brackets after the tab titles; updateTabTitles rebuilds both titles from these two
     * fields.
     */
    private int bundlesCount;
    private int ordersCount;

    public OrdersServiceImpl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 16dp in pixels for this display, e.g. 32 at density 2.0.
        int padding = dp(16);

        tabLayout = new TabLayout(context);
        bundlesTab = createTabView(context);
        ordersTab = createTabView(context);
        // Each tab gets a custom TextView so updateTabTitles can write the title and count
        // straight into it.
        tabLayout.addTab(tabLayout.newTab().setCustomView(bundlesTab));
        tabLayout.addTab(tabLayout.newTab().setCustomView(ordersTab));
        // Until a count arrives both titles end in " (0)".
        updateTabTitles();
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        chipsLayout = new LinearLayout(context);
        chipsLayout.setOrientation(HORIZONTAL);
        chipsLayout.setPadding(padding, 0, padding, 0);
        // Chips, date controls, search field and action button all start GONE; only their setup or
        // show methods make them visible.
        chipsLayout.setVisibility(GONE);
        addView(chipsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        dateControls = new DateControlsView(context, null);
        dateControls.setVisibility(GONE);
        addView(dateControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setVisibility(GONE);
        addView(searchField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(context);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The orders adapter is attached up front so the list has an adapter before any content
        // call; showList replaces it later.
        list.setAdapter(ordersAdapter);
        content.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyText = new TextView(context);
        emptyText.setPadding(padding, padding, padding, padding);
        emptyText.setText(R.string.orders_activity_empty_list);
        emptyText.setVisibility(GONE);
        content.addView(emptyText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;
        content.addView(progress, progressParams);
        // Height 0 with weight 1 lets the list area take all the space left between the controls
        // above and the action button below.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        actionButton = new Button(context);
        actionButton.setVisibility(GONE);
        addView(actionButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private View createTabView(Context context) {
        TextView title = new TextView(context);
        title.setId(R.id.tab_title);
        title.setGravity(android.view.Gravity.CENTER);
        return title;
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, e.g. 12dp at density 1.3 is 15.6 and returns 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void updateTabTitles() {
        ((TextView) bundlesTab).setText(getContext().getString(R.string.bundles_title) + " (" + bundlesCount + ")");
        ((TextView) ordersTab).setText(getContext().getString(R.string.orders_activity_title) + " (" + ordersCount + ")");
    }

    @Override
    public List<View> getAllTabs() {
        // A new list on each call, bundles tab first and orders tab second.
        List<View> tabs = new ArrayList<>();
        tabs.add(bundlesTab);
        tabs.add(ordersTab);
        return tabs;
    }

    @Override
    public List<OrderBundle> getCurrentBundles() {
        // Returns the live list, not a copy; its contents change on the next
        // setBundlesAdapterContent.
        return currentBundles;
    }

    @Override
    public List<Order> getCurrentOrders() {
        return currentOrders;
    }

    @Override
    public List<CreatedBundle> getCurrentSimpleBundles() {
        return currentSimpleBundles;
    }

    @Override
    public int getSelectedChip() {
        return selectedChip;
    }

    @Override
    public void hideActionButton() {
        actionButton.setVisibility(GONE);
    }

    @Override
    public void showActionButton(String text, Function0<Unit> onClick) {
        actionButton.setText(text);
        // A null onClick leaves a visible button whose taps do nothing.
        actionButton.setOnClickListener(v -> {
            if (onClick != null) {
                onClick.invoke();
            }
        });
        actionButton.setVisibility(VISIBLE);
    }

    @Override
    public void setActionButtonState(boolean enabled) {
        actionButton.setEnabled(enabled);
        // Besides being disabled, the button is dimmed to half opacity so the state is visible.
        actionButton.setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    @Override
    public void refresh() {
        // Refreshes whichever adapter showList last attached, which may be a JaldaToOrdersAdapter
        // from setupTabs.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        dateControls.refresh();
    }

    @Override
    public void setBundlesAdapterContent(List<OrderBundle> items) {
        // Cleared first so currentBundles always matches the rows; a null items list leaves both
        // empty and shows the empty text.
        currentBundles.clear();
        List<String> rows = new ArrayList<>();
        if (items != null) {
            // Entries are type-checked one by one, so any that are not an OrderBundle, nulls
            // included, are left out of both the rows and currentBundles, keeping positions
            // aligned.
            for (Object item : items) {
                if (item instanceof OrderBundle) {
                    OrderBundle bundle = (OrderBundle) item;
                    currentBundles.add(bundle);
                    rows.add(describe(bundle.getId(), bundle.getStartTime(), bundle.getAddresses()));
                }
            }
        }
        // Bundles get no long-press action; taps go to the handler from setupBundlesAdapter.
        bundlesAdapter.setRows(rows, null);
        showList(bundlesAdapter);
    }

    @Override
    public void setOrdersAdapterContent(List<Order> items) {
        currentOrders.clear();
        List<String> rows = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof Order) {
                    Order order = (Order) item;
                    currentOrders.add(order);
                    // A CreatedOrder gets the detailed route, state and cost text; any other Order
                    // gets the short "#id  time" form with no route.
                    rows.add(order instanceof CreatedOrder ? describe((CreatedOrder) order)
                            : describe(order.getOrderId(), order.getSourceTime(), null));
                }
            }
        }
        ordersAdapter.setRows(rows, null);
        showList(ordersAdapter);
    }

    @Override
    public void setSimpleBundlesAdapterContent(List<CreatedBundle> items, SimpleBundlesAdapter.OnBundleActionListener actionListener,
                                               DisposableContainer disposables) {
        currentSimpleBundles.clear();
        List<String> rows = new ArrayList<>();
        if (items != null) {
            for (CreatedBundle bundle : items) {
                currentSimpleBundles.add(bundle);
                rows.add(describe(bundle.getId(), bundle.getSourceTime(), bundle.getAddresses()));
            }
        }
        // The long-press action exists only when a listener is given; it reads the bundle id at
        // press time from currentSimpleBundles, so it always sees the latest content.
        simpleBundlesAdapter.setRows(rows, actionListener == null ? null : position -> {
            long bundleId = currentSimpleBundles.get(position).getId();
            // The order of these entries fixes the index tested below: 0 starts work, 1 cancels,
            // any other index finishes work.
            String[] actions = {
                    getContext().getString(R.string.sp_transport_start_work_dialog_btn_msg),
                    getContext().getString(R.string.special_transport_cancel_bundle),
                    getContext().getString(R.string.sp_transport_finish_work_dialog_title)
            };
            new AlertDialog.Builder(getContext())
                    .setItems(actions, (dialog, which) -> {
                        if (which == 0) {
                            actionListener.onStartWork(bundleId);
                        } else if (which == 1) {
                            actionListener.onCancel(bundleId);
                        } else {
                            actionListener.onFinishWork(bundleId);
                        }
                    })
                    .show();
        });
        showList(simpleBundlesAdapter);
    }

    /** A bundle (or an order without its details) as the order rows read: its number, its time and its route. */
    private static String describe(long id, String time, List<AddressAfterCreating> addresses) {
        String route = route(addresses);
        // E.g. id 42, a parseable time and two usable addresses give "#42  <time>", a newline,
        // then "A → B"; with no usable address the newline is left out.
        return "#" + id + time(time) + (route.isEmpty() ? "" : '\n' + route);
    }

    /** A created order as the crew screen tells it: its route, its state, its cost and the time it is for. */
    private String describe(CreatedOrder order) {
        // Four parts: route, state text, formatted total sum, then the time; with no usable
        // address the first line is empty.
        return route(order.getNonEmptyAddresses()) + '\n' + getContext().getString(stateText(order.getState())) + '\n'
                + PaymentManager.getInstance().formatAmount(order.getTotalSum()) + time(order.getSourceTime());
    }

    /** The addresses' titles from the departure on. */
    private static String route(List<AddressAfterCreating> addresses) {
        List<String> route = new ArrayList<>();
        // A null address list counts as empty, so the route comes back as an empty string.
        for (AddressAfterCreating address : addresses == null ? Collections.<AddressAfterCreating>emptyList() : addresses) {
            if (address == null || address.isEmptyAddress()) {
                continue;
            }
            // The first kept address is read as the departure and each later one as an arrival, so
            // skipped null or empty entries do not shift the roles.
            AddressAfterCreating.AddressPart part = route.isEmpty() ? AddressAfterCreating.AddressPart.DEPARTURE
                    : AddressAfterCreating.AddressPart.ARRIVAL;
            String title = address.getAddressTitle(part, ", ");
            // Falls back to getStrangeAddress when the regular title comes out empty.
            route.add(title.isEmpty() ? AddressAfterCreating.getStrangeAddress(address, part, ", ") : title);
        }
        return TextUtils.join(" → ", route);
    }

    /** The server's time as the device's clock shows it, after two spaces; empty when there is none. */
    private static String time(String serverTime) {
        Date time = DateUtils.parseDate(serverTime);
        // A missing or unparseable time gives "", so describe appends nothing; a parsed time is
        // converted by TimeProvider before formatting.
        return time == null ? "" : "  " + DateUtils.formatDateTime(TimeProvider.getInstance().toLocal(time));
    }

    private static int stateText(String state) {
        // A null state becomes "", which matches no case and, like any unknown state, shows the
        // crew-assigned text.
        switch (state == null ? "" : state) {
            case CreatedOrder.STATE_NEW:
                return R.string.order_content_auto_search;
            case CreatedOrder.STATE_CREW_AT_PLACE:
                return R.string.order_content_crew_at_place;
            case CreatedOrder.STATE_CLIENT_INSIDE:
                return R.string.order_content_client_inside;
            default:
                return R.string.order_content_crew_assigned;
        }
    }

    /**
     * Shared by all content paths: attaches the adapter, then shows the list or the empty text
     * depending on its item count.
     */
    private void showList(RecyclerView.Adapter adapter) {
        // The reference check skips setAdapter when the same adapter is shown again, so the list
        // keeps its current views instead of rebuilding them.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
        boolean empty = adapter.getItemCount() == 0;
        emptyText.setVisibility(empty ? VISIBLE : GONE);
        list.setVisibility(empty ? GONE : VISIBLE);
    }

    @Override
    public void setBundlesCount(int count) {
        bundlesCount = count;
        updateTabTitles();
    }

    @Override
    public void setOrdersCount(int count) {
        ordersCount = count;
        updateTabTitles();
    }

    /**
     * The presenter passes true while a list is being (re)loaded or an item is being opened: the
     * progress shows over a hidden list; false shows the list again.
     */
    @Override
    public void setOrdersVisible(boolean visible, boolean animated) {
        progress.setVisibility(visible ? VISIBLE : GONE);
        list.setVisibility(visible ? INVISIBLE : VISIBLE);
        // With animated, the progress fades from fully transparent to opaque.
        if (animated) {
            progress.setAlpha(0f);
            progress.animate().alpha(1f).start();
        }
    }

    @Override
    public void setTab(int position) {
        // A position with no tab yields null and is ignored; selecting a tab notifies the listener
        // from setupTabLayout.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void setupBundlesAdapter(Function1 onItemClick) {
        // Raw Function1 that receives the tapped row position as an Integer; it indexes
        // getCurrentBundles().
        bundlesAdapter.setClickListener(onItemClick);
    }

    @Override
    public void setupOrdersAdapter(Function1 onItemClick) {
        ordersAdapter.setClickListener(onItemClick);
    }

    @Override
    public void setupSimpleBundlesAdapter(Function1 onItemClick) {
        simpleBundlesAdapter.setClickListener(onItemClick);
    }

    @Override
    public void setupDateControls(String date, DateControlsView.DateControlsListener dateControlsListener) {
        dateControls.setDateTextString(date);
        dateControls.setListener(dateControlsListener);
        // A null or empty date hides the controls with type NONE; any other date shows them with
        // type CURRENT.
        dateControls.setType(TextUtils.isEmpty(date) ? DateControlsView.DateControlsType.NONE : DateControlsView.DateControlsType.CURRENT);
        dateControls.setVisibility(TextUtils.isEmpty(date) ? GONE : VISIBLE);
        dateControls.refresh();
    }

    @Override
    public void setupSearch(boolean enabled, Function1 onQueryChanged) {
        // The old watcher is removed even when this call disables search, so a hidden field
        // reports nothing.
        if (searchWatcher != null) {
            searchField.removeTextChangedListener(searchWatcher);
            searchWatcher = null;
        }
        searchField.setVisibility(enabled ? VISIBLE : GONE);
        if (enabled && onQueryChanged != null) {
            searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reports the whole current text after every edit, including when it becomes
                    // empty.
                    onQueryChanged.invoke(s.toString());
                }
            };
            searchField.addTextChangedListener(searchWatcher);
        }
    }

    /**
     * The presenter passes the bundle and order counts as the last two arguments; they are shown
     * in the tab titles.
     */
    @Override
    public void setupTabLayout(boolean visible, TabLayout.OnTabSelectedListener tabListener, int selectedTab, int tabCount) {
        tabLayout.setVisibility(visible ? VISIBLE : GONE);
        if (this.tabListener != null) {
            tabLayout.removeOnTabSelectedListener(this.tabListener);
        }
        this.tabListener = tabListener;
        if (tabListener != null) {
            tabLayout.addOnTabSelectedListener(tabListener);
        }
        bundlesCount = selectedTab;
        ordersCount = tabCount;
        updateTabTitles();
    }

    /** Shows special-transport orders through their own adapter, with start, cancel and finish. */
    @Override
    public void setupTabs(List tabs, JaldaToOrdersAdapter.OrderActionListener orderActionListener, DisposableContainer disposables) {
        // A new adapter on every call, so listener and dialog settings from earlier calls are not
        // carried over.
        JaldaToOrdersAdapter adapter = new JaldaToOrdersAdapter();
        adapter.setContext(getContext());
        adapter.setOrders(tabs);
        if (orderActionListener != null) {
            adapter.setListener(orderActionListener);
        }
        // The disposables reach the adapter only when they are a CompositeDisposable; any other
        // container is not passed on.
        if (disposables instanceof CompositeDisposable) {
            adapter.setDialog((CompositeDisposable) disposables);
        }
        showList(adapter);
    }

    @Override
    public void setupTopBar(TopBarView topBarView, Callback callback, String title) {
        topBarView.setButtonsVisibility(true, false);
        topBarView.setTitle(title);
        // A null callback leaves the top bar click doing nothing.
        topBarView.setClickListener(v -> {
            if (callback != null) {
                callback.call();
            }
        });
        topBarView.updateTopBar();
    }

    @Override
    public void showConfirmDialog(String title, String message, Function0 onConfirm) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.invoke();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void showDialog(String message, Function0 onClose) {
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (onClose != null) {
                        onClose.invoke();
                    }
                })
                .show();
    }

    @Override
    public void showEmptyState() {
        // Leaves the adapter in place; the next content call sets visibility again from its item
        // count.
        list.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
    }

    @Override
    public void showError(String message) {
        showError(message, null, null);
    }

    @Override
    public void showError(String message, String actionText, Function0<Unit> onAction) {
        // Dismissing first keeps a single snackbar on screen and in errorSnackbar.
        hideErrorMessage();
        // With an action the snackbar stays until dismissed; without one it uses the long
        // duration. A null message shows as empty text.
        errorSnackbar = Snackbar.make(this, message == null ? "" : message,
                actionText == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
        if (actionText != null) {
            errorSnackbar.setAction(actionText, v -> {
                if (onAction != null) {
                    onAction.invoke();
                }
            });
        }
        errorSnackbar.show();
    }

    @Override
    public void hideErrorMessage() {
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
            errorSnackbar = null;
        }
    }

    @Override
    public void setEmptyText(String text) {
        emptyText.setText(text);
    }

    @Override
    public void setupChips(boolean enabled, Function1<? super Integer, Unit> onChipSelected) {
        // Chips are rebuilt from scratch on each call; when disabled the layout is left empty and
        // hidden.
        chipsLayout.removeAllViews();
        chipsLayout.setVisibility(enabled ? VISIBLE : GONE);
        if (!enabled) {
            return;
        }
        int[] titles = {R.string.family_filter_all, R.string.orders_activity_title, R.string.nav_item_favorites_family_msg};
        for (int i = 0; i < CHIP_COUNT; i++) {
            // Copied into a final local so each click lambda reports its own index, 0 to 2.
            final int chip = i;
            TextView chipView = new TextView(getContext());
            chipView.setPadding(dp(12), dp(8), dp(12), dp(8));
            chipView.setText(titles[i]);
            chipView.setOnClickListener(v -> {
                if (onChipSelected != null) {
                    onChipSelected.invoke(chip);
                }
            });
            chipsLayout.addView(chipView);
        }
        // Applies the remembered selection to the newly built chip views.
        selectChip(selectedChip);
    }

    @Override
    public void selectChip(int chip) {
        // Stored before the loop, so the choice is kept even while no chip views exist; an index
        // outside 0 to 2 leaves every chip unselected.
        selectedChip = chip;
        for (int i = 0; i < chipsLayout.getChildCount(); i++) {
            View chipView = chipsLayout.getChildAt(i);
            chipView.setBackgroundResource(i == chip ? R.drawable.chip_selected_background : R.drawable.chip_unselected_background);
        }
    }

    /** One text row per item; a tap passes the row's position to the click handler. */
    private static final class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> rows = new ArrayList<>();
        private Function1 clickListener;
        /**
         * Long-press handler built from the RowAction given to setRows; when null, long presses
         * are not consumed.
         */
        private Function1<Integer, Unit> rowAction;

        void setClickListener(Function1 clickListener) {
            this.clickListener = clickListener;
        }

        void setRows(List<String> items, RowAction action) {
            rows.clear();
            // The given rows are copied, so later changes to the caller's list do not reach the
            // adapter.
            rows.addAll(items);
            rowAction = action == null ? null : position -> {
                action.run(position);
                return Unit.INSTANCE;
            };
            // A full refresh, since the whole row list has been replaced.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // 16dp in pixels, truncated, e.g. 48 at density 3.0.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(rows.get(position));
            holder.itemView.setOnClickListener(v -> {
                // Reads the position at tap time rather than at bind time, so a moved row reports
                // its current index; a tap on a row with NO_POSITION is ignored.
                int current = holder.getBindingAdapterPosition();
                if (current != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.invoke(current);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int current = holder.getBindingAdapterPosition();
                if (current == RecyclerView.NO_POSITION || rowAction == null) {
                    // Returning false leaves the long press unhandled when there is no action or
                    // no valid position.
                    return false;
                }
                rowAction.invoke(current);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /** What a long press on a row does, given the row's position. */
    private interface RowAction {
        void run(int position);
    }
}
