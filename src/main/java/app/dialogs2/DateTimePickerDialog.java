package app.dialogs2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.R;

import java.util.Calendar;
import java.util.Date;

import dialogs.BaseDialogFragment;

/**
 * Picks a date, or a date and a time, and reports it to the listener. The picker can be limited
 * to dates from now on (min) and up to now (max), and can offer a reset button that reports a
 * cleared value.
 */
public class DateTimePickerDialog extends BaseDialogFragment {

    public enum DateTimeMode {
        DATE,
        DATE_TIME
    }

    /** Told what the user picked; the other outcomes are optional. */
    public interface DateTimePickerListener {
        void onDateTimeSelected(Date date);

        /** The user asked for the value to be cleared. */
        default void onReset() {
            onDateCleared();
        }

        /** The polls screen's name for a cleared value (reached through onReset). */
        default void onDateCleared() {
        }

        /** The user closed the picker with its cancel button. */
        default void onCancel() {
        }

        /** The picker closed by back press or an outside tap. */
        default void onDismissed() {
        }
    }

    private DateTimePickerListener listener;
    private DateTimeMode mode = DateTimeMode.DATE_TIME;
    private Calendar initialCalendar;
    private int titleRes;
    private boolean showResetButton;
    private boolean minDateLimited = true;
    private boolean maxDateLimited;
    private boolean hostVisible = true;
    private boolean loaded = true;

    private DatePicker datePicker;
    private TimePicker timePicker;
    private boolean reported;

    public void setListener(DateTimePickerListener listener) {
        this.listener = listener;
    }

    public void setMode(DateTimeMode mode) {
        this.mode = mode != null ? mode : DateTimeMode.DATE_TIME;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setInitialCalendar(Calendar calendar) {
        this.initialCalendar = calendar != null ? (Calendar) calendar.clone() : null;
    }

    public void setInitialDate(Date date) {
        if (date == null) {
            initialCalendar = null;
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        initialCalendar = calendar;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    /** When limited, dates before today cannot be picked. */
    public void setMinDateLimited(boolean minDateLimited) {
        this.minDateLimited = minDateLimited;
    }

    /** When limited, dates after today cannot be picked. */
    public void setMaxDateLimited(boolean maxDateLimited) {
        this.maxDateLimited = maxDateLimited;
    }

    /** The picker is shown only while the view that opens it is on screen. */
    public void setHostVisible(boolean hostVisible) {
        this.hostVisible = hostVisible;
    }

    /** Until the data the pick depends on is loaded, the pick cannot be confirmed. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        Dialog shown = getDialog();
        if (shown instanceof AlertDialog) {
            View okButton = ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(loaded);
            }
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        if (!hostVisible) {
            return;
        }
        super.show(manager, tag);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar start = initialCalendar != null ? (Calendar) initialCalendar.clone() : Calendar.getInstance();

        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(requireContext());
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        long now = System.currentTimeMillis();
        if (minDateLimited) {
            datePicker.setMinDate(Math.min(now, start.getTimeInMillis()) - 1000L);
        }
        if (maxDateLimited) {
            datePicker.setMaxDate(Math.max(now, start.getTimeInMillis()));
        }
        content.addView(datePicker);

        if (mode == DateTimeMode.DATE_TIME) {
            timePicker = new TimePicker(requireContext());
            timePicker.setIs24HourView(true);
            timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(start.get(Calendar.MINUTE));
            content.addView(timePicker);
        }

        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(R.string.app_ok, (d, which) -> onOkClicked())
                .setNegativeButton(R.string.app_cancel, (d, which) -> onCancelClicked());
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (showResetButton) {
            builder.setNeutralButton(R.string.date_time_picker_reset, (d, which) -> onResetClicked());
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            View okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setEnabled(loaded);
            }
        });
        return dialog;
    }

    private Date pickedDate() {
        Calendar calendar = initialCalendar != null ? (Calendar) initialCalendar.clone() : Calendar.getInstance();
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void onOkClicked() {
        reported = true;
        if (listener != null) {
            listener.onDateTimeSelected(pickedDate());
        }
    }

    private void onCancelClicked() {
        reported = true;
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onResetClicked() {
        reported = true;
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!reported && listener != null) {
            listener.onDismissed();
        }
    }
}
