/*
 * Edits a promo code and shows its state. Applying stores the trimmed code in PaymentManager, and
 * clearing empties both managers and the field. The status line and the starting text of the field
 * come from AppRatingManager on each redraw. One listener hears apply and clear; the other hears
 * only leaving the page.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.payments.PaymentManager;
import rating.AppRatingManager;

/**
 * Promo code page: the code applied to the order, with its title and value once the server has
 * accepted it. Applying or clearing the code is stored in PaymentManager.
 */
public class PromoFragment extends OverScrollBaseView {

	/** The payment options screen: the code was applied or removed. */
	public interface Listener {
		void onPromoApplied();
		void onPromoCleared();
	}

	/** The order panel: the page is left. */
	public interface PromoListener {
		void onBack();
	}

	private final EditText codeInput;
	private final TextView statusText;
	private Listener listener;
	private PromoListener promoListener;

	public PromoFragment(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.promo_fragment_view, this, true);
		codeInput = findViewById(R.id.promo_code_input);
		statusText = findViewById(R.id.promo_code_status);
		findViewById(R.id.promo_code_apply).setOnClickListener(v -> applyCode());
		findViewById(R.id.promo_code_clear).setOnClickListener(v -> clearCode());
		findViewById(R.id.promo_code_back).setOnClickListener(v -> onBackClick());
		// The first redraw puts any code already held by AppRatingManager in the field.
		updateView();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The two overloads fill different fields, so a bare null argument needs a cast to pick one.
	 */
	public void setListener(PromoListener listener) {
		this.promoListener = listener;
	}

	private void applyCode() {
		String code = codeInput.getText().toString().trim();
		// Blank input, after trimming, counts as removing the code.
		if (TextUtils.isEmpty(code)) {
			clearCode();
			return;
		}
		PaymentManager.getInstance().setPromoCode(code);
		hideKeyboard(codeInput);
		updateView();
		if (listener != null) {
			listener.onPromoApplied();
		}
	}

	private void clearCode() {
		// Clears both stores before emptying the field, so the following redraw cannot put the old
		// code back from AppRatingManager.
		PaymentManager.getInstance().setPromoCode(null);
		AppRatingManager.getInstance().clearPromoCode();
		codeInput.setText(null);
		updateView();
		if (listener != null) {
			listener.onPromoCleared();
		}
	}

	@Override
	public void updateView() {
		AppRatingManager rating = AppRatingManager.getInstance();
		// The field is refilled from the stored code only when empty, so text the user is typing
		// is never overwritten.
		if (TextUtils.isEmpty(codeInput.getText())) {
			codeInput.setText(rating.getPromoCode());
		}
		// Applied takes precedence over invalid; with neither, the status line is blank.
		if (rating.isPromoApplied()) {
			statusText.setText(rating.getPromoTitle() + " " + rating.getPromoValue());
		} else if (rating.isPromoInvalid()) {
			statusText.setText(R.string.promo_code_invalid);
		} else {
			statusText.setText(null);
		}
	}

	public void onBackClick() {
		hideKeyboard(codeInput);
		if (promoListener != null) {
			promoListener.onBack();
		}
	}

	public boolean onBackPressed() {
		// Back is claimed only while the page is displayed; otherwise it returns false and is left
		// to others.
		if (!isDisplayed()) {
			return false;
		}
		onBackClick();
		return true;
	}
}
