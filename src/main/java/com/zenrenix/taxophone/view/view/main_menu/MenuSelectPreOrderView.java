/*
 * Lets the user set the departure time of the uncreated order held by OrderFacade, to "now" or to
 * a pre-order time. Every action first reads that order and does nothing if there is none; it then
 * writes the order and calls notifyChanged, which redraws the label and tells the listener.
 * PreOrderDates supplies the earliest and latest allowed times, and the buttons step, clamp or
 * pick within those bounds. reloadPreOrder is for reopening, when a stored time may have become
 * too early.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Calendar;
import java.util.Date;

import app.dialogs.DialogHelper;
import app.order.OrderFacade;

/**
 * Order menu page that picks the departure time of the uncreated order: now, or a pre-order time
 * stepped within the allowed window (PreOrderDates).
 */
public class MenuSelectPreOrderView extends MenuPageItem {

	/**
	 * onPreOrderChanged follows every change made through this page; onPreOrderClosed comes only
	 * from the close button.
	 */
	public interface PreOrderViewListener {
		void onPreOrderChanged();
		void onPreOrderClosed();
	}

	/**
	 * The pre-order window. A pre-order starts no sooner than the crew type's delay from now
	 * (longer for special transport) and no later than MAX_DAYS ahead; times are kept on a
	 * STEP_MINUTES grid.
	 */
	public static final class PreOrderDates {

		static final int DEFAULT_DELAY_MINUTES = 30;
		static final int SPECIAL_TRANSPORT_DELAY_MINUTES = 60;
		static final int MAX_DAYS = 7;
		static final int STEP_MINUTES = 5;

		private PreOrderDates() {
		}

		static int getDelayMinutes(@Nullable CrewType crewType) {
			// A null crew type gets the default 30-minute delay; only a crew type reporting
			// isJaldaTo gets 60.
			return crewType != null && crewType.isJaldaTo() ? SPECIAL_TRANSPORT_DELAY_MINUTES : DEFAULT_DELAY_MINUTES;
		}

		/** now + delay (nothing added when immediate), rounded up to the step grid. */
		public static Calendar getMinDate(boolean immediate, int delayMinutes) {
			Calendar calendar = Calendar.getInstance();
			if (!immediate) {
				// A negative delay is treated as zero, so the minimum is never earlier than now
				// rounded up.
				calendar.add(Calendar.MINUTE, Math.max(delayMinutes, 0));
			}
			return roundUp(calendar);
		}

		public static Calendar getMinDate(boolean immediate, @Nullable CrewType crewType) {
			return getMinDate(immediate, getDelayMinutes(crewType));
		}

		public static Calendar getMinDate() {
			return getMinDate(false, DEFAULT_DELAY_MINUTES);
		}

		/**
		 * The maximum is the rounded minimum plus seven calendar days, so it is on the grid too: a
		 * minimum of 14:35 on one day gives 14:35 a week later.
		 */
		public static Calendar getMaxDate(boolean immediate, @Nullable CrewType crewType) {
			Calendar calendar = getMinDate(immediate, crewType);
			calendar.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
			return calendar;
		}

		public static Calendar getMaxDate() {
			// The no-argument forms use the default delay and no crew type; the page's own bounds
			// come from these.
			return getMaxDate(false, null);
		}

		/**
		 * These names all return a new Calendar holding the minimum date, so callers may change
		 * the result freely.
		 */
		public static Calendar getDefaultCalendar() {
			return getMinDate();
		}

		public static Calendar getDefaultDate() {
			return getDefaultCalendar();
		}

		public static Calendar getCalendarForType(boolean immediate, @Nullable CrewType crewType) {
			return getMinDate(immediate, crewType);
		}

		public static Calendar getDepartureCalendar(boolean immediate, @Nullable CrewType crewType) {
			return getMinDate(immediate, crewType);
		}

		/**
		 * Example: 14:32:47 has its seconds dropped to 14:32, the remainder 32 % 5 = 2 adds 3
		 * minutes, and the result is 14:35; 14:35 itself stays unchanged.
		 */
		private static Calendar roundUp(Calendar calendar) {
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			int rest = calendar.get(Calendar.MINUTE) % STEP_MINUTES;
			if (rest != 0) {
				calendar.add(Calendar.MINUTE, STEP_MINUTES - rest);
			}
			return calendar;
		}
	}

	/**
	 * A 15-minute step is a multiple of the 5-minute grid, so stepping from a grid time lands on
	 * the grid, as in 14:35 then 14:50.
	 */
	private static final int TIME_STEP_MINUTES = 15;

	private PreOrderViewListener listener;
	private TextView timeText;
	private View nowButton;
	private View laterButton;
	private View earlierButton;
	private View closeButton;

	public MenuSelectPreOrderView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu_select_pre_order_view, this, true);
		timeText = findViewById(R.id.pre_order_time);
		nowButton = findViewById(R.id.pre_order_now);
		laterButton = findViewById(R.id.pre_order_later);
		earlierButton = findViewById(R.id.pre_order_earlier);
		closeButton = findViewById(R.id.pre_order_close);
		nowButton.setOnClickListener(v -> setNow());
		laterButton.setOnClickListener(v -> shiftTime(TIME_STEP_MINUTES));
		earlierButton.setOnClickListener(v -> shiftTime(-TIME_STEP_MINUTES));
		timeText.setOnClickListener(v -> pickTime());
		closeButton.setOnClickListener(v -> {
			if (listener != null) {
				listener.onPreOrderClosed();
			}
		});
		// Shows the label before any refresh, with "now" if no order exists yet.
		updateView();
	}

	public void setListener(PreOrderViewListener listener) {
		this.listener = listener;
	}

	private void setNow() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		if (order == null) {
			return;
		}
		order.setDepartureTimeNow(true);
		notifyChanged();
	}

	/**
	 * From "now" the first step goes to the earliest pre-order time; later steps move by
	 * TIME_STEP_MINUTES, kept inside the pre-order window. Stepping below the earliest time goes
	 * back to "now".
	 */
	private void shiftTime(int minutes) {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		if (order == null) {
			return;
		}
		Calendar min = PreOrderDates.getMinDate();
		Calendar max = PreOrderDates.getMaxDate();
		Date current = order.getDepartureTimeInDateFormat();
		// From "now", or when no time is stored, an earlier step is ignored and a later step jumps
		// straight to the minimum.
		if (order.isDepartureTimeNow() || current == null) {
			if (minutes < 0) {
				return;
			}
			order.setDepartureTimeNow(false);
			order.setDepartureTime(min.getTime());
		} else {
			Calendar next = Calendar.getInstance();
			next.setTime(current);
			next.add(Calendar.MINUTE, minutes);
			// Example with a minimum of 14:35: an earlier step from 14:35 gives 14:20, which is
			// below it, so the order goes back to "now"; a later step past the maximum is held at
			// the maximum.
			if (next.before(min)) {
				order.setDepartureTimeNow(true);
			} else {
				order.setDepartureTime((next.after(max) ? max : next).getTime());
			}
		}
		notifyChanged();
	}

	/** The app's date and time picker chooses the pre-order time, kept inside the pre-order window. */
	private void pickTime() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		if (order == null) {
			return;
		}
		// The picker opens on the stored time, or on the minimum when the order is set to now.
		Calendar start = PreOrderDates.getMinDate();
		if (!order.isDepartureTimeNow() && order.getDepartureTimeInDateFormat() != null) {
			start.setTime(order.getDepartureTimeInDateFormat());
		}
		DialogHelper.INSTANCE.showDateTimePicker(getContext(), start, date -> {
			// The bounds are computed again when the chosen date arrives, not when the dialog
			// opened, and the date is clamped to them without rounding to the grid.
			Calendar min = PreOrderDates.getMinDate();
			Calendar max = PreOrderDates.getMaxDate();
			order.setDepartureTimeNow(false);
			order.setDepartureTime(date.before(min.getTime()) ? min.getTime() : date.after(max.getTime()) ? max.getTime() : date);
			notifyChanged();
		});
	}

	private void notifyChanged() {
		// The label is redrawn before the listener runs, so the listener sees the page already
		// updated.
		updateView();
		if (listener != null) {
			listener.onPreOrderChanged();
		}
	}

	@Override
	public void updateView() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		// The page shows "now" when there is no order, the now flag is set, or no date is stored.
		boolean now = order == null || order.isDepartureTimeNow() || order.getDepartureTimeInDateFormat() == null;
		if (now) {
			timeText.setText(R.string.pre_order_now);
		} else {
			Date date = order.getDepartureTimeInDateFormat();
			// Date and time follow the device's locale and its 12- or 24-hour setting.
			timeText.setText(DateFormat.getMediumDateFormat(getContext()).format(date) + " "
					+ DateFormat.getTimeFormat(getContext()).format(date));
		}
		nowButton.setSelected(now);
		// Earlier is disabled in the "now" state, matching the ignored negative step in shiftTime.
		earlierButton.setEnabled(!now);
	}

	/** The stored time may have fallen behind the window: it is moved up before showing. */
	public void reloadPreOrder() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		// Only a time below the minimum is moved, up to the minimum; the now flag and the maximum
		// are not checked, and no listener is told.
		if (order != null && !order.isDepartureTimeNow() && order.getDepartureTimeInDateFormat() != null) {
			Calendar min = PreOrderDates.getMinDate();
			if (order.getDepartureTimeInDateFormat().before(min.getTime())) {
				order.setDepartureTime(min.getTime());
			}
		}
		updateView();
	}

	public void update() {
		updateView();
	}
}
