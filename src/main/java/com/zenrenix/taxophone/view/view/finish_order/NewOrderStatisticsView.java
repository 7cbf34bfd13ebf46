/*
 * Shows a summary of the current order's payment: a header with the cost and a payment icon, and a
 * collapsible detail block with rows for total cost, how the payment is split, commission, bonus,
 * trip time and distance. The constructor inflates the layout, binds the child views, applies a
 * hide flag read from OrderFacade, registers a one-shot size measurement, collapses the detail
 * block and fills everything in. Every value is read on demand from singletons (OrderFacade,
 * PaymentManager, ClientInfoRepository, LocationProvider). Payment options come from a snapshot
 * set by the caller when there is one, and otherwise from PaymentManager. update() runs the header
 * and detail binding again, and a drag controller outside this view reads the collapsed flag,
 * draggable view, its top and the measured maximum height.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.BaseCustomView;

import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;

import java.util.List;

import analytics.AnalyticsProvider;
import logging.ErrorLogger;
import location.LocationProvider;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

/**
 * The view does not animate itself; it only records the collapsed state and exposes the views and
 * sizes a drag controller needs. Payment layout is chosen by which of the cashless, cash and card
 * sums is positive, checked in that order.
 */
public class NewOrderStatisticsView extends BaseCustomView {

    /**
     * Read once in the constructor, so later changes to the OrderFacade setting do not affect an
     * existing view; when true the detail rows are hidden and the root turns white.
     */
    private final boolean hideStatistics;
    private View rootView;
    private TextView titleView;
    private ImageView infoButton;
    private ImageView iconView;
    private ImageView iconView2;
    private TextView costView;
    private TextView fullCostView;
    private ConstraintLayout detailContainer;
    private TextView totalCostLabel;
    private TextView totalCostValue;
    private TextView bonusCostLabel;
    private TextView bonusCostValue;
    private TextView paymentTypeLabel;
    private TextView paymentTypeValue;
    private TextView paymentType2LineLabel;
    private TextView paymentType2LineValue;
    private TextView paymentTypeNameLabel;
    private TextView timeLabel;
    private TextView timeValue;
    private TextView distLabel;
    private TextView distValue;
    private FrameLayout draggableContainer;
    private TextView commLabel;
    private TextView commValue;
    /**
     * When non-null, a tap on the info button opens the history screen directly instead of asking
     * the listener.
     */
    private OrdersHistoryItem currentHistoryItem;
    private OrderStatisticsListener listener;
    /**
     * Set to true by setupLayout and afterwards changed only through setCollapsed; isTopPosition
     * and isCollapsed both derive from it.
     */
    private boolean collapsed;
    /**
     * Takes precedence over PaymentManager's current options in every getPaymentOptions call; null
     * means fall back to PaymentManager.
     */
    private PaymentOptions lastLoadedPaymentOptions;
    /**
     * Both this and maxSize stay 0 until the first global layout pass has run the listener from
     * addLayoutListener.
     */
    private int draggableTop;
    private int maxSize;

    public NewOrderStatisticsView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before initViews, because applyVisibility and the first binding both
        // read it.
        hideStatistics = !OrderFacade.getInstance().isStatisticsEnabled();
        initViews();
    }

    /**
     * Passing null and 0.0 makes showSubtitleRow hide the first payment line; the second payment
     * line is left as it was.
     */
    private void clearSummaryRow() {
        showSubtitleRow(null, 0.0);
        this.paymentTypeNameLabel.setVisibility(GONE);
    }

    /**
     * The first payment line is hidden and the fixed wallet title with the card sum goes on the
     * second line instead.
     */
    private void showSberPayStatistics(double sberpaySum) {
        hideCardRows();
        String title = "SberPay";
        showPaymentRow(title, sberpaySum);
    }

    private void showSbpStatistics(double sbpSum) {
        hideCardRows();
        String title = this.getContext().getString(R.string.sbp_payment_option_title);
        // With no selected card id or no matching stored card, an empty number is substituted into
        // the format.
        CardForStorage card = this.findCardById(this.getSelectedCardId());
        String cardNumber = card != null ? card.getNumber() : "";
        // trim removes the whitespace left around the number when an empty string was substituted.
        String sbpTitle = String.format(title, cardNumber).trim();

        this.showPaymentRow(sbpTitle, sbpSum);
    }

    private void hideCardRows() {
        this.paymentTypeLabel.setVisibility(GONE);
        this.paymentTypeValue.setVisibility(GONE);
    }

    /**
     * Order matters: views must be bound before visibility is applied, and the layout listener is
     * registered before setupLayout collapses the details so it fires on the first layout after
     * that.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_order_new_statistics, this, true);
        bindViews();
        applyVisibility();
        addLayoutListener();
        setupLayout();
        setupListeners();
    }

    private void bindViews() {
        rootView = findViewById(R.id.statistics_root);
        titleView = findViewById(R.id.statistics_title);
        infoButton = findViewById(R.id.statistics_info);
        iconView = findViewById(R.id.statistics_icon);
        iconView2 = findViewById(R.id.statistics_icon_2);
        costView = findViewById(R.id.statistics_cost);
        fullCostView = findViewById(R.id.statistics_full_cost);
        // The full cost is drawn struck through because it is shown next to the lower cost once a
        // bonus applies.
        fullCostView.setPaintFlags(fullCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        detailContainer = findViewById(R.id.statistics_detail_container);
        totalCostLabel = findViewById(R.id.statistics_total_cost_lable);
        totalCostValue = findViewById(R.id.statistics_total_cost_value);
        bonusCostLabel = findViewById(R.id.statistics_bonus_cost_lable);
        bonusCostValue = findViewById(R.id.statistics_bonus_cost_value);
        paymentTypeLabel = findViewById(R.id.statistics_payment_type_lable);
        paymentTypeValue = findViewById(R.id.statistics_payment_type_value);
        paymentType2LineLabel = findViewById(R.id.statistics_payment_type_2_line_lable);
        // The second payment line and the name label start hidden and only appear when a payment
        // method fills them.
        paymentType2LineLabel.setVisibility(GONE);
        paymentType2LineValue = findViewById(R.id.statistics_payment_type_2_line_value);
        paymentType2LineValue.setVisibility(GONE);
        paymentTypeNameLabel = findViewById(R.id.statistics_payment_type_name_lable);
        paymentTypeNameLabel.setVisibility(GONE);
        timeLabel = findViewById(R.id.statistics_time_lable);
        timeValue = findViewById(R.id.statistics_time_value);
        distLabel = findViewById(R.id.statistics_dist_lable);
        distValue = findViewById(R.id.statistics_dist_value);
        draggableContainer = findViewById(R.id.statistics_draggable_container);
        commLabel = findViewById(R.id.statistics_payment_comm_lable);
        commValue = findViewById(R.id.statistics_comm_value);
    }

    /**
     * These checks are strict, so zero, negative and NaN sums all count as absent.
     */
    private boolean isCardSumPositive(double cardSum) {
        return cardSum > 0.0;
    }

    private boolean isCashSumPositive(double cashSum) {
        return cashSum > 0.0;
    }

    private boolean isCashlessSumPositive(double cashlessSum) {
        return cashlessSum > 0.0;
    }

    private boolean hasBonus() {
        PaymentOptions options = getPaymentOptions();
        // Any positive bonus counts; a null options object means no bonus.
        return options != null && options.getBonusSum() > 0;
    }

    /**
     * True only when there is an active order and PaymentManager reports a commission set for its
     * id; with no active order the result is false.
     */
    private boolean isGooglePay() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        boolean isGooglePay = false;
        if (order != null) {
            isGooglePay = PaymentManager.getInstance().isOrderCommissionSet(order.getOrderId());
        }
        return isGooglePay;
    }

    private boolean isQrPayment() {
        PaymentOptions options = this.getPaymentOptions();
        // The QR, Sber and Sbp checks all require a positive card sum in addition to the system
        // flag, so a flag with a zero card sum is false.
        return options != null && options.isQrPaymentSystem() && options.getCardSum() > 0.0;
    }

    private boolean isSberPayment() {
        PaymentOptions options = getPaymentOptions();
        return options != null && options.isSberPaymentSystem() && options.getCardSum() > 0.0;
    }

    private boolean isSbpPayment() {
        PaymentOptions options = this.getPaymentOptions();
        return options != null && options.isSbpPaymentSystem() && options.getCardSum() > 0.0;
    }

    /**
     * Personal accounts and both family roles count as individual; the client must be non-null.
     */
    private boolean isIndividualAccount(ClientInfo client) {
        return client.isPersonalAccount()
                || client.isFamilyAccountForSimpleUser()
                || client.isFamilyAccountForSuperUser();
    }

    private void enableHistoryButton() {
        this.setHistoryButtonEnabled(true);
    }

    /**
     * The button is disabled at once so repeated taps do nothing. With no listener nothing else
     * happens and it stays disabled. With a history item it logs, opens the history screen and
     * re-enables after one second. Without one it asks the listener and stays disabled until
     * setHistoryButtonEnabled(true) is called.
     */
    private void onHistoryClick(View view) {
        this.setHistoryButtonEnabled(false);
        OrderStatisticsListener l = this.listener;
        if (l != null) {
            if (this.currentHistoryItem != null) {
                AnalyticsProvider.getInstance().logHistoryItem(this.currentHistoryItem);
                OrdersHistoryActivity.start(this.getContext(), this.currentHistoryItem != null, null);
                // The Handler is bound to the looper of the thread handling the click, so the
                // re-enable runs on that same thread 1000 ms later.
                new Handler().postDelayed(this::enableHistoryButton, 1_000);
            } else {
                l.onHistoryRequested();
            }
        }
    }

    /**
     * Fills the first payment line: the title label, the optional name label below it, and the
     * formatted sum. When statistics are hidden only the name label is cleared, and the title and
     * value are left untouched.
     */
    private void showTitleAndSubtitle(String cardTitle, String name, double cardSum) {
        if (hideStatistics) {
            this.paymentTypeNameLabel.setText(null);
            this.paymentTypeNameLabel.setVisibility(GONE);
            return;
        }

        if (TextUtils.isEmpty(cardTitle)) {
            this.paymentTypeLabel.setText(null);
            // INVISIBLE rather than GONE keeps the label's space, so the value beside it keeps its
            // position.
            this.paymentTypeLabel.setVisibility(INVISIBLE);
        } else {
            this.paymentTypeLabel.setText(cardTitle);
            this.paymentTypeLabel.setVisibility(VISIBLE);
        }

        if (TextUtils.isEmpty(name)) {
            this.paymentTypeNameLabel.setText(null);
            this.paymentTypeNameLabel.setVisibility(View.GONE);
        } else {
            this.paymentTypeNameLabel.setText(name);
            this.paymentTypeNameLabel.setVisibility(VISIBLE);
        }
        // The value is always shown, even for a zero sum, once statistics are not hidden.
        this.paymentTypeValue.setText(formatCost(cardSum));
        this.paymentTypeValue.setVisibility(VISIBLE);

    }

    /**
     * Hides the first line only when statistics are hidden or when the title is null and the sum
     * is exactly 0.0; a null title with a nonzero sum still shows the row with an empty label.
     */
    private void showSubtitleRow(String title, double sum) {
        if (this.hideStatistics || title == null && sum == 0.0) {
            this.paymentTypeLabel.setVisibility(GONE);
            this.paymentTypeValue.setVisibility(GONE);
        } else {
            this.paymentTypeLabel.setText(title);
            this.paymentTypeValue.setText(formatCost(sum));
            this.paymentTypeLabel.setVisibility(VISIBLE);
            this.paymentTypeValue.setVisibility(VISIBLE);
        }
    }

    /**
     * Second payment line, using the same rule as showSubtitleRow: it is shown when statistics are
     * visible and either a title is given or the sum is nonzero.
     */
    private void showPaymentRow(String tittle, double sum) {
        if (!this.hideStatistics && (tittle != null || sum != 0.0)) {
            this.paymentType2LineLabel.setText(tittle);
            this.paymentType2LineValue.setText(formatCost(sum));
            this.paymentType2LineLabel.setVisibility(VISIBLE);
            this.paymentType2LineValue.setVisibility(VISIBLE);
        } else {
            this.paymentType2LineLabel.setVisibility(GONE);
            this.paymentType2LineValue.setVisibility(GONE);
        }

    }

    /**
     * Applies the hide flag to the header and detail rows; the commission rows and the second
     * payment line are not listed here and are controlled only by their show methods.
     */
    private void applyVisibility() {
        this.iconView.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.iconView2.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.costView.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.fullCostView.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.detailContainer.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.totalCostLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.totalCostValue.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.bonusCostLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.bonusCostValue.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.paymentTypeLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.paymentTypeValue.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.paymentTypeNameLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.timeLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.timeValue.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.distLabel.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.distValue.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        this.draggableContainer.setVisibility(this.hideStatistics ? GONE : VISIBLE);
        if (this.hideStatistics) {
            // Only the hidden state changes the background; otherwise the background from the
            // layout stays.
            this.rootView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.white));
        }
    }

    /**
     * Priority: QR icon, then the selected card's brand image (or a generic card when none is
     * found) for card payments, then a client-type icon for implicit cashless, then the cash icon.
     * The implicit cashless case returns null when no client can be found. options must be
     * non-null.
     */
    private Drawable getCardIcon(PaymentOptions options) {
        if (this.isQrPayment()) {
            return BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_qr);
        }
        if (options.useCard()) {
            CardForStorage card = this.findCardById(this.getSelectedCardId());
            return card != null ? this.getCardImage(card) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_bank_card);
        }
        if (options.isCashlessImplicit()) {
            ClientInfo client = this.getClientInfoFromOrder();
            if (client != null) {
                return client.isEntityClientType()
                        ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_acc_business_large)
                        : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual);
            }
            return null;
        }
        return BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash);
    }

    /**
     * Shows the bonus rows only for a positive bonus; the bonus sum is passed as a double into
     * PaymentManager's cashback format string, so that format must accept a floating value.
     */
    private void showBonus() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = this.getPaymentOptions();
        if (options != null && options.getBonusSum() > 0.0) {
            this.bonusCostLabel.setText(R.string.select_payment_options_bonus);
            this.bonusCostValue.setText(String.format(manager.getCashbackBonus(), options.getBonusSum()));
            this.bonusCostLabel.setVisibility(VISIBLE);
            this.bonusCostValue.setVisibility(VISIBLE);
        } else {
            this.bonusCostLabel.setText(null);
            this.bonusCostValue.setText(null);
            this.bonusCostLabel.setVisibility(GONE);
            this.bonusCostValue.setVisibility(GONE);
        }

    }

    /**
     * Same pattern as showBonus, for the card commission with PaymentManager's currency format; a
     * zero or missing commission hides and clears both views.
     */
    private void showCommission() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = this.getPaymentOptions();
        if (options != null && options.getCardCommission() > 0.0) {
            this.commLabel.setText(R.string.order_statistics_card_commission);
            this.commValue.setText(String.format(manager.getCurrencyFormat(), options.getCardCommission()));
            this.commLabel.setVisibility(VISIBLE);
            this.commValue.setVisibility(VISIBLE);
        } else {
            this.commLabel.setText(null);
            this.commValue.setText(null);
            this.commLabel.setVisibility(GONE);
            this.commValue.setVisibility(GONE);
        }

    }

    /**
     * Picks the layout by the first positive sum in the order cashless, cash, card. For example,
     * cashless 200 and cash 300 put 200 on the first line and 300 on the second. Cash 300 with
     * card 150 puts 300 first and the card title with 150 second. A card sum alone goes to
     * showCardStatistics, and nothing positive clears the first line.
     */
    private void showPaymentDetails() {

        PaymentOptions options = this.getPaymentOptions();
        if (options == null) {
            this.clearSummaryRow();
            return;
        }
        double cashlessSum;
        double cashSum = options.getCashSum();
        double cardSum = options.getCardSum();
        cashlessSum = options.getCashlessSum();

        if (this.isCashlessSumPositive(cashlessSum)) {
            this.showCashlessCashStatistics(cashlessSum, cashSum);
        } else if (this.isCashSumPositive(cashSum)) {
            this.showCashlessStatistics(cashSum, cashlessSum, cardSum);
        } else if (this.isCardSumPositive(cardSum)) {
            this.showCardStatistics(cardSum, cashSum, cashlessSum);
        } else {
            this.clearSummaryRow();
        }
    }

    private void setupListeners() {
        this.infoButton.setOnClickListener(this::onHistoryClick);
    }

    /**
     * Starts collapsed, then fills the header before the detail rows.
     */
    private void setupLayout() {
        ViewLayoutUtils.collapseHeight(this.detailContainer);
        this.collapsed = true;
        this.bindPaymentOptions();
        this.updateDetails();
    }

    /**
     * The total row shows the trip cost (total plus commission) whatever the split.
     */
    private void showTotalCost() {
        totalCostLabel.setText(R.string.statistics_total_cost_text);
        totalCostValue.setText(getTripCost());
    }

    private void showDistance() {
        distLabel.setText(R.string.statistics_dist_text);
        distValue.setText(OrderFacade.getInstance().getTripDistanceText());
    }

    /**
     * Starts from the default card string; the wallet check runs first, so when both it and the QR
     * check are true the wallet title is used.
     */
    private String getCardTitle() {
        String cardTitle = getResources().getString(R.string.order_statistics_card);
        if (isGooglePay()) {
            cardTitle = "Google Pay:";
        } else if (isQrPayment()) {
            cardTitle = getResources().getString(R.string.select_payment_options_qr);
        }
        return cardTitle;
    }

    /**
     * Looks for the repository client whose id equals the active order's client id. With no active
     * order, no client list or no match, it falls back to the current client, which may itself be
     * null.
     */
    private ClientInfo getClientInfoFromOrder() {
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        ClientInfo client = null;
        if (order != null) {
            int orderClientId = order.getClientId();
            List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
            if (clients != null && !clients.isEmpty()) {
                for (ClientInfo temp : clients) {
                    if (temp != null && temp.getId() == orderClientId) {
                        client = temp;
                        break;
                    }
                }
            }
        }

        if (client == null) {
            client = ClientInfoRepository.getInstance().getCurrentClient();
        }

        return client;
    }

    /**
     * A positive bonus switches to the bonus image rules; otherwise the icon follows the payment
     * split. Null options give a null drawable, which clears the icon.
     */
    private Drawable getPaymentOptionImageRes() {
        PaymentOptions options = this.getPaymentOptions();
        if (options == null) {
            return null;
        }
        if (options.getBonusSum() > 0.0) {
            return this.getBonusImage(options);
        }

        return this.getPaymentIcon(options);

    }

    /**
     * Every read of payment options in this view goes through here, so a snapshot set by the
     * caller affects all rows and icons at the next refresh.
     */
    private PaymentOptions getPaymentOptions() {
        if (lastLoadedPaymentOptions != null) {
            return lastLoadedPaymentOptions;
        }
        return PaymentManager.getInstance().getPaymentOptions();
    }

    /**
     * Needs an active order and a non-empty selected group id; otherwise it returns null, which
     * makes the card lookups return null.
     */
    private String getSelectedCardId() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        LocationProvider provider = LocationProvider.getInstance();
        String groupId = provider.getSelectedGroupId();
        if (order == null || groupId == null || groupId.isEmpty()) {

            return null;
        }
        // The order id is passed as its decimal string together with the group id.
        String cardId = paymentManager.getCardForOrder(String.valueOf(order.getOrderId()), groupId);
        // Fall back to the card stored for the order itself
        if (cardId == null || cardId.isEmpty()) {
            cardId = paymentManager.getOrderPaymentText(order.getOrderId());
        }

        return cardId;
    }

    /**
     * Returns null unless options, client and active order are all present. For each client kind a
     * positive non-QR card sum gives the generic card string first. Otherwise a positive cashless
     * sum gives the client's name, or for family orders placed for another member the order's
     * client name and customer joined by a space. A cash-only order gives null, which hides the
     * name label.
     */
    private String getSubtitle() {
        String name = null;
        ClientInfo client = this.getClientInfoFromOrder();
        PaymentOptions options = this.getPaymentOptions();
        CreatedOrder order = OrderFacade.getInstance().getActiveOrder();
        if (options != null && client != null && order != null) {
            double cashlessSum = options.getCashlessSum();
            if (client.isEntityClientType()) {
                if (options.getCardSum() > 0.0 && !options.isQrPaymentSystem()) {
                    name = this.getResources().getString(R.string.order_statistics_card_new);
                } else if (cashlessSum > 0.0) {
                    name = client.getName();
                }
            } else if (client.isFamilyAccountForSuperUser()) {
                if (options.getCardSum() > 0.0 && !options.isQrPaymentSystem()) {
                    name = this.getResources().getString(R.string.order_statistics_card_new);
                } else if (cashlessSum > 0.0) {
                    if (order.isNormalOrder() || order.isFamilyOwnerOrder()) {
                        name = client.getName();
                    } else {
                        // For example, a family super user's order that is neither normal nor
                        // owned by the family owner, with cashless 200 and card 0, shows the
                        // order's client name, a space, then the customer.
                        name = String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    }
                }
            } else if (client.isFamilyAccountForSimpleUser()) {
                if (options.getCardSum() > 0.0 && !options.isQrPaymentSystem()) {
                    name = this.getResources().getString(R.string.order_statistics_card_new);
                } else if (cashlessSum > 0.0) {
                    if (order.isFamilyMemberOrder()) {
                        name = String.format("%1$s %2$s", order.getClientName(), order.getCustomer());
                    } else {
                        name = client.getName();
                    }
                }
            } else if (options.getCardSum() > 0.0 && !options.isQrPaymentSystem()) {
                name = this.getResources().getString(R.string.order_statistics_card_new);
            } else if (cashlessSum > 0.0) {
                name = client.getName();
            }
        }

        return name;
    }

    /**
     * Returns the cash string when neither the cashless nor the card sum is positive, which covers
     * cash-only and all-zero orders. It returns the QR string when either sum is positive and the
     * system is QR, and otherwise a string chosen by client type. It is null without options or a
     * client.
     */
    private String getTitle() {
        String name = null;
        PaymentOptions options = this.getPaymentOptions();
        ClientInfo client = this.getClientInfoFromOrder();
        if (options != null && client != null) {
            double cashlessSum = options.getCashlessSum();
            if (!(cashlessSum > 0.0) && !(options.getCardSum() > 0.0)) {
                name = this.getResources().getString(R.string.statistics_cash_text);
            } else if (!options.isQrPaymentSystem()) {
                if (client.isEntityClientType()) {
                    name = this.getResources().getString(R.string.activity_balance_item_client_type_entity);
                } else if (client.isFamilyAccountForSuperUser()) {
                    name = this.getResources().getString(R.string.activity_balance_item_client_type_individual);
                } else if (client.isFamilyAccountForSimpleUser()) {
                    name = this.getResources().getString(R.string.nav_item_favorites_family_msg);
                } else {
                    name = this.getResources().getString(R.string.activity_balance_item_client_type_individual);
                }
            } else {
                name = this.getResources().getString(R.string.select_payment_options_qr);
            }
        }

        return name;
    }

    /**
     * Header cost used when there is no bonus; an empty string when there are no options.
     */
    @NonNull
    private String getTotalOrderCost() {
        String result = "";
        PaymentOptions options = this.getPaymentOptions();
        if (options != null) {
            double total = options.getTotalSum();
            double cardSum = options.getCardSum();
            double cashSum = options.getCashSum();
            double cashlessSum = options.getCashlessSum();
            double commission = options.getCardCommission();
            // When cash is combined with cashless or card, the shown figure is cash plus cashless
            // plus card plus commission. For example, cash 300, cashless 200 and commission 10 give 510.
            // Otherwise it is total plus commission.
            if (cashSum > 0.0 && (cashlessSum > 0.0 || cardSum > 0.0)) {
                double sum = cashSum + cashlessSum + cardSum + commission;
                result = this.formatCost(sum);
            } else {
                result = this.formatCost(total + commission);
            }
        }

        return result;
    }

    /**
     * Total plus commission, for example total 500 and commission 10 give 510; used for the total
     * row and, with a bonus, as the struck-through full cost.
     */
    private String getTripCost() {
        String result = "";
        PaymentOptions options = this.getPaymentOptions();
        if (options != null) {
            double total = options.getTotalSum();
            double commission = options.getCardCommission();
            double sum = total + commission;
            result = this.formatCost(sum);
        }

        return result;
    }

    /**
     * Uses the first positive sum among cash, cashless and card, plus commission. For example, a
     * bonus of 100 with cash 0, cashless 400 and commission 0 gives 400. Without a bonus, or with
     * no positive sum, it formats 0.0.
     */
    private String getWithBonusCost() {
        PaymentOptions options = this.getPaymentOptions();
        double cost;
        if (options != null && options.getBonusSum() > 0.0) {
            double commission = options.getCardCommission();
            double cashSum = options.getCashSum();
            double cashlessSum = options.getCashlessSum();
            double cardSum = options.getCardSum();
            if (cashSum > 0.0) {
                cost = cashSum + commission;
                return this.formatCost(cost);
            }

            if (cashlessSum > 0.0) {
                cost = cashlessSum + commission;
                return this.formatCost(cost);
            }

            if (cardSum > 0.0) {
                cost = cardSum + commission;
                return this.formatCost(cost);
            }
        }

        cost = 0.0;

        return this.formatCost(cost);
    }

    /**
     * The top margin depends on whether the name label is visible, so this must run after
     * showPaymentDetails has set that label. The layout must give the time label margin params or
     * the cast throws.
     */
    private void updateTimeRow() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeLabel.getLayoutParams();
        if (this.paymentTypeNameLabel.getVisibility() == VISIBLE) {
            if (layoutParams != null) {
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.medium_margin);
                timeLabel.setLayoutParams(layoutParams);
                timeLabel.requestLayout();
                timeValue.requestLayout();
            }
        } else if (layoutParams != null) {
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.octa_2_margin);
            timeLabel.setLayoutParams(layoutParams);
            timeLabel.requestLayout();
            timeValue.requestLayout();
        }

        timeLabel.setText(R.string.requirements_views_pre_order_time);
        timeValue.setText(OrderFacade.getInstance().getTripTimeText());
    }

    /**
     * The order is required: showPaymentDetails sets the name label's visibility, which
     * updateTimeRow reads for its margin.
     */
    private void updateDetails() {
        this.showTotalCost();
        this.showPaymentDetails();
        this.showCommission();
        this.showBonus();
        this.updateTimeRow();
        this.showDistance();
    }

    /**
     * When statistics are hidden only the title and info icon are set, and the cost and icons keep
     * their earlier values. With a bonus the header shows the bonus cost with the full cost struck
     * through beside it.
     */
    private void bindPaymentOptions() {
        this.infoButton.setImageResource(R.drawable.tariff_info_selector);
        this.titleView.setText(R.string.statistics_title_text);
        if (!this.hideStatistics) {
            String withBonusCost = this.getWithBonusCost();
            String cost = this.getTripCost();
            if (this.hasBonus()) {
                this.costView.setText(withBonusCost);
                this.fullCostView.setText(cost);
                this.fullCostView.setVisibility(VISIBLE);
            } else {
                this.fullCostView.setText(null);
                this.costView.setText(this.getTotalOrderCost());
                this.fullCostView.setVisibility(GONE);
            }

            if (this.isGooglePay()) {
                // In this case the icon goes into the second slot, and the first is made INVISIBLE
                // so it keeps its space in the layout.
                this.iconView2.setImageDrawable(this.getPaymentOptionImageRes());
                this.iconView2.setVisibility(VISIBLE);
                this.iconView.setVisibility(View.INVISIBLE);
            } else {
                this.iconView.setImageDrawable(this.getPaymentOptionImageRes());
                this.iconView.setVisibility(VISIBLE);
                this.iconView2.setVisibility(GONE);
            }
        }

    }

    /**
     * The listener removes itself on its first call, so the sizes are taken once. Later layout
     * changes do not update maxSize or draggableTop.
     */
    private void addLayoutListener() {
        this.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        maxSize = ViewLayoutUtils.measureHeight(detailContainer);
                        draggableTop = draggableContainer.getTop();
                    }
                });
    }

    /**
     * Card brand wins first; for other brands the Sber and Sbp checks on the current options
     * choose the logo, and otherwise a generic card icon is used.
     */
    private Drawable getCardImage(CardForStorage card) {

        if (card.isBrandVisa()) {
            return this.getDrawableRes(R.drawable.ic_visa);
        } else if (card.isBrandMasterCard()) {
            return this.getDrawableRes(R.drawable.ic_mastercard);
        } else if (this.isSberPayment()) {
            return this.getDrawableRes(R.drawable.ic_sberpay_logo_04);
        } else {
            return this.isSbpPayment() ? this.getDrawableRes(R.drawable.ic_sbp) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_bank_card);
        }
    }

    /**
     * Entity clients get the entity string and family simple users the family string; every other
     * non-null client, including family super users, gets the individual string. A null client
     * gives an empty string.
     */
    private String getClientTitle(ClientInfo client) {
        if (client != null) {
            if (client.isEntityClientType()) {
                return this.getResources().getString(R.string.activity_balance_item_client_type_entity);
            }

            if (client.isFamilyAccountForSimpleUser()) {
                return getResources().getString(R.string.nav_item_favorites_family_msg);
            }

            return this.getResources().getString(R.string.activity_balance_item_client_type_individual);
        }

        return "";
    }

    /**
     * Resource id 0 returns null without a lookup; a missing resource is logged and also gives
     * null.
     */
    private Drawable getDrawableRes(int id) {
        if (id != 0) {
            try {
                return ResourcesCompat.getDrawable(this.getContext().getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        return null;
    }

    /**
     * Case-insensitive match across all stored cards, and the first match wins. A null or empty id
     * returns null, and each stored card's id must be non-null for the comparison.
     */
    private CardForStorage findCardById(String cardId) {
        CardForStorage result = null;
        if (cardId != null && !cardId.isEmpty()) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            List<CardForStorage> cards = paymentManager.getStoredCards();
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage value : cards) {
                    if (value != null && value.getCardId().equalsIgnoreCase(cardId)) {
                        result = value;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same match as findCardById, but only among the cards of the client's payment gate owner; a
     * null client returns null.
     */
    private CardForStorage findClientCardById(String cardId, ClientInfo client) {
        CardForStorage result = null;
        if (cardId != null && !cardId.isEmpty() && client != null) {
            PaymentManager manager = PaymentManager.getInstance();
            List<CardForStorage> cards = manager.getCardsForOwner(client.getPaymentGateOwnerId());
            if (cards != null && !cards.isEmpty()) {
                for (CardForStorage value : cards) {
                    if (value != null && value.getCardId().equalsIgnoreCase(cardId)) {
                        result = value;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The OrderFacade flag is checked on each call, so a change takes effect at the next refresh.
     */
    private String formatCost(double cost) {
        return OrderFacade.getInstance().isCurrencyFormatEnabled()
                ? PaymentManager.getInstance().formatAmount(cost)
                : PaymentManager.getInstance().getPromoText(cost);
    }

    /**
     * Priority: a cashless sum uses the cashless image, then a card sum uses the order's card
     * image, then the wallet flag uses its mark, and otherwise getCardIcon.
     */
    private Drawable getBonusImage(PaymentOptions options) {
        return options.getCashlessSum() > 0.0
                ? this.getCashlessImage(options)
                : (options.getCardSum() > 0.0
                ? this.getCardImageForOrder(options)
                : (options.isGooglePaymentSystem()
                ? AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_google_pay_mark_800_gray)
                : this.getCardIcon(options)));
    }

    /**
     * Searches all stored cards first, then the order client's own cards. With no match it uses
     * the QR icon for a QR payment and otherwise a generic card.
     */
    private Drawable getCardImageForOrder(PaymentOptions options) {
        CardForStorage card = this.findCardById(this.getSelectedCardId());
        if (card == null) {
            card = this.findClientCardById(this.getSelectedCardId(), this.getClientInfoFromOrder());
        }

        return card != null
                ? this.getCardImage(card)
                : (this.isQrPayment()
                ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_qr)
                : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_bank_card));
    }

    /**
     * Priority: the wallet with commission, QR, Sber, Sbp, then the selected card's brand found
     * the same way as in getCardImageForOrder.
     */
    private Drawable getAnyPaymentImage(PaymentOptions options) {
        if (this.isGooglePay()) {
            return AppCompatResources.getDrawable(this.getContext(), R.drawable.ic_google_pay_mark_800_gray);
        }

        if (this.isQrPayment()) {
            return BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_qr);
        }

        if (this.isSberPayment()) {
            return this.getDrawableRes(R.drawable.ic_sberpay_logo_04);
        }

        if (this.isSbpPayment()) {
            return this.getDrawableRes(R.drawable.ic_sbp);
        }

        CardForStorage card = this.findCardById(this.getSelectedCardId());
        if (card == null) {
            card = this.findClientCardById(this.getSelectedCardId(), this.getClientInfoFromOrder());
        }
        return card != null
                ? this.getCardImage(card)
                : (this.isQrPayment()
                ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_qr)
                : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_bank_card));
    }

    /**
     * The Sber and Sbp paths hide the first line and put the card sum on the second. Any other
     * card payment shows the card sum on the first line through showCashStatistics.
     */
    private void showCardStatistics(double cardSum, double cashSum, double cashlessSum) {
        if (this.isSberPayment()) {
            this.showSberPayStatistics(cardSum);
        } else if (this.isSbpPayment()) {
            this.showSbpStatistics(cardSum);
        } else {
            this.showCashStatistics(cardSum, cashSum);
        }
    }

    /**
     * Reached from showPaymentDetails when the cash sum is positive. The cash sum goes on the
     * first line, and the second line shows the cashless sum under the client-type title or the
     * card sum under getCardTitle, whichever is positive first.
     */
    private void showCashlessStatistics(double cashSum, double cashlessSum, double cardSum) {
        String cardTitle = this.getTitle();
        String name = this.getSubtitle();
        this.showTitleAndSubtitle(cardTitle, name, cashSum);
        if (this.isCashlessSumPositive(cashlessSum)) {
            name = this.getClientTitle(this.getClientInfoFromOrder());
            this.showPaymentRow(name, cashlessSum);
        } else if (this.isCardSumPositive(cardSum)) {
            name = this.getCardTitle();
            this.showPaymentRow(name, cardSum);
        } else {
            this.showPaymentRow(null, 0.0);
        }
    }

    /**
     * An entity client with no cash gets the business icon and an individual kind with no cash
     * gets the individual icon; any cash sum gives the cash icon for those two kinds. Other client
     * kinds, or no client at all, get the individual icon.
     */
    private Drawable getCashlessImage(PaymentOptions options) {
        ClientInfo client = this.getClientInfoFromOrder();
        return client != null
                ? (client.isEntityClientType()
                ? (options.getCashSum() == 0.0 ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_acc_business_large) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash))
                : (this.isIndividualAccount(client) ? (options.getCashSum() == 0.0 ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash)) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual)))
                : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual);
    }

    /**
     * Makes the same decision as getCashlessImage; this one is used by getPaymentIcon.
     */
    private Drawable getCashlessIcon(PaymentOptions options) {
        ClientInfo client = this.getClientInfoFromOrder();
        return client != null
                ? (client.isEntityClientType()
                ? (options.getCashSum() == 0.0 ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_acc_business_large) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash))
                : (this.isIndividualAccount(client) ? (options.getCashSum() == 0.0 ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash)) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual)))
                : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_individual);
    }

    /**
     * Priority: a cash sum gives the cash icon (QR icon for QR payments), then a cashless sum
     * gives the client-type icon, then a card sum gives getAnyPaymentImage. With no positive sum
     * it returns null, which clears the icon.
     */
    private Drawable getPaymentIcon(PaymentOptions options) {
        Drawable result;
        if (options.getCashSum() > 0.0) {
            result = !this.isQrPayment() ? BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_cash) : BitmapUtils.loadDrawable(this.getContext(), R.drawable.ic_qr);
        } else if (options.getCashlessSum() > 0.0) {
            result = this.getCashlessIcon(options);
        } else if (options.getCardSum() > 0.0) {
            result = this.getAnyPaymentImage(options);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * The first parameter is shown on the first line under the title and subtitle; the second line
     * shows the cash sum only when it is positive.
     */
    private void showCashStatistics(double cardSum, double cashSum) {
        String cardTitle = this.getTitle();
        String name = this.getSubtitle();
        this.showTitleAndSubtitle(cardTitle, name, cardSum);
        if (this.isCashSumPositive(cashSum)) {
            name = this.getResources().getString(R.string.statistics_cash_text);
            this.showPaymentRow(name, cashSum);
        } else {
            this.showPaymentRow(null, 0.0);
        }
    }

    /**
     * The cashless sum goes on the first line, and the cash sum on the second when it is positive.
     */
    private void showCashlessCashStatistics(double cashlessSum, double cashSum) {
        String cardTitle = this.getTitle();
        String name = this.getSubtitle();
        this.showTitleAndSubtitle(cardTitle, name, cashlessSum);
        if (this.isCashSumPositive(cashSum)) {
            name = this.getResources().getString(R.string.statistics_cash_text);
            this.showPaymentRow(name, cashSum);
        } else {
            this.showPaymentRow(null, 0.0);
        }
    }

    /** The details are pulled open: the panel stands at its top snap position. */
    public boolean isTopPosition() {
        return !collapsed;
    }

    /** Binds the header and the detail rows again from the current order. */
    public void update() {
        refreshData();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public View getDetailView() {
        return detailContainer;
    }

    /**
     * 0 until the first global layout pass has run.
     */
    public int getDraggableTop() {
        return draggableTop;
    }

    public View getDraggableView() {
        return draggableContainer;
    }

    /**
     * Height of the detail container measured once after the first layout; 0 before that.
     */
    public int getMaxSize() {
        return maxSize;
    }

    public int getMinSize() {
        return 0;
    }

    /**
     * Does not run applyVisibility again or re-measure sizes; only the header and the detail rows
     * are bound again.
     */
    protected void refreshData() {
        bindPaymentOptions();
        updateDetails();
    }

    /**
     * Only records the state for isCollapsed and isTopPosition; it does not resize the detail
     * container.
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem currentHistoryItem) {
        this.currentHistoryItem = currentHistoryItem;
    }

    /**
     * The boxed Boolean is unboxed by each setter, so passing null throws.
     */
    public void setHistoryButtonEnabled(Boolean flag) {
        infoButton.setClickable(flag);
        infoButton.setFocusable(flag);
        infoButton.setEnabled(flag);
    }

    /**
     * Takes effect at the next refresh; passing null goes back to PaymentManager's current
     * options.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions lastLoadedPaymentOptions) {
        this.lastLoadedPaymentOptions = lastLoadedPaymentOptions;
    }

    public void setListener(OrderStatisticsListener listener) {
        this.listener = listener;
    }

    /**
     * Called on an info tap only when a listener is set and no history item has been given.
     */
    public interface OrderStatisticsListener {
        void onHistoryRequested();
    }
}
