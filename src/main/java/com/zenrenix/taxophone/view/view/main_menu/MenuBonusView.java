package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Locale;

import app.payments.PaymentManager;

/**
 * Bonus payment panel: the client's bonus balance, whether bonuses pay for the order and how
 * much of it. The choice is kept in PaymentManager.
 */
public class MenuBonusView extends OverScrollBaseView {

	/** Whether the bonuses pay for an order being made or for a finished one. */
	public enum DisplayMode {UNCREATED_ORDER, CREATED_ORDER}

	/** The panel inside a payment screen: opening, the balance link, closing and loading. */
	public interface BonusListener {
		void onBonusOpened();
		void onBalanceOpened();
		void onBonusClosed();
		void setLoading(boolean isLoading);
	}

	/** The payment options screen: the bonus choice changed, the panel closed. */
	public interface Listener {
		void onBonusUpdated();
		void onBonusClosed();
	}

	private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;
	private BonusListener bonusListener;
	private Listener listener;
	// The client's bonus balance, as last handed over by setBonusCurrent.
	private double bonusCurrent;

	private TextView balanceText;
	private CompoundButton useBonusSwitch;
	private EditText sumInput;

	public MenuBonusView(Context context) {
		super(context);
		init();
	}

	public MenuBonusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.menu_bonus_view, this, true);
		balanceText = findViewById(R.id.menu_bonus_balance);
		useBonusSwitch = findViewById(R.id.menu_bonus_use);
		sumInput = findViewById(R.id.menu_bonus_sum);
		findViewById(R.id.menu_bonus_header).setOnClickListener(v -> {
			if (bonusListener != null) {
				bonusListener.onBonusOpened();
			}
		});
		balanceText.setOnClickListener(v -> {
			if (bonusListener != null) {
				bonusListener.onBalanceOpened();
			}
		});
		useBonusSwitch.setOnCheckedChangeListener((button, checked) -> {
			if (button.isPressed()) {
				PaymentManager.getInstance().setUseBonus(checked);
				sumInput.setEnabled(checked || displayMode == DisplayMode.CREATED_ORDER);
				notifyUpdated();
			}
		});
		findViewById(R.id.menu_bonus_apply).setOnClickListener(v -> applySum());
		findViewById(R.id.menu_bonus_back).setOnClickListener(v -> onBackClick());
		updateView();
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public void setListener(BonusListener listener) {
		this.bonusListener = listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setBonusCurrent(double bonusCurrent) {
		this.bonusCurrent = bonusCurrent;
		updateView();
	}

	/**
	 * The typed sum is stored, then cut to what the order costs. An empty or unreadable field
	 * counts as zero.
	 */
	private void applySum() {
		double sum = 0;
		String text = sumInput.getText().toString().trim().replace(',', '.');
		if (!TextUtils.isEmpty(text)) {
			try {
				sum = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				sum = 0;
			}
		}
		sum = Math.max(0, Math.min(sum, bonusCurrent));
		PaymentManager manager = PaymentManager.getInstance();
		manager.setBonusSum(sum);
		manager.correctBonusSum();
		hideKeyboard(sumInput);
		notifyUpdated();
		updateView();
	}

	private void notifyUpdated() {
		if (listener != null) {
			listener.onBonusUpdated();
		}
	}

	@Override
	public void updateView() {
		PaymentManager manager = PaymentManager.getInstance();
		balanceText.setText(String.format(Locale.getDefault(), "%.2f", bonusCurrent));
		boolean useBonus = manager.isBonusFlag();
		useBonusSwitch.setChecked(useBonus);
		// A finished order is paid with what is left, so the sum is always editable there.
		sumInput.setEnabled(useBonus || displayMode == DisplayMode.CREATED_ORDER);
		double corrected = manager.getCorrectedBonusSum();
		sumInput.setText(corrected > 0 ? String.format(Locale.US, "%.2f", corrected) : null);
	}

	/** Re-reads the bonus sums from PaymentManager. */
	public void updateBonuses() {
		PaymentManager.getInstance().correctBonusSum();
		updateView();
	}

	/** Drops the chosen bonus sum. */
	public void resetBonusState() {
		PaymentManager.getInstance().resetSelectedBonuses();
		sumInput.setText(null);
	}

	public void reloadBonusData() {
		if (bonusListener != null) {
			bonusListener.setLoading(true);
		}
		updateBonuses();
		if (bonusListener != null) {
			bonusListener.setLoading(false);
		}
	}

	public void onBackClick() {
		hideKeyboard(sumInput);
		if (bonusListener != null) {
			bonusListener.onBonusClosed();
		}
		if (listener != null) {
			listener.onBonusClosed();
		}
	}

	public boolean onBackPressed() {
		if (!isDisplayed()) {
			return false;
		}
		onBackClick();
		return true;
	}
}
