package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

/**
 * Payment page of the order menu: who pays (the client chooser) and how (the payment option
 * list). It runs only while it is the shown page (activate / stop) and turns the list's events
 * into the screen's requests.
 */
public class LifecycleMenuPage extends MenuPageItem implements PaymentOptionsListView.PaymentOptionsListener {

	public interface MenuSelectOrderListener {
		/** A payment choice was made; the balance may need reloading, or the client must sign in. */
		void onSelect(boolean needBalanceUpdate, boolean needAuth);
		void openFundsFilling();
		void openFamily();
		void onBonusRequested();
		void onPromoRequested();

		// Further events of the payment screens; hosts that do not need one keep the empty default.
		default void openAddCard(String payType) {
		}
		default void onDialogDismissed() {
		}
		default void onPaymentSettingsChanged(boolean paymentEnabled, boolean authEnabled) {
		}
		default void onRfmMethodChanged(boolean isRfmMethod) {
		}
		default void onOrderStateChanged() {
		}
		default void onSessionEnded() {
		}
		default void onCardsRefreshed() {
		}
		default void onBalanceUpdated() {
		}
		default void onAmountChanged(double amount) {
		}
		default void showInvoiceEntry() {
		}
		default void loadCardsForClient(String accountId) {
		}
	}

	private final PaymentOptionsListView paymentOptionsView;
	private final ClientTypeHorizontalListView clientTypesView;
	private final View progress;
	private MenuSelectOrderListener listener;

	public LifecycleMenuPage(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.lifecycle_menu_page, this, true);
		paymentOptionsView = findViewById(R.id.lifecycle_page_payment_options);
		clientTypesView = findViewById(R.id.lifecycle_page_client_types);
		progress = findViewById(R.id.lifecycle_page_progress);
		paymentOptionsView.setListener(this);
	}

	public void setListener(MenuSelectOrderListener listener) {
		this.listener = listener;
	}

	public void setClientChangeHandler(Runnable clientChangeHandler) {
		clientTypesView.setClientChangeHandler(clientChangeHandler);
	}

	/** The page became the shown one: the list loads and reacts again. */
	public void activate() {
		paymentOptionsView.setActive(true);
		updateState();
	}

	/** The page left the screen. */
	public void stop() {
		paymentOptionsView.setActive(false);
	}

	@Override
	public void updateView() {
		paymentOptionsView.rebuildViews();
	}

	/** Balances and bonus after a payment or a return from another screen. */
	public void updateState() {
		paymentOptionsView.updateBalanceViews();
		paymentOptionsView.onResume();
	}

	/** The stored cards changed: the options are built anew. */
	public void reloadCards() {
		paymentOptionsView.resetItems();
		paymentOptionsView.rebuildViews();
	}

	/** The list (it scrolls itself) grew or shrank: the page is measured again around it. */
	public void refreshScroll() {
		requestLayout();
	}

	@Override
	protected void onRelease() {
		paymentOptionsView.setActive(false);
		paymentOptionsView.setListener(null);
	}

	private void notifySelected(boolean needBalanceUpdate) {
		if (listener != null) {
			listener.onSelect(needBalanceUpdate, false);
		}
	}

	@Override
	public void onCardSelected(String paymentCardId) {
		notifySelected(false);
	}

	@Override
	public void onPaymentTypeSelected(PaymentOptionsListView.PaymentType paymentType) {
		// Cashless payment takes the sum from the balance, so the balance is reloaded.
		notifySelected(paymentType == PaymentOptionsListView.PaymentType.CASHLESS);
	}

	@Override
	public void onPaymentChanged() {
		notifySelected(false);
	}

	@Override
	public void onFinishOrderChanged() {
		notifySelected(true);
	}

	@Override
	public void openAuthorization(String authUrl) {
		if (listener != null) {
			listener.openAddCard(authUrl);
		}
	}

	@Override
	public void onAddFunds() {
		if (listener != null) {
			listener.openFundsFilling();
		}
	}

	@Override
	public void onBalanceOpened() {
		if (listener != null) {
			listener.openFundsFilling();
		}
	}

	@Override
	public void onFamilyEdit() {
		if (listener != null) {
			listener.openFamily();
		}
	}

	@Override
	public void onBonusOpened() {
		if (listener != null) {
			listener.onBonusRequested();
		}
	}

	@Override
	public void onCodesOpened() {
		if (listener != null) {
			listener.onPromoRequested();
		}
	}

	@Override
	public void setLoading(boolean loading) {
		progress.setVisibility(loading ? VISIBLE : GONE);
	}

	@Override
	public void onScrollChanged(boolean canScrollDown, boolean canScrollUp) {
		refreshScroll();
	}
}
