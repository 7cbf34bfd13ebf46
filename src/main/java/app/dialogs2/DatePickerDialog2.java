/*
 * Shows a Monday-first month grid in which the user steps between months within optional bounds,
 * picks a day and confirms it through a listener. The view setup copies the selected date, bounds
 * and today flag into a CalendarAdapter. refreshGrid rebuilds the adapter's day list and the month
 * title whenever displayedMonth changes. Day taps come back from the adapter through onDayClick
 * and are applied after a short delay. OK reports the adapter's selected date, the other button
 * reports null, and both then dismiss.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.DateUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.crew.CalendarAdapter;
import dialogs.BaseDialogFragment;

/**
 * Month calendar dialog. Create it with the two-argument constructor, which sets context and
 * monthNames; if they are still unset when the view is created, they are set there. The views and
 * the month title use both. The selected, minimum and maximum
 * dates and highlightToday are read once when the view is created.
 */
public class DatePickerDialog2 extends BaseDialogFragment implements CalendarAdapter.OnDayClickListener {

    /**
     * Base share of the screen width; getDialogScale multiplies it by the font scale and caps the
     * result at 1.
     */
    private final float dialogScale = 0.85F;

    /**
     * Filled from the two-argument constructor; refreshGrid passes this set to the adapter with
     * every month it shows.
     */
    private final Set highlightedDates = new HashSet<>();
    private Context context = null;

    private Calendar selectedDate;
    private boolean highlightToday;
    private Listener listener;
    private Calendar maxDate;
    private Calendar minDate;
    /**
     * False by default; when true, applySelection reports a tapped day as OK would.
     */
    private boolean autoDismiss;

    private ProgressBar progressBar;
    private View overlayView;

    private TextView monthYearView;
    private CalendarAdapter adapter;
    /**
     * Its day is set to 1 and it is passed through DateUtils.toStartOfDay in setupCalendarViews.
     * The arrows shift it by whole months, which keeps the day at 1.
     */
    private Calendar displayedMonth;

    private String[] monthNames = null;


    public DatePickerDialog2() {
    }

    /**
     * The collection is copied into highlightedDates; a null or empty one leaves the set empty.
     */
    public DatePickerDialog2(Context context, Collection set) {
        this.context = context;
        monthNames = loadMonthNames();
        highlightedDates.clear();
        if (set != null && !set.isEmpty()) {
            highlightedDates.addAll(set);
        }
    }

    private void updatePrevButton(ImageButton prevButton) {
        boolean canGoPrev = canGoPrev();
        prevButton.setVisibility(canGoPrev ? View.VISIBLE : View.INVISIBLE);
        prevButton.setEnabled(canGoPrev);
    }

    private void setupActionButtons(View root) {
        TextView negativeButton = root.findViewById(R.id.reset_button);
        negativeButton.setText(R.string.app_cancel);
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
        negativeButton.setTypeface(null, Typeface.BOLD);
        negativeButton.setOnClickListener(this::onResetClicked);

        TextView positiveButton = root.findViewById(R.id.cancel_button);
        positiveButton.setText(R.string.app_ok);
        positiveButton.setTextColor(ContextCompat.getColor(context, R.color.accent));
        positiveButton.setTypeface(null, Typeface.BOLD);
        positiveButton.setOnClickListener(this::onOkClicked);
    }

    private void setupCalendarViews(View root) {
        monthYearView = root.findViewById(R.id.month_year_textview);
        RecyclerView recyclerView = root.findViewById(R.id.calendar_recycler_view);
        ImageButton previousButton = root.findViewById(R.id.prev_month_button);
        ImageButton nextButton = root.findViewById(R.id.next_month_button);

        // Opens on the selected date's month, or on the current month when none is set.
        // initialCalendar copies the time, so moving displayedMonth never changes selectedDate.
        displayedMonth = initialCalendar();
        displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
        displayedMonth = DateUtils.toStartOfDay(displayedMonth);

        // Seven columns, one per weekday, matching the leading blanks refreshGrid inserts.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        adapter = new CalendarAdapter(context, this);
        adapter.setSelectedDate(selectedDate);
        adapter.setMinDate(minDate);
        adapter.setMaxDate(maxDate);
        adapter.setHighlightToday(highlightToday);
        recyclerView.setAdapter(adapter);

        refreshGrid();

        boolean canGoPrev = canGoPrev();
        previousButton.setVisibility(canGoPrev ? View.VISIBLE : View.INVISIBLE);
        previousButton.setEnabled(canGoPrev);
        // Each arrow handler gets both buttons, because a step one way can re-enable or hide the
        // other arrow.
        previousButton.setOnClickListener(v -> onPrevMonth(nextButton, previousButton, v));

        boolean canGoNext = canGoNext();
        nextButton.setVisibility(canGoNext ? View.VISIBLE : View.INVISIBLE);
        nextButton.setEnabled(canGoNext);

        nextButton.setOnClickListener(v -> onNextMonth(nextButton, previousButton, v));
    }

    private void setupProgress(View root) {
        progressBar = root.findViewById(R.id.load_progress);
        overlayView = root.findViewById(R.id.white_flap);
    }

    private Calendar initialCalendar() {
        if (selectedDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(selectedDate.getTime());
            return cal;
        }
        return Calendar.getInstance();
    }

    private String[] loadMonthNames() {
        String[] names = new String[12];
        Resources r = context.getResources();
        names[0] = r.getString(R.string.date_picker_th_january);
        names[1] = r.getString(R.string.date_picker_th_february);
        names[2] = r.getString(R.string.date_picker_th_march);
        names[3] = r.getString(R.string.date_picker_th_april);
        names[4] = r.getString(R.string.date_picker_th_may);
        names[5] = r.getString(R.string.date_picker_th_june);
        names[6] = r.getString(R.string.date_picker_th_july);
        names[7] = r.getString(R.string.date_picker_th_august);
        names[8] = r.getString(R.string.date_picker_th_september);
        names[9] = r.getString(R.string.date_picker_th_october);
        names[10] = r.getString(R.string.date_picker_th_november);
        names[11] = r.getString(R.string.date_picker_th_december);
        return names;
    }

    private float getDialogScale() {
        Context context = getContext();
        if (context != null) {
            float fontScale = context.getResources().getConfiguration().fontScale;
            // A font scale of 1.0 gives 0.85, while 1.3 gives 1.105, which is capped to 1.0.
            // Larger text therefore widens the dialog up to the full screen width. Without a
            // context the base 0.85 is used.
            return Math.min(1.0F, dialogScale * fontScale);
        }
        return dialogScale;
    }

    private void onDismissed(DialogInterface dialogInterface) {
        dismiss();
    }

    private void onCancelled(DialogInterface dialogInterface) {
        dismiss();
    }

    private void onResetClicked(View view) {
        if (listener != null) {
            // The listener receives null here instead of the adapter's selection.
            listener.onDateSet(null);
        }
        dismiss();
    }

    private void onOkClicked(View view) {
        if (listener != null) {
            // Reports the day the adapter holds, which starts as the selectedDate given before the
            // view was created and follows each applied tap.
            listener.onDateSet(adapter.getSelectedDate());
        }
        dismiss();
    }

    private void onPrevMonth(ImageButton nextButton, ImageButton prevButton, View view) {
        // After the step both arrows are recomputed, since leaving a month at one bound can
        // re-enable the opposite arrow.
        if (canGoPrev()) {
            displayedMonth.add(Calendar.MONTH, -1);
            refreshGrid();
            updateNextButton(nextButton);
            updatePrevButton(prevButton);
        }
    }

    private void onNextMonth(ImageButton nextButton, ImageButton prevButton, View view) {
        if (canGoNext()) {
            displayedMonth.add(Calendar.MONTH, 1);
            refreshGrid();
            updateNextButton(nextButton);
            updatePrevButton(prevButton);
        }
    }

    /**
     * A null day is ignored; otherwise the adapter's selection changes and the whole grid is
     * redrawn.
     */
    private void applySelection(Calendar day) {
        if (day != null) {
            adapter.setSelectedDate(day);
            adapter.notifyDataSetChanged();
            // With auto-dismiss a tapped day is reported at once, as OK would report it.
            if (autoDismiss) {
                // Passing null works because onOkClicked never reads its view argument.
                onOkClicked(null);
            }
        }
    }

    private void refreshGrid() {
        // The month name comes from monthNames indexed by Calendar.MONTH, which counts from 0,
        // e.g. MONTH 2 picks names[2], the March string; %tY then adds the year of displayedMonth.
        String title = String.format(Locale.getDefault(), "%s %tY",
                monthNames[displayedMonth.get(Calendar.MONTH)],
                displayedMonth);
        monthYearView.setText(title);

        List list = new ArrayList<>();
        Calendar first = (Calendar) displayedMonth.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Empty cells before the first day, weeks starting on Monday
        int leadingBlanks = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Calendar numbers SUNDAY as 1 and MONDAY as 2, so a month starting on Monday gets (2+5)%7
        // = 0 blanks and one starting on Sunday gets (1+5)%7 = 6.
        for (int i = 0; i < leadingBlanks; i++) {
            list.add(null);
        }

        // getActualMaximum gives the real month length, 28 to 31, so February in a leap year gets
        // 29 cells.
        int lastDay = displayedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= lastDay; i++) {
            // Each cell gets its own clone with the time cleared to midnight, so no two cells
            // share a Calendar and none keeps the time of displayedMonth.
            Calendar day = (Calendar) displayedMonth.clone();
            day.set(Calendar.DAY_OF_MONTH, i);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            list.add(day);
        }
        // The adapter gets nulls for the blank cells followed by one Calendar per day, plus the
        // highlight set.
        adapter.setData(list, highlightedDates);
    }

    private boolean canGoNext() {
        // Forward steps are allowed only while maxDate lies strictly after the last day of the
        // shown month at start of day. A maxDate on that last day blocks the step, and no maxDate
        // means no upper bound.
        if (maxDate != null) {
            Calendar ms = Calendar.getInstance();
            ms.setTime(displayedMonth.getTime());
            Calendar next = DateUtils.toStartOfDay(ms);
            next.set(Calendar.DAY_OF_MONTH, displayedMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
            return maxDate.after(next);
        }
        return true;
    }

    private boolean canGoPrev() {
        // Backward steps are allowed only while minDate is strictly before the first day of the
        // shown month, so a minDate on the 1st keeps the user in that month.
        if (minDate != null) {
            Calendar ms = Calendar.getInstance();
            ms.setTime(displayedMonth.getTime());
            Calendar first = DateUtils.toStartOfDay(ms);
            first.set(Calendar.DAY_OF_MONTH, displayedMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
            return minDate.before(first);
        }
        return true;
    }

    private void updateNextButton(ImageButton nextButton) {
        boolean canGoNext = canGoNext();
        nextButton.setVisibility(canGoNext ? View.VISIBLE : View.INVISIBLE);
        nextButton.setEnabled(canGoNext);
    }

    public void setSelectedDate(Calendar calendar) {
        this.selectedDate = calendar;
    }

    public void setHighlightToday(boolean highlightToday) {
        this.highlightToday = highlightToday;
    }

    public void setOnDateSelectedListener(Listener listener) {
        setListener(listener);
    }

    /** When set, tapping a day reports it and closes the dialog without OK. */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMaxDate(Calendar calendar) {
        // Bounds are stored after DateUtils.toStartOfDay, the same step canGoNext and canGoPrev
        // apply to the month they compare against.
        maxDate = DateUtils.toStartOfDay(calendar);
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = DateUtils.toStartOfDay(minDate);
    }

    @Override
    public void onDayClick(Calendar calendar) {
        // The selection is applied 200 ms later on the looper of the thread that called
        // onDayClick, through the Handler it creates.
        new Handler().postDelayed(() -> applySelection(calendar), 200L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no dialog or window this returns null and none of the views, adapter or listeners
        // are set up.
        View view = null;
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The title feature is requested before the layout is inflated, and the
                // transparent background leaves only the layout visible.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                view = inflater.inflate(R.layout.date_time_picker, container, false);

                // These fallbacks cover the no-argument constructor, so context and monthNames are
                // ready before setupCalendarViews and setupActionButtons use them.
                if (context == null) {
                    context = getContext();
                }
                if (monthNames == null) {
                    monthNames = loadMonthNames();
                }

                setupCalendarViews(view);
                setupActionButtons(view);
                setupProgress(view);

                // Both dismissal and cancellation route back into the fragment's dismiss().
                dialog.setOnDismissListener(this::onDismissed);
                dialog.setOnCancelListener(this::onCancelled);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // For example, a 1000 px wide screen at font scale 1.0 gives 850 px, and at 1.3 it
                // gives the full 1000 px.
                params.width = (int) ((double) ScreenUtils.getScreenWidth() * getDialogScale());
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }
    }

    /**
     * onDateSet gets the adapter's selected day on OK or auto-dismiss, and null from the other
     * button.
     */
    public interface Listener {
        void onDateSet(Calendar calendar);
    }
}
