/*
 * Declares what an order-history details screen must provide to whoever drives it: reading the
 * feedback form (comment text, rating, whether a rating is set), filling the orders list with its
 * state filter tabs and top bar, showing one order's details, an edit dialog and a snackbar. Many
 * callbacks arrive as raw Function0 or Function1 values, so only the argument order of each call
 * tells them apart. The nested Defaults helpers let a caller leave out trailing arguments: a
 * bitmask names the omitted ones, each is replaced by null, and the call is forwarded to the same
 * method on the given view.
 */
package com.zenrenix.taxophone.ui.bundle_simple_history;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.backpress.Callback;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.ui.current_orders.views.DateControlsView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * View деталей заказа.
 */
public interface BundlesSimpleHistoryDetailsView {
    View getFeedbackView();

    void hideFeedback();

    /** Возвращает введенный в поле отзыва текст. */
    String getCommentValue();

    /** Возвращает значение введенной пользователем оценки. */
    int getRatingValue();

    void clearFocus();

    void clearComments();

    void showItemDetails(OrdersHistoryItem item);

    /** The orders the list shows. */
    void setOrders(List<OrdersHistoryItem> items);

    /**
     * Устанавливает на верхнюю панель текст заголовка и его описания (если оно предоставлено).
     */
    void setTopBarTitle(String text, String description);

    void setListScrollListener(RecyclerView.OnScrollListener scrollListener);

    void setListView(Function0 action);

    void setupOrdersAdapter(Function1 action);

    void setupStateFilterTabs(Function1 action);

    void setupTopBarWithTitle(TopBarView toolbar, Callback backClickAction, String itemTitle);

    void showOrder(OrdersHistoryItem item);

    void hideProgress();

    /**
     * Sixteen positional arguments: after the item come nine Function0 or Function1 callbacks and
     * six booleans, mixed together. Callbacks of the same raw type can be swapped without a
     * compile error, so callers must keep this exact order.
     */
    void bindItem(OrdersHistoryItem item, Function0 action, Function0 action2, boolean flag, boolean flag2, Function0 action3, Function1 action4, Function0 action5, Function0 action6, Function0 action7, boolean flag3, boolean flag4, boolean flag5, Function0 action8, boolean flag6, Function0 action9);

    OrdersHistoryItem getEditedHistoryItem();

    void setChatListener(ChatView.Listener listener);

    void setFavoriteKind(String favoriteKind);

    void setButtonsEnabled(boolean visible, boolean blockButtons);

    void showEditDialog(OrdersHistoryItem ordersHistoryItem, Function0 action, Function0 action2, Function0 action3, Function1 action4);

    void showSnackbar(String message, String details, Function0 retry);

    void setDateControls(String tag, DateControlsView.DateControlsListener dateControlsListener);

    void submitFeedback();
    void setFeedbackWasSent(boolean feedbackWasSent);
    void setSelectedRatings(ArrayList ratings);
    String getFavoriteKind();

    void resetRating();
    void clearItems();
    boolean isRatingSet();
    void setStateFilters(List items);
    void setEditedItem(OrdersHistoryItem historyItem);
    void fillDetails(OrdersHistoryItem item);
    void showTooltip(String showOnceId, String title, View anchor);

    public static abstract class Defaults {
        /** Устанавливает на верхнюю панель текст заголовка и его описания (если оно предоставлено). */
        public static void setTopBarTitle(
                BundlesSimpleHistoryDetailsView $this,
                String text,
                String description,
                int defaultsMask,
                Object superCall
        ) {
            // Bit 2 marks the description as omitted. With mask 2, a call carrying description "x"
            // still reaches setTopBarTitle(text, null). No bit is read for text, so text always
            // passes through.
            if ((defaultsMask & 2) != 0) {
                description = null;
            }

            // A non-null superCall throws before the view is touched, so the call is forwarded
            // only when superCall is null.
            if (superCall != null) {
                throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: setTopBarTitle"
                );
            }

            $this.setTopBarTitle(text, description);
        }

        public static void showSnackbar(
                BundlesSimpleHistoryDetailsView $this,
                String message,
                String details,
                Function0 retry,
                int defaultsMask,
                Object superCall
        ) {
            // Bit 2 drops details and bit 4 drops retry, each on its own. Mask 6 forwards
            // showSnackbar(message, null, null), while mask 4 keeps details and clears only retry.
            if ((defaultsMask & 2) != 0) {
                details = null;
            }

            if ((defaultsMask & 4) != 0) {
                retry = null;
            }

            if (superCall != null) {
                throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: showSnackbar"
                );
            }

            $this.showSnackbar(message, details, retry);
        }
    }
}
