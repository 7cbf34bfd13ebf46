/*
 * Lets the user pick start and finish times for a transport item inside the selected work type's
 * window. refreshView loads the item's times into startDate and endDate, or defaults built from
 * the pending order's departure time and the work type's duration, and colors each label. A tap
 * records the field being edited in editingField and opens a date-time picker, and the picker's
 * callback reads that field to validate and store the pick. Picks stay in the two date fields
 * until saveTimes copies them into the item. Dates are held in stored time and converted to the
 * departure timezone only for display and for setting up the picker.
 */
package app.jaldato;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.Calendar;
import java.util.Date;

import app.dialogs2.DateTimePickerDialog;

import app.order.OrderFacade;

import app.melmeza.JaldaToOrderManager;

import app.favorite.model.OrderStep;

import alerts.AlertDialogs;

import time.TimeProvider;

public class TransportTimeView extends OverScrollBaseView implements DateTimePickerDialog.DateTimePickerListener {
    /**
     * Receives the step request from requestTimeSelection; while it is null, requests are refused.
     */
    protected TimeListener listener;

    private TextView crewTypeView;
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * Pending start and finish in stored time, filled by loadFromItem or by a valid pick and
     * written to the item only by saveTimes.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Item being edited; while it is null, clicks, picks and the loading in refreshView do
     * nothing.
     */
    private TransportItem transportItem;
    /**
     * Which label the open picker is for. The click handlers set it before showing the picker, and
     * the picker callback, isDefaultTime and isWithinWorkWindow read it, so it must be set before
     * any of them run.
     */
    private TimeField editingField;

    public TransportTimeView(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Building the dialog needs an AppCompatActivity context; with any other context the rejection
     * shows only through the label color the caller has set.
     */
    private void showIncorrectTimeDialog() {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) getContext();
        new AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.sp_trans_incorrect_time_hint)
                .setPositiveButton(R.string.sp_trans_incorrect_time_hint_btn_msg, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag());
    }

    /**
     * If the item has no start yet, the departure time (or now) fills it, so after this call the
     * item holds both times.
     */
    private void applyFinishTime(Date endTime) {
        transportItem.finishTime = endTime;
        if (transportItem.startTime == null) {
            transportItem.startTime = getWorkStartDate();
        }
    }

    /**
     * An empty finish is filled with the default work finish, which is departure plus the work
     * type's duration.
     */
    private void applyStartTime(Date startTime) {
        transportItem.startTime = startTime;
        if (transportItem.finishTime == null) {
            transportItem.finishTime = getWorkFinishDate();
        }
    }

    private void bindCrewType() {
        if (transportItem != null) {
            crewTypeView.setText(transportItem.crewType.getName());
        }
    }

    /**
     * Chooses where the picker opens: the item's saved finish, else departure plus the work type's
     * duration, else the current time. The first two are shifted to the departure timezone. With
     * an order but no work type it goes straight to the current time, not the departure. It reads
     * the item rather than endDate, so an unsaved pick is not where the picker opens.
     */
    private Calendar getFinishCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();
            if (transportItem.finishTime != null) {
                calendar.setTime(toLocalTime(transportItem.finishTime));
                return calendar;
            }
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();
            if (uncreatedOrder != null && workType != null) {
                calendar.setTime(toLocalTime(uncreatedOrder.getDepartureTimeInDateFormat()));
                calendar.add(Calendar.HOUR, workType.getDuration());
                return calendar;
            }
        }
        return Calendar.getInstance();
    }

    /**
     * Same order of fallbacks as getFinishCalendar, using the bare departure time before falling
     * back to now.
     */
    private Calendar getStartCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();
            if (transportItem.startTime != null) {
                calendar.setTime(toLocalTime(transportItem.startTime));
                return calendar;
            }
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                calendar.setTime(toLocalTime(uncreatedOrder.getDepartureTimeInDateFormat()));
                return calendar;
            }
        }
        return Calendar.getInstance();
    }

    /**
     * Default finish is departure plus getDuration() hours; for example, a departure at 10:00 with
     * a duration of 3 gives 13:00. With no selected work type it equals the start, which leaves
     * both windows in isWithinWorkWindow empty, so every pick is rejected.
     */
    private Date getWorkFinishDate() {
        Date workFinishDate;
        WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();
        if (workType != null) {
            Date workStartDate = getWorkStartDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(workStartDate);
            calendar.add(Calendar.HOUR, workType.getDuration());
            workFinishDate = calendar.getTime();
        } else {
            workFinishDate = getWorkStartDate();
        }
        return workFinishDate;
    }

    /**
     * Default start is the pending order's departure time, or the current time when there is no
     * pending order.
     */
    private Date getWorkStartDate() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            return uncreatedOrder.getDepartureTimeInDateFormat();
        }
        return new Date();
    }

    /**
     * Shifts a stored date into the order's departure timezone for display and picker setup;
     * without a pending order the date comes back unchanged.
     */
    private Date toLocalTime(Date date) {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            return TimeProvider.getInstance().toTimezone(date, uncreatedOrder.getDepartureTimezone()).getTime();
        }
        return date;
    }

    /**
     * The opposite direction to toLocalTime, applied to each picked date before it is validated or
     * stored.
     */
    private Date toOrderTime(Date date) {
        return TimeProvider.getInstance().toStoredTime(date);
    }

    /**
     * Inflation must come first, because the lookups below and in loadIcons, bindLabels and
     * bindClickListeners search the inflated children.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);
        crewTypeView = (TextView) findViewById(R.id.view_title);
        startTimeView = (TextView) findViewById(R.id.start_time_value);
        endTimeView = (TextView) findViewById(R.id.end_time_value);
        loadIcons();
        bindLabels();
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClicked);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onEndTimeClicked);
    }

    private void bindLabels() {
        ((TextView) findViewById(R.id.start_time_label))
                .setText(R.string.sp_trans_time_group_start_time);
        ((TextView) findViewById(R.id.end_time_label))
                .setText(R.string.sp_trans_time_group_finish_time);
    }

    private void loadIcons() {
        // One tinted drawable instance is shared by both icons.
        Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(),
                R.drawable.ic_options_more, R.color.accent);
        ((ImageView) findViewById(R.id.start_time_icon)).setImageDrawable(iconDrawable);
        ((ImageView) findViewById(R.id.end_time_icon)).setImageDrawable(iconDrawable);
    }

    /**
     * True when the date equals, to the millisecond, the default for the field in editingField.
     * Such times are shown in the accent color and chosen ones in the title color. Returns false
     * when there is no item or no field is set.
     */
    private boolean isDefaultTime(Date date) {
        if (transportItem != null) {
            if (editingField == TimeField.START) {
                return date.compareTo(getWorkStartDate()) == 0;
            } else if (editingField == TimeField.FINISH) {
                return date.compareTo(getWorkFinishDate()) == 0;
            }
        }
        return false;
    }

    /**
     * Example with departure 10:00 and a 3-hour work type: a start of 10:00 passes and 13:00
     * fails, while a finish of 10:00 fails and 13:00 passes.
     */
    private boolean isWithinWorkWindow(Date date) {
        if (transportItem != null) {
            if (editingField == TimeField.START) {
                // Start time must lie in [work start; work finish)
                return date.compareTo(getWorkStartDate()) >= 0
                        && date.compareTo(getWorkFinishDate()) < 0;
            } else if (editingField == TimeField.FINISH) {
                // Finish time must lie in (work start; work finish]
                return date.compareTo(getWorkFinishDate()) <= 0
                        && date.compareTo(getWorkStartDate()) > 0;
            }
        }
        return false;
    }

    /**
     * Does nothing until setTransportItem has supplied an item.
     */
    private void onStartTimeClicked(View view) {
        if (transportItem != null) {
            editingField = TimeField.START;
            Calendar startCalendar = getStartCalendar();
            showTimePicker(startCalendar);
        }
    }

    private void onEndTimeClicked(View view) {
        if (transportItem != null) {
            editingField = TimeField.FINISH;
            Calendar finishCalendar = getFinishCalendar();
            showTimePicker(finishCalendar);
        }
    }

    private void setTextColorRes(TextView textView, int id) {
        textView.setTextColor(ContextCompat.getColor(getContext(), id));
    }

    /**
     * Redraws both texts together, so both dates must already be set, as loadFromItem ensures
     * before calling it.
     */
    private void refreshTimeTexts() {
        startTimeView.setText(DateUtils.formatDateTime(toLocalTime(startDate)));
        endTimeView.setText(DateUtils.formatDateTime(toLocalTime(endDate)));
    }

    private void setEndDate(Date date) {
        endDate = date;
    }

    private void setStartDate(Date date) {
        startDate = date;
    }

    /**
     * Copies the item's finish into endDate, or the computed default when the item has none; the
     * item itself is not changed.
     */
    private void resetEndFromItem() {
        Date endTime = transportItem.finishTime;
        if (endTime == null) {
            endTime = getWorkFinishDate();
        }
        endDate = endTime;
    }

    /**
     * Same as resetEndFromItem for the start, falling back to the departure time.
     */
    private void resetStartFromItem() {
        Date startTime = transportItem.startTime;
        if (startTime == null) {
            startTime = getWorkStartDate();
        }
        startDate = startTime;
    }

    private void loadFromItem() {
        if (transportItem != null) {
            resetStartFromItem();
            resetEndFromItem();
            refreshTimeTexts();
        }
    }

    /**
     * The picker calls back onDateTimeSelected on this view, and its title follows editingField.
     */
    private void showTimePicker(Calendar calendar) {
        if (!(getContext() instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity activity = (AppCompatActivity) getContext();

        DateTimePickerDialog datePickerDialog = new DateTimePickerDialog();
        if (editingField == TimeField.START) {
            datePickerDialog.setTitleRes(R.string.sp_trans_time_group_start_time);
        } else if (editingField == TimeField.FINISH) {
            datePickerDialog.setTitleRes(R.string.sp_trans_time_group_finish_time);
        }
        datePickerDialog.setListener(TransportTimeView.this);
        datePickerDialog.setInitialCalendar(calendar);
        datePickerDialog.setMode(DateTimePickerDialog.DateTimeMode.DATE_TIME);
        datePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onDateTimeSelected(Date orderTime) {
        // Without an item or a date the pick is dropped; nothing is shown and no state changes.
        if (transportItem == null || orderTime == null) {
            return;
        }
        orderTime = toOrderTime(orderTime);

        // A valid pick updates the pending date, marks the order as created with the manager and
        // redraws both texts. An invalid pick keeps the old date, turns the label to the accent
        // color and shows the rejection dialog.
        if (editingField == TimeField.START) {
            if (isWithinWorkWindow(orderTime)) {
                setStartDate(orderTime);
                JaldaToOrderManager.getInstance().setOrderCreated(true);
                if (isDefaultTime(orderTime)) {
                    setTextColorRes(startTimeView, R.color.secondary_accent_color);
                } else {
                    setTextColorRes(startTimeView, R.color.toolbar_title_text_color);
                }
                refreshTimeTexts();
            } else {
                setTextColorRes(startTimeView, R.color.secondary_accent_color);
                showIncorrectTimeDialog();
            }
        } else if (editingField == TimeField.FINISH) {
            if (isWithinWorkWindow(orderTime)) {
                setEndDate(orderTime);
                JaldaToOrderManager.getInstance().setOrderCreated(true);
                if (isDefaultTime(orderTime)) {
                    setTextColorRes(endTimeView, R.color.secondary_accent_color);
                } else {
                    setTextColorRes(endTimeView, R.color.toolbar_title_text_color);
                }
                refreshTimeTexts();
            } else {
                setTextColorRes(endTimeView, R.color.secondary_accent_color);
                showIncorrectTimeDialog();
            }
        }
    }

    /**
     * Writes the pending dates into the item, start first. applyStartTime may fill an empty
     * finish, which applyFinishTime then replaces with endDate.
     */
    public void saveTimes() {
        applyStartTime(startDate);
        applyFinishTime(endDate);
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected void refreshView() {
        // The dates are loaded first because the color checks below read them.
        bindCrewType();
        loadFromItem();

        // editingField is set here only so that isDefaultTime compares each date with the right
        // default; it is left as FINISH afterwards, and each click sets it again.
        editingField = TimeField.START;
        if (isDefaultTime(startDate)) {
            setTextColorRes(startTimeView, R.color.secondary_accent_color);
        } else {
            setTextColorRes(startTimeView, R.color.toolbar_title_text_color);
        }

        editingField = TimeField.FINISH;
        if (isDefaultTime(endDate)) {
            setTextColorRes(endTimeView, R.color.secondary_accent_color);
        } else {
            setTextColorRes(endTimeView, R.color.toolbar_title_text_color);
        }
    }

    private enum TimeField {
        START,
        FINISH;
    }

    public interface TimeListener {
        void onRequestSelected(OrderStep orderStep);
    }

    /**
     * Returns whether the request to move to the step for choosing available special transport was
     * passed on; false without a listener or when isActiveView() is false.
     */
    public boolean requestTimeSelection() {
        if (listener == null || !isActiveView()) {
            return false;
        }
        listener.onRequestSelected(OrderStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        return true;
    }

    public void setListener(TimeListener listener) {
        this.listener = listener;
    }

    public void setTransportItem(TransportItem transportItem) {
        this.transportItem = transportItem;
    }
}
