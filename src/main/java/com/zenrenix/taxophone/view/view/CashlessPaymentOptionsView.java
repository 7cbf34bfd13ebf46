/*
 * Displays a cashless payment option row by inflating its layout, binding the child views and
 * configuring the add-funds or request-invoice button and the limit comment from the current
 * client in ClientInfoRepository. While balance data is loading, animated placeholders stand in
 * for it, either through setProgress(true) or from init when the button is shown, and setAmount
 * hides them once the text arrives. The active flag set by setActiveTitle decides whether
 * add-funds clicks reach the registered listener. Family edit mode builds a tinted icon on a
 * worker thread and posts it back to the UI thread.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.auth.AuthManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.select_crew.MultiLineViewPlaceholder;
import com.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.client.ClientInfoRepository;
import app.order.OrderFacade;
import app.payments.PaymentManager;

public class CashlessPaymentOptionsView extends ConstraintLayout {

	protected TextView subtitleView;

	/**
	 * Cached tinted edit icon, built lazily by getFamilyIcon and cleared by resetFamilyIcon so
	 * that the next build tints it again.
	 */
	private Drawable familyIcon;

	private ImageView iconView;
	private TextView titleView;
	private TextView amountView;
	private ImageView checkIcon;
	private Button addFundsButton;
	private TextView familyEditTitle;
	private ImageView familyEditIcon;
	private View familyEditArea;
	private TextView commentView;

	/**
	 * Animated placeholders shown in place of the balance and limit lines while that data loads;
	 * setAmount and setProgress(false) hide them and stop their animation.
	 */
	private SingleLineViewPlaceholder2 singleLinePlaceholder;
	private MultiLineViewPlaceholder multiLinePlaceholder;

	private View paymentOptionsView;

	/**
	 * Gates add-funds clicks in dispatchClickIfActive; it starts false, so clicks are ignored
	 * until setActiveTitle(true) is called.
	 */
	private boolean active;

	/**
	 * Only a Context constructor exists, and init runs at once, so every view field is bound
	 * before any public setter can be called.
	 */
	public CashlessPaymentOptionsView(Context context) {
		super(context);
		init();
	}

	/**
	 * True when a current client exists and at least one of its three cashless limit flags is set;
	 * setProgress uses this to decide whether the comment returns after loading.
	 */
	private boolean hasCashlessLimit() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		return clientInfo != null && (clientInfo.useCashlessMinLimit()
				|| clientInfo.useCashlessLeft()
				|| clientInfo.isUseMaxCashlessAmount());
	}

	/**
	 * Picks one or two lines for the multi-line placeholder from the client's limit settings; with
	 * no current client the inflated layout is left untouched.
	 */
	private void updateCashlessLayout() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		if (clientInfo != null) {
			String cashlessCurrLimitText = PaymentManager.getInstance().getAuctionRateText();
			String cashlessLeftText = String.format(PaymentManager.getInstance().getCurrencyFormat(), clientInfo.getCashlessLeft());

			// For example, a non-empty rate text with useCashlessMinLimit true and useCashlessLeft
			// false gives true here and false for showLeft, so the placeholder runs in single-line
			// mode with the smallest margin.
			boolean showLimitOrLeft = !TextUtils.isEmpty(cashlessCurrLimitText) && clientInfo.useCashlessMinLimit();
			boolean showLeft = !TextUtils.isEmpty(cashlessLeftText) && clientInfo.useCashlessLeft();

			// With neither line to show, the placeholder is collapsed to zero height and disabled
			// instead of just hidden.
			if (!showLimitOrLeft && !showLeft) {
				ViewLayoutUtils.collapseHeight(multiLinePlaceholder);
				multiLinePlaceholder.disable();
			} else {
				boolean showTwoLines = showLimitOrLeft && showLeft;

				// Two lines get normal_margin above the comment and one line gets smallest_margin;
				// getDimension returns float pixels, which the cast truncates.
				int commentTopMargin = (int) (showTwoLines ? getContext().getResources().getDimension(R.dimen.normal_margin) : getContext().getResources().getDimension(R.dimen.smallest_margin));
				MarginLayoutParams layoutParams = (MarginLayoutParams) commentView.getLayoutParams();
				layoutParams.topMargin = commentTopMargin;
				commentView.setLayoutParams(layoutParams);
				// The margin is changed in place on the existing params, so a layout pass is
				// requested for it to take effect.
				commentView.requestLayout();

				multiLinePlaceholder.setDoubleLineMode(showTwoLines);
			}
		}
	}

	private Drawable getFamilyIcon() {
		if (familyIcon == null) {
			// Building the drawable can happen on the executor thread started by
			// setFamilyEditMode, which is why only the result is posted to the UI thread.
			familyIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_edit_family_item, R.color.add_photo_link_color);
		}

		return familyIcon;
	}

	/**
	 * bindViews must run before the two update calls, because both dereference the bound view
	 * fields.
	 */
	private void init() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.cashless_for_individual_item_view, this, true);

		bindViews();
		updateAddFundsButton();
		updateCashlessLayout();
	}

	/**
	 * Chooses the button's label and visibility. When an invoice request applies, the button
	 * becomes a visible request button. Otherwise it is a hidden add-funds button for cash-denied
	 * clients; button and amount are hidden for family-account employees or clients that cannot
	 * refill by card or cannot view the balance; in the remaining case the button is shown with
	 * animated balance placeholders.
	 */
	private void updateAddFundsButton() {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

		if (clientInfo != null) {
			if (isInvoiceRequestShown()) {
				addFundsButton.setText(R.string.request_invoice_btn_text);
				addFundsButton.setVisibility(View.VISIBLE);
			} else {
				addFundsButton.setText(R.string.add_funds_bnt_title);

				boolean canRefillBalanceByBankCard = clientInfo.isCanRefillBalanceByBankCard();
				boolean taxophoneCanViewBalance = clientInfo.isTaxophoneCanViewBalance();

				boolean isEmployee = clientInfo.isFamilyAccountForSimpleUser();

				// Cash-denied clients lose only the button here, and the amount view keeps
				// whatever visibility it already had.
				if (clientInfo.isCashDenied()) {
					addFundsButton.setVisibility(GONE);
				} else if (isEmployee || !canRefillBalanceByBankCard || !taxophoneCanViewBalance) {
					addFundsButton.setVisibility(GONE);
					amountView.setVisibility(GONE);

				} else {
					addFundsButton.setEnabled(canRefillBalanceByBankCard);
					if (canRefillBalanceByBankCard && (taxophoneCanViewBalance || clientInfo.isEntityClientType())) {
						// A balance is expected, so the amount slot is shown with running
						// placeholders until setAmount supplies the text.
						addFundsButton.setVisibility(View.VISIBLE);

						//Анимация Плейсхолдеров( показ информации о балансе)
						amountView.setVisibility(VISIBLE);

						singleLinePlaceholder.startAnimation();
						singleLinePlaceholder.setVisibility(VISIBLE);

						multiLinePlaceholder.startAnimation();
						multiLinePlaceholder.setVisibility(VISIBLE);
					} else {
						addFundsButton.setVisibility(GONE);
						amountView.setVisibility(GONE);

						singleLinePlaceholder.setVisibility(GONE);
						singleLinePlaceholder.stopAnimation();

						multiLinePlaceholder.setVisibility(GONE);
						multiLinePlaceholder.stopAnimation();
					}
				}
			}
		}
	}

	/**
	 * Every id must exist in cashless_for_individual_item_view; findViewById returns null for a
	 * missing one, and the later calls on that field would throw.
	 */
	private void bindViews() {
		paymentOptionsView = findViewById(R.id.item_payment_options_view);
		iconView = findViewById(R.id.item_payment_options_icon);
		titleView = findViewById(R.id.item_payment_options_title);
		subtitleView = findViewById(R.id.item_payment_options_subtitle);
		amountView = findViewById(R.id.item_payment_options_amount);
		singleLinePlaceholder = findViewById(R.id.line_placeholder);
		checkIcon = findViewById(R.id.item_payment_options_check);
		addFundsButton = findViewById(R.id.item_payment_options_add_funds);
		commentView = findViewById(R.id.item_payment_options_comment);
		multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);

		familyEditIcon = findViewById(R.id.family_edit_icon);
		familyEditTitle = findViewById(R.id.family_edit_title);
		familyEditArea = findViewById(R.id.family_edit_clickable);
	}

	/**
	 * Checks active when the click happens, not when the listener is registered, so setActiveTitle
	 * can switch the behaviour later without rewiring.
	 */
	private void dispatchClickIfActive(OnClickListener listener, View view) {
		if (active) {
			listener.onClick(view);
		}
	}

	private void setFamilyIcon(Drawable drawable) {
		familyEditIcon.setImageDrawable(drawable);
	}

	/**
	 * Runs on the single-thread executor from setFamilyEditMode and posts the view update back to
	 * the UI thread, since views may only be touched there; the cast requires the view's context
	 * to be an AppCompatActivity.
	 */
	private void loadFamilyIconAsync() {
		Drawable familyIcon = getFamilyIcon();
		((AppCompatActivity) getContext()).runOnUiThread(() -> setFamilyIcon(familyIcon));
	}

	/**
	 * With a null callback a tap does nothing; otherwise it first fires the title's own click
	 * handling through performClick and then reports onDone.
	 */
	private void onFamilyEditClick(BaseActivity.Callback callback, View v) {
		if (callback != null) {
			familyEditTitle.performClick();
			callback.onDone();
		}
	}

	/**
	 * Enabling edit mode starts the icon build in the background and makes the edit area visible
	 * and tappable. Disabling clears the icon and title, hides all three views and removes the
	 * click listener, so a stale callback cannot fire.
	 */
	public void setFamilyEditMode(boolean enabled, BaseActivity.Callback callback) {
		if (enabled) {
			ExecutorService iconExecutor = Executors.newSingleThreadExecutor();
			iconExecutor.execute(() -> loadFamilyIconAsync());
			// shutdown still lets the already queued icon task run and then releases the thread,
			// so each call uses a one-off executor.
			iconExecutor.shutdown();
			familyEditTitle.setText(R.string.edit_family_acc_item_title);
			familyEditIcon.setVisibility(VISIBLE);
			familyEditTitle.setVisibility(VISIBLE);
			familyEditArea.setVisibility(VISIBLE);
			familyEditArea.setClickable(true);
			familyEditArea.setFocusable(true);
			familyEditArea.setOnClickListener((View v) -> onFamilyEditClick(callback, v));
		} else {
			familyEditIcon.setImageDrawable(null);
			familyEditTitle.setText(null);
			familyEditIcon.setVisibility(GONE);
			familyEditTitle.setVisibility(GONE);
			familyEditArea.setVisibility(GONE);
			familyEditArea.setClickable(false);
			familyEditArea.setFocusable(false);
			familyEditArea.setOnClickListener(null);
		}
	}

	/**
	 * Returns false when the device is blocked or there is no current client; otherwise it returns
	 * true only for an invoice-paying client whose order list is null or empty.
	 */
	public boolean isInvoiceRequestShown() {
		if (AuthManager.getInstance().isDeviceBlocked()) {
			return false;
		}

		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo == null) return false;
		return clientInfo.isUseInvoiceForPayment()
				&& (OrderFacade.getInstance().getOrders() == null
				|| OrderFacade.getInstance().getOrders().isEmpty());
	}

	/**
	 * Only drops the cache, so the icon already on screen stays until the next enabled
	 * setFamilyEditMode builds a new one.
	 */
	public void resetFamilyIcon() {
		familyIcon = null;
	}

	/**
	 * Stores the flag used for click gating, switches the title colour between primary and
	 * secondary text, and enables or disables the add-funds button to match.
	 */
	public void setActiveTitle(boolean active) {
		this.active = active;

		if (active) {
			int textColor = ContextCompat.getColor(getContext(), R.color.primary_text_color);
			titleView.setTextColor(textColor);
		} else {
			int textColor = ContextCompat.getColor(getContext(), R.color.secondary_text_color);
			titleView.setTextColor(textColor);
		}
		addFundsButton.setEnabled(active);

	}

	public void setAddFundsClickListener(OnClickListener onClickListener) {
		addFundsButton.setOnClickListener((View view) -> dispatchClickIfActive(onClickListener, view));
	}

	/**
	 * A null or empty amount hides the amount view. Loading always ends here, so both placeholders
	 * are hidden and their animations stopped, whatever the amount is.
	 */
	public void setAmount(String amount) {
		amountView.setText(amount);
		amountView.setVisibility(!TextUtils.isEmpty(amount) ? VISIBLE : GONE);
		//Убрать плейсхолдеры(показ данные о балансе для клиента)
		singleLinePlaceholder.setVisibility(GONE);
		singleLinePlaceholder.stopAnimation();

		multiLinePlaceholder.setVisibility(GONE);
		multiLinePlaceholder.stopAnimation();
	}

	public void setCheckIcon(Drawable icon) {
		checkIcon.setImageDrawable(icon);
	}

	public void setClickListener(OnClickListener clickListener) {
		// The listener goes on the inner row view, not on this layout itself.
		paymentOptionsView.setOnClickListener(clickListener);
	}

	/**
	 * Applies the clickable state to the inner row and the add-funds button, both of which are
	 * also enabled or disabled; super is not called, so this layout's own clickable state does not
	 * change.
	 */
	@Override
	public void setClickable(boolean clickable) {
		paymentOptionsView.setFocusable(clickable);
		paymentOptionsView.setClickable(clickable);
		paymentOptionsView.setEnabled(clickable);

		addFundsButton.setFocusable(clickable);
		addFundsButton.setClickable(clickable);
		addFundsButton.setEnabled(clickable);
	}

	public void setComment(String comment) {
		commentView.setText(comment);
		// A null or empty comment is hidden with GONE, so it takes up no space.
		commentView.setVisibility(!TextUtils.isEmpty(comment) ? VISIBLE : GONE);
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
	}

	/**
	 * Does nothing unless the current client can view its balance.
	 */
	public void setProgress(boolean show) {
		ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
		if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance()) {
			// While loading, the amount and comment are INVISIBLE rather than GONE, so the row
			// keeps its space and does not jump when the data arrives.
			amountView.setVisibility(show ? INVISIBLE : VISIBLE);
			// After loading, the comment shows only if hasCashlessLimit; for example, a client
			// with none of the limit flags gets GONE.
			commentView.setVisibility(!show ? (hasCashlessLimit() ? VISIBLE : GONE) : INVISIBLE);

			//Показ плейсхолдеров в зависимости от состояния
			singleLinePlaceholder.setVisibility(show ? VISIBLE : GONE);
			if (show) {
				singleLinePlaceholder.startAnimation();
				multiLinePlaceholder.startAnimation();
			} else {
				singleLinePlaceholder.stopAnimation();
				multiLinePlaceholder.stopAnimation();
			}
			multiLinePlaceholder.setVisibility(show ? VISIBLE : GONE);

		}
	}


	public void setSubTitle(String title) {
		subtitleView.setText(title);
	}

	public void setTitle(int strId) {
		titleView.setText(strId);
	}
}
