/*
 * Declares the funds filling screen's view operations. These cover loading, error, empty and
 * progress states, the top bar, the amount field, balance visibility, the action button, and a
 * funds form built from payment flags and stored cards. Listeners are Kotlin function types that
 * return Unit, and they receive a clicked view or a chosen payment item.
 */
package app.solrevio;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.backpress.Callback;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.util.List;

import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.view.view.order_finish.AwardView.PaymentItem;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface FundsFillingView2 {
    void showPaymentDialog(Function1<? super View, Unit> listener);

    void hideProgress();

    void showError();

    void showLoading();

    void setSubmitEnabled(boolean enabled);

    void clearFields();

    /**
     * Receives the confirm button, its progress bar and its label, so the implementation can
     * switch that button into its in-progress look.
     */
    void showPaymentProgress(View confirmButton, ProgressBar progressBar, TextView confirmText);

    void setupTopBar(TopBarView topBar, Callback callback);

    void setRefreshing(boolean refreshing);

    void setFieldsVisible(boolean visible);

    void setLoadingState(boolean visible);

    EditText getCurrentValueEditText();

    /**
     * Pairs with setSelectedPaymentItem, so the caller can read back the current payment choice.
     */
    PaymentItem getSelectedPaymentItem();

    /**
     * Takes a listener for the chosen payment item, flags for whether funds can be added and the
     * amount changed, a form path, per-method permission flags, the stored cards, an amount to
     * prefill, an error callback, and an only-Qiwi flag.
     */
    void showFundsForm(Function1<? super PaymentItem, Unit> listener, boolean canAddFunds, boolean canChangeAmount, String formPath,
                       boolean allowSenGift, boolean allowBeeGift, boolean allowYooMoney, boolean allowQiwi,
                       List<CardForStorage> options, String prefillValue, Function0<Unit> error, boolean isOnlyQiwi);

    void showEmptyState();

    void setBalanceVisible(boolean visible);

    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);

    void setAmount(String amount);

    void setClientInfo(ClientInfo info);

    void setEditTextEnabled(boolean enabled);

    void setListElementClickable(boolean clickable);

    void setSelectedPaymentItem(PaymentItem item);

    void setProgressVisible(boolean visible);

    void onUnbind();
}
