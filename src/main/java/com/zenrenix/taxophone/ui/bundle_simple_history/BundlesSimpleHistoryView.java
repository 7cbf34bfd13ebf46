package com.zenrenix.taxophone.ui.bundle_simple_history;

import android.view.View;

import app.analytics.Analytics;
import app.backpress.BaseView;
import app.backpress.Callback;
import app.bundles.OrderScreen;

import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import history.OrderStateFilter;
import dialogs.FiscalOperationsDialog;
import dialogs.OrderOptionsDialog;

import java.util.List;

/** Интерфейс view списка простых заказов. */
public interface BundlesSimpleHistoryView extends BaseView {
    /** Обработчики событий списка простых заказов. */
    interface BundlesSimpleHistoryListener {
        void onBackClick();

        void onDone();

        /** Вызывается при нажатии на заказ. */
        void onItemClick(OrdersHistoryItem item);

        void onCancel();

        void onConfirm();

        /** Вызывается при появлении клавиатуры. */
        void onShowKeyboard(View ratingView);

        /** Вызывается при исчезновении клавиатуры. */
        void onHideKeyboard(View ratingView);

        void onSend();

        void onRetry();

        /** Вызывается при запросе оценки и комментария. */
        void onRateClick(OrdersHistoryItem item, FiscalOperationsDialog.RatingListener ratingListener);

        void onRefresh();

        /**
         * Вызывается при открытии просмотра медиафайла.
         *
         * @param path путь к файлу
         * @param deleteOnClose нужно ли удалить файл при закрытии просмотра
         * @param closeListener обработчик закрытия просмотра
         */
        void onOpenMediaViewer(
            String path,
            boolean deleteOnClose,
            BundlesSimpleHistoryActivity.CloseListener closeListener
        );

        View getRootView();

        // What the screen offers besides the above (the activity implements these).
        void closeAndReturnToMain();

        void showFeedbackProgress();

        void hideFeedbackProgress();

        void showCommentDialog();

        void showFeedbackSendError();

        Void getPaymentOptionsCallback();

        View getTopBarShadowView();

        void onCloseRequested();

        void showPhoto(String path, boolean shouldHide, BundlesSimpleHistoryActivity.CloseListener closeListener);

        void onCloseListenerFinish();

        /**
         * Helper that applies default arguments to onOpenMediaViewer from a bit mask. Bit 2
         * replaces deleteOnClose with false, and bit 4 replaces closeListener with null. No bit
         * replaces path, and other bits are ignored.
         */
        abstract class Defaults {
            /** Вызов onOpenMediaViewer с аргументами по умолчанию (false и null). */
            public static void onOpenMediaViewer(
                    BundlesSimpleHistoryListener $this,
                    String path,
                    boolean deleteOnClose,
                    BundlesSimpleHistoryActivity.CloseListener closeListener,
                    int defaultsMask,
                    Object superCall
            ) {
                // A non-null superCall is always rejected before anything is forwarded, so the
                // listener is never called in that case.
                if (superCall != null) {
                    throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: onOpenMediaViewer"
                    );
                }

                // For example, mask 6 calls onOpenMediaViewer(path, false, null), mask 2 keeps the
                // given closeListener, and mask 0 forwards all three arguments unchanged.
                $this.onOpenMediaViewer(
                    path,
                    (defaultsMask & 2) != 0 ? false : deleteOnClose,
                    (defaultsMask & 4) != 0 ? null : closeListener
                );
            }
        }
    }

    /** Устанавливает обработчики событий списка простых заказов. */
    void setListener(BundlesSimpleHistoryListener listener);

    Analytics getPresenter();

    /** Устанавливает состояние и слушатели тулбара экрана. */
    void setupTopBar(TopBarView toolbar, Callback backClickAction);

    /** Показывает индикатор загрузки. */
    void showProgress();

    boolean isLoaded();

    /** Скрывает индикатор загрузки. */
    void hideProgress();

    void setHeaderState(OrderScreen state);

    /** Показывает сообщение "Пустой список". */
    void showEmptyState();

    /** Убирает сообщение "Пустой список". */
    void hideEmptyState();

    OrderStateFilter.OrderStateFilterListener getListAdapter();

    /** Устанавливает состояние обновления списка. */
    void setRefreshing(boolean refreshing);

    /** Обновляет список заказов. */
    void refresh();

    /** Отображает список простых заказов. */
    void showItems(List items);

    OrderScreen getDetailsPanel();

    /** Убирает список заказов. */
    void clearItems();

    // What the screen calls on its presenter besides the above.
    void setStartMode(boolean startMode);

    void setView(BundlesSimpleHistoryDetailsView view);

    void onViewCreated();

    void loadData();

    void showCurrentScreen();

    boolean isOverlayShown();

    void hideOverlay();

    void onFeedbackClosed();

    void resendFeedback();

    void onFilesPicked(List images);

    void release();

    /** What the order options dialog of the list reports to. */
    OrderOptionsDialog.Listener getOptionsListener();

    // The same requests under the names the screen uses for them.
    default void setCurrentScreen(OrderScreen screen) {
        setHeaderState(screen);
    }

    default OrderScreen getCurrentScreen() {
        return getDetailsPanel();
    }

    default void bindTopBar(TopBarView toolbar, Callback backClickAction) {
        setupTopBar(toolbar, backClickAction);
    }

    default Analytics getAnalytics() {
        return getPresenter();
    }
}
