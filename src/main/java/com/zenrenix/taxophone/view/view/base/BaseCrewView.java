package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import app.order.OrderFacade;
import app.payments.PaymentManager;

/**
 * Base of the views that describe one crew type (its card in the crew type pager): the crew type
 * and what its price depends on (bonuses, the destination, a prize trip, a changed tariff).
 */
public abstract class BaseCrewView extends OverScrollBaseView {

	@Nullable
	protected CrewType crewType;

	public BaseCrewView(Context context) {
		super(context);
	}

	public BaseCrewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCrewType(@Nullable CrewType crewType) {
		this.crewType = crewType;
	}

	/** Puts the crew type's data into the widgets. */
	public abstract void bindData();

	/** Bonuses pay for part of the order. */
	protected boolean isBonusPaymentEnabled() {
		return PaymentManager.getInstance().isBonusFlag();
	}

	/** The order being made has a destination, so a cost can be estimated. */
	protected boolean isDestinationAddrsFilled() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		AddressBeforeCreating destination = order != null ? order.getDestinationAddress() : null;
		return destination != null && !destination.isEmptyAddress();
	}

	/** Prize trips are drawn among the usual taxi types only. */
	protected boolean isPrizeTaxi(@Nullable CrewType type) {
		return type != null && type.isNormalType();
	}

	protected double getMinCost() {
		return crewType != null ? crewType.getMinCost() : 0;
	}

	/** Why the estimate for this crew type differs from the usual tariff; null when it does not. */
	@Nullable
	protected String getTariffComment() {
		OrderPreliminaryInfo info = OrderFacade.getInstance().getPreliminaryInfo();
		OrderPreliminaryInfo.Cost cost = info != null && crewType != null ? info.getCostForCrewGroup(crewType) : null;
		if (cost == null || cost.getTariffKind() == null) {
			return null;
		}
		return getResources().getString(cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED
				? R.string.tariff_increased_dialog_title : R.string.tariff_decreased_dialog_title);
	}
}
