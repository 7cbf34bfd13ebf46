/*
 * Shows the main-menu auction entry: a fixed hammer icon, title and arrow, plus a price line read
 * from the shared PaymentManager and OrderFacade singletons. Both refreshState and the updateView
 * override run refreshPrices. refreshPrices shows either a "controlled by tariff" message or a
 * price. When PaymentManager's final auction price differs from the chosen price, the discounted
 * figure is shown with the full one struck through beside it.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.order.OrderFacade;

import app.payments.PaymentManager;

public class AuctionControlView extends OverScrollBaseView {
	private ImageView hammerImage;
	private TextView subtitleText;
	private TextView titleText;
	private TextView fullPriceText;
	private View rootView;

	public AuctionControlView(@NonNull Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Yields 0 whenever the auction is switched off, so a stored cost is ignored; isPriceUnknown
	 * and the price choice treat 0 as "no auction price".
	 */
	private double getAuctionPrice(PaymentManager manager) {
		return manager.isAuctionEnabled() ? manager.getAuctionCost() : 0.;
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_control_view, this, true);
		hammerImage = findViewById(R.id.auction_hammer);
		titleText = findViewById(R.id.auction_title);
		fullPriceText = findViewById(R.id.auction_full_price);
		// The strike-through flag is added once here, so every text later put in this view is
		// drawn crossed out.
		fullPriceText.setPaintFlags(fullPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		subtitleText = findViewById(R.id.auction_subtitle);
		rootView = findViewById(R.id.auction_root);
		initStaticContent();
	}

	private void initStaticContent() {
		hammerImage.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_hammer));
		titleText.setText(R.string.auction_title);
		((ImageView)findViewById(R.id.auction_arrow)).setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_attrs_more));
	}

	private void applySubtitleTextSize() {
		// getDimension returns pixels for the current density; the value is truncated to an int
		// and applied in pixel units so it is not scaled a second time.
		int cost_text_size = (int)getResources().getDimension(R.dimen.str_size_small);
		subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cost_text_size);
	}

	private boolean isPriceUnknown(boolean auctionStarted, double autionPrice) {
		// Matches the literal 0. that getAuctionPrice returns when the auction is off, as well as
		// a stored cost of zero.
		return !auctionStarted && autionPrice == 0.0;
	}

	private void showControlByTariffMessage() {
		subtitleText.setText(R.string.auction_control_by_tariff_msg);
		// The text is cleared as well as hidden so a price from an earlier refresh does not
		// linger.
		fullPriceText.setText(null);
		fullPriceText.setVisibility(View.GONE);
	}

	private void updatePriceTexts(PaymentManager manager, double basePrice, String currency, double auctionPrice) {
		if (manager.isAuctionEnabled() && auctionPrice > 0.) {
			// With the auction on and a positive auction price, the auction price replaces the
			// base price; otherwise the base price chosen by the caller is kept.
			basePrice = Math.max(0., auctionPrice);
		}
		// Example: a base of 300 and a final price of 270 show "270" in the subtitle and a struck
		// "300"; a final price of 300 shows only "300".
		double discountedAuctionPrice = manager.getFinalAuctionPrice(basePrice);
		if (discountedAuctionPrice == basePrice) {
			// The currency format string serves as the pattern, with the price as its one
			// argument.
			subtitleText.setText(String.format(currency, basePrice));
			fullPriceText.setText(null);
			fullPriceText.setVisibility(View.GONE);
		} else {
			subtitleText.setText(String.format(currency, discountedAuctionPrice));

			// the undiscounted price is shown struck through
			fullPriceText.setText(String.format(currency, basePrice));
			fullPriceText.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPrices() {
		PaymentManager manager = PaymentManager.getInstance();
		OrderFacade order = OrderFacade.getInstance();
		double basePrice = order.getOrderCost();
		String currency = manager.getCurrencyFormat();
		boolean auctionStarted = order.isAuctionStarted();
		double auctionPrice = getAuctionPrice(manager);

		// Only when no auction has started and there is no auction price does the tariff message
		// replace the price.
		if (isPriceUnknown(auctionStarted, auctionPrice)) {
			showControlByTariffMessage();
		} else {
			// Example: with the auction on at cost 250 and an order cost of 400, 250 is used; if
			// an auction has started but is now switched off, auctionPrice is 0 and the order cost
			// 400 is used.
			basePrice = (auctionPrice > 0.) ? auctionPrice : basePrice;

			updatePriceTexts(manager, basePrice, currency, auctionPrice);
		}

		// Re-applied on each refresh, after the text has been set.
		applySubtitleTextSize();
	}

	public void refreshState() {
		refreshPrices();
	}

	/**
	 * Returns the inflated layout's root so callers can attach a click handler to the whole
	 * control.
	 */
	public View getClickableView () {
		return rootView;
	}

	@Override
	public void updateView () {
		refreshPrices();
	}
}
