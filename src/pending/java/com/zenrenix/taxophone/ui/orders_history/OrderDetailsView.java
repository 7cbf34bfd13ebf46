package com.zenrenix.taxophone.ui.orders_history;

import android.view.View;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;
import com.zenrenix.taxophone.view.view.select_crew.ChatView;

import app.backpress.Callback;
import app.payments.PaymentManager;
import award.tips.AwardTipsView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * View contract for order details. It does not extend BaseView.
 */
public interface OrderDetailsView {

    View getRootView();

    void showLoading();

    void showOrder(OrdersHistoryItem ordersHistoryItem);

    void showFeedbackForm();

    void hideFeedbackForm();

    void setCardAddingAvailability(boolean isAvailable);

    void setFeedbackWasSent(boolean res);

    void setTopBarTitle(String title, String additional);

    void showCardPicker();

    void setListView(Function0 listView);

    void setChatListener(ChatView.Listener listener);

    void showRating();

    void hideRating();

    void setRatingValue(int rating);

    int getRatingValue();

    String getCommentValue();

    double getAwardAmount();

    OrdersHistoryItem getEditedHistoryItem();

    String getFavoriteKind();

    boolean isOrderDetailsShown();

    void hideOrderDetails();

    void setupStateFilterTabs(Function1 listener);

    void setupOrdersAdapter(Function1 listener);

    void setOrders(ArrayList orders);

    void hideOrders();

    void setupTopBar(TopBarView topBar, Callback callback, String title);

    void showCopyMenu(String title, String message, View rootView);

    void showFavorites(List navItems);

    void showEditOrder(OrdersHistoryItem order);

    void showCancelDialog(OrdersHistoryItem order);

    void hideKeyboard();

    void showCancelledOrder(OrdersHistoryItem order);

    void showOrderMenu(OrdersHistoryItem order);

    void showSnackbar(String message, String actionName, Function0 action);

    /**
     * Each action comes with its own visibility or availability flag. onFavoriteKindSelected is
     * the only one-argument callback.
     */
    void showOrderActions
            (
                    OrdersHistoryItem order,
                    Function0 onEdit,
                    Function0 onCancel,
                    boolean isEditAvailable,
                    boolean isCancelAvailable,
                    Function0 onDuplicate,
                    Function1 onFavoriteKindSelected,
                    Function0 onRate,
                    Function0 onCopyClick,
                    Function0 onServiceClick,
                    boolean isCopiedVisible,
                    boolean isServiceVisible,
                    boolean isSaveVisible,
                    Function0 onDetailsClick,
                    boolean isRepeatVisible,
                    Function0
                            onCloseClick
            );


    /**
     * screenWidth is passed in as a double.
     */
    void showOrderDetails(OrdersHistoryItem item,
                          Function0 orderEditClickListener,
                          Function0 orderCancelClickListener,
                          Function0 paymentButtonClickListener,
                          Function0 orderDuplicateClickListener,
                          Function1 orderFavoriteSelectedListener, double screenWidth, PaymentManager paymentManager
    );

    /**
     * The six booleans follow this order: edit, cancel, duplicate, favorite, chat, tips.
     */
    void showDetails(Requirement order, PaymentManager paymentManager, AwardTipsView.TipsListener awardTipsListener, List favoriteKinds, boolean isEditAvailable, boolean
            isCancelAvailable, boolean isDuplicateAvailable, boolean isFavoriteAvailable, boolean isChatAvailable, boolean isTipsAvailable);

    void setProgressVisible(boolean visible, Function1 onProgressFinished);


    void setFavoriteKind(String favoriteKind);

    /**
     * Duplicate gets its own enabled flag, separate from the other buttons.
     */
    void setButtonsEnabled(boolean isEnabled, boolean isDuplicateEnabled);


    // Apply Kotlin default arguments before delegating.
    abstract class OrderDetailsDefaults {
        /**
         * The title is always passed through unchanged. Only the second parameter has a default.
         */
        public static void setTopBarTitle$default(
                OrderDetailsView orderDetailsView,
                String string,
                String additional,
                int n,
                Object object
        ) {
            // A non-null final argument marks a super call with defaults, and that call is
            // rejected.
            if (object != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTopBarTitle");
            // Mask bit 2 means the second parameter was omitted, so additional becomes null.
            if ((n & 2) != 0)
                additional = null;
            orderDetailsView.setTopBarTitle(string, additional);
        }

        public static void showSnackbar$default(OrderDetailsView orderDetailsView, String string, String string2, Function0 function0, int n, Object object) {
            if (object != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showSnackbar");
            // Mask bit 2 clears the action name and bit 4 clears the action. For example, n = 6
            // calls showSnackbar(string, null, null).
            if ((n & 2) != 0) {
                string2 = null;
            }
            if ((n & 4) != 0)
                function0 = null;
            orderDetailsView.showSnackbar(string, string2, function0);
        }
    }
}
