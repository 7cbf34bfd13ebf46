/*
 * Amount entry for an invoice request whose behaviour depends on a DisplayMode set before use. On
 * each text change the amount may be reformatted. It is then either reported to the listener
 * (MAIN_SCREEN) or used to enable the done button (any other mode). getValue parses the text with
 * the locale separators and yields 0 for anything not strictly positive. refreshView sets the
 * fixed texts, shows the done button only on the payment screen, and pre-fills an empty field with
 * the absolute value of a negative cashless balance.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.DecimalFormatter;
import com.zenrenix.taxophone.utils.NumberFormats;
import com.zenrenix.taxophone.utils.NumberUtils;
import com.zenrenix.taxophone.utils.ThemeUtils;
import com.zenrenix.taxophone.view.view.base.NumberTextWatcher;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.client.ClientInfoRepository;

import app.payments.PaymentManager;

import logging.ErrorLogger;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestAmountView extends OverScrollBaseView {


	//region Enums
	public enum DisplayMode {

		MAIN_SCREEN,
		PAYMENT_SCREEN,
		UNKNOWN
	}
	//endregion

	//region Listener
	public interface AmountListener {

		void onInvoiceAmountChanged(double value);

		void requestInvoice();
	}
	//endregion

	private DisplayMode displayMode = DisplayMode.UNKNOWN;
	private AmountListener listener;
	/**
	 * True only between a reformat's setText and the nested onTextChanged it triggers, which then
	 * resets it.
	 */
	private boolean isFormatting;
	private static final DecimalFormat amountFormat;

	/**
	 * For a currency format such as "%.2f", group 1 captures the digit before "f", giving 2
	 * fraction digits.
	 */
	private static final Pattern fractionPattern = Pattern.compile(".*(\\d+)f.*");

	static {
		amountFormat = NumberFormats.getDecimalFormat();
	}

	// views
	private TextView titleView;
	private TextInputEditText amountInput;
	private TextView hintView;
	private Button doneButton;
	private ImageButton clearButton;

	public RequestAmountView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_menu_amnt_view, this, true);

		titleView = findViewById(R.id.view_title);

		amountInput = findViewById(R.id.request_view_amnt);
		// The hint is wrapped in two small tags, so Html.fromHtml renders it at reduced size.
		String s = "<small><small>" + getContext().getString(R.string.request_invoice_hint_text) + "</small></small>";
		amountInput.setHint(Html.fromHtml(s));

		hintView = findViewById(R.id.request_view_hint);
		doneButton = findViewById(R.id.request_view_done);
		clearButton = findViewById(R.id.request_view_amnt_clear);

		setupAmountWatcher();
		setupClearButton();
	}

	private void setupAmountWatcher() {
		final String groupingSeparator = NumberUtils.getGroupingSeparator();
		final String decimalSeparator = NumberUtils.getDecimalSeparator();

		// The grouping watcher is added before the reformat watcher, so it sees each change first.
		if (ThemeUtils.isAmountWatcherEnabled()) {
			amountInput.addTextChangedListener(new NumberTextWatcher(amountInput, groupingSeparator, decimalSeparator, getFractionsCount(), 9223372036854775807L, 0.0D));
		}

		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (ThemeUtils.isAmountReformatEnabled()) {
					// setText below triggers this callback again; skip that nested call
					if (isFormatting) {
						isFormatting = false;
						return;
					}

					isFormatting = true;
					String formattedString = NumberUtils.formatNumber(s.toString());
					amountInput.setText(formattedString);
				}

				// Any mode other than MAIN_SCREEN, UNKNOWN included, drives the done button
				// instead of notifying the listener.
				if (displayMode == DisplayMode.MAIN_SCREEN) {
					if (listener != null) {
						listener.onInvoiceAmountChanged(getValue());
					}
				} else {
					doneButton.setEnabled(getValue() > 0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				final int inputTextSize = s.toString().length();
				// The cursor moves to the end after every change, reformatting included.
				amountInput.setSelection(inputTextSize);

				// Above 16 characters the size switches dimension: a 17-character amount uses
				// extra_medium_large, while a 16-character one keeps the number size.
				int newTextSize = (int) (inputTextSize > 16
						? getResources().getDimension(R.dimen.extra_medium_large_text_size)
						: getResources().getDimension(R.dimen.attr_number_text_size_acc));

				amountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			}
		});

		amountInput.setOnEditorActionListener(this::onEditorAction);
	}

	private void setupClearButton() {
		clearButton.setOnClickListener(this::onClearClick);
	}

	//region Public methods
	public boolean isValid() {
		return true;
	}

	@Override
	protected void refreshView() {
		titleView.setText(R.string.request_invoice_title_text);
		hintView.setText(R.string.request_invoice_desc_text);
		doneButton.setText(R.string.request_invoice_btn_text);
		if (displayMode == DisplayMode.PAYMENT_SCREEN) {
			doneButton.setVisibility(VISIBLE);
		} else {
			doneButton.setVisibility(GONE);
		}

		if (displayMode == DisplayMode.PAYMENT_SCREEN) {
			doneButton.setEnabled(getValue() > 0);
		}

		// Pre-fills only when the field is empty and the cashless balance is negative: a balance
		// of -150.5 becomes 150.5, formatted with getFractionsCount digits.
		if (amountInput.getText() != null && amountInput.getText().toString().isEmpty()) {
			double defaultRequestAmount = getDefaultRequestAmount();
			if (defaultRequestAmount < 0) {
				DecimalFormatter formatter = new DecimalFormatter(amountFormat, getFractionsCount());
				defaultRequestAmount = Math.abs(defaultRequestAmount);
				final String text = String.valueOf(defaultRequestAmount);
				formatter.format(text, defaultRequestAmount);
				amountInput.setText(formatter.format(text, defaultRequestAmount));
			}
		}
	}
	//endregion

	//region Setup methods (initialization)
	public void setupDoneClick() {
		// Does nothing outside PAYMENT_SCREEN, so setDisplayMode must be called first.
		if (displayMode == DisplayMode.PAYMENT_SCREEN) {
			doneButton.setOnClickListener(this::onDoneClick);
		}
	}

	public void setDisplayMode(DisplayMode displayMode) {
		// The mode starts as UNKNOWN. UNKNOWN hides the done button in refreshView but still
		// enables or disables it from the watcher.
		this.displayMode = displayMode;
	}

	public void setListener(AmountListener listener) {
		this.listener = listener;
	}
	//endregion

	//region Utility methods
	public void clearAmount() {
		amountInput.setText(null);
	}

	public double getValue() {
		double value;

		if (amountInput.getText() != null) {
			final String text = amountInput.getText().toString();

			if (!text.isEmpty()) {
				final char groupingSeparator = NumberUtils.getGroupingSeparator().charAt(0);
				final char decimalSeparator = NumberUtils.getDecimalSeparator().charAt(0);

				try {
					Number number = NumberUtils.parseNumber(text, decimalSeparator, groupingSeparator);

					if (number != null) {
						value = number.doubleValue();

						// Zero, negative and null results fall through to 0.0, so a parsed -5
						// yields 0 and callers see only a positive amount or 0.
						if (value > 0) {
							return value;
						}
					}
				} catch (ParseException e) {
					// A parse failure is logged and read as 0.0 instead of being thrown.
					ErrorLogger.getInstance().logException(e);
				}
			}
		}

		return 0.0;
	}

	public boolean hasPositiveValue() {
		return getValue() > 0;
	}

	/** The payment screens' names: the keyboard goes, the amount is emptied, the mode applied. */
	public void hideInput() {
		// Only hides the keyboard and clears focus through focusInput; the amount and display mode
		// are left as they are.
		focusInput();
	}

	public void reset() {
		clearAmount();
	}

	public void initView() {
		refreshView();
	}

	public void focusInput() {
		// Removes focus and hides the keyboard; nothing here requests focus.
		hideKeyboard(amountInput);
		amountInput.clearFocus();
	}
	//endregion

	//region Handlers for views
	private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			amountInput.clearFocus();
			hideKeyboard(textView);
		}
		// Returning true consumes every editor action, not just DONE, so no default keyboard
		// handling runs.
		return true;
	}

	private void onClearClick(View v) {
		amountInput.setText(null);
	}

	private void onDoneClick(View v) {
		if (listener != null) {
			listener.requestInvoice();
		}
	}
	//endregion

	//region Private methods
	private int getFractionsCount() {
		final String currencyFormat = PaymentManager.getInstance().getCurrencyFormat();
		Matcher matcher = fractionPattern.matcher(currencyFormat);

		// Falls back to 2 fraction digits when the format has no digit before "f" or the digits
		// fail to parse.
		if (matcher.find() && matcher.groupCount() > 0) {
			final String matched = matcher.group(1);

			if (matched != null) {
				try {
					final int count = Integer.parseInt(matched);
					if (count >= 0) {
						return count;
					}
				} catch (NumberFormatException e) {
					ErrorLogger.getInstance().logException(e);
				}
			}
		}
		return 2;
	}

	private double getDefaultRequestAmount() {
		// Returns the balance itself only when it is negative, otherwise 0; a missing client also
		// gives 0.
		double requestAmount = 0;

		ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
		if (currentClient != null) {
			if (currentClient.getCashlessValue() < 0.0) {
				requestAmount = currentClient.getCashlessValue();
			}
		}

		return requestAmount;
	}
	//endregion

	// The names the bottom panel calls these by.
	public void onBackClick() {
		// Same effect as hideInput: keyboard hidden and focus cleared.
		hideInput();
	}

	public void clear() {
		clearAmount();
	}

	/** An invoice needs an amount above zero. */
	public boolean isAmountValid() {
		return getValue() > 0;
	}
}
