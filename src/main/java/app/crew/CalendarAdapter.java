/*
 * Shows a month grid of days in a RecyclerView, one cell per Calendar in the list passed to
 * setData, and draws null entries as blank filler cells. Each bind styles a cell from state kept
 * on the adapter: whether the day is inside the inclusive min/max range, whether it equals the
 * selected date or today, and whether it is in the event set. All matching uses Calendar.equals,
 * so days, events and the selected date must carry the same midnight instant and calendar
 * settings. The setters for selection, range and highlight flag only store values, so a cell
 * changes only when it is bound again.
 */
package app.crew;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.DateUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayViewHolder> {
    static class DayViewHolder extends RecyclerView.ViewHolder {
        View backView;
        TextView dayText;
        View eventDot;

        public DayViewHolder(@NonNull View itemView) {
            super(itemView);
            backView = itemView.findViewById(R.id.day_back_view);
            dayText = itemView.findViewById(R.id.day_text_view);
            eventDot = itemView.findViewById(R.id.event_dot_view);
        }
    }

    public interface OnDayClickListener {
        void onDayClick(Calendar date);
    }

    private List<Calendar> days;
    private Set<Calendar> events;
    private final OnDayClickListener listener;
    /**
     * Starts as today's midnight from createToday. It is compared with each day by equals, so a
     * value with a nonzero time matches no cell.
     */
    private Calendar selectedDate;
    /**
     * Inclusive lower bound; when null, the range has no lower limit.
     */
    private Calendar minDate;
    private Calendar maxDate;
    private final Context context;
    /**
     * When false, today gets no special drawable and only the selected date is marked.
     */
    private boolean highlightToday;

    @Override
    public int getItemCount() {
        return days != null ? days.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        bindDay(holder, position);
    }

    public CalendarAdapter(Context context, OnDayClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.selectedDate = createToday();
    }

    /**
     * Zeroes the hour, minute, second and millisecond of the current time so the result can equal
     * a midnight day in the grid.
     */
    private Calendar createToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    @NonNull
    @Override
    public CalendarAdapter.DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_day, parent, false);
        return new CalendarAdapter.DayViewHolder(view);
    }

    /**
     * Replaces both collections and redraws every row. The events set is scanned by hasEvent each
     * time a cell is bound.
     */
    public void setData(List<Calendar> days, Set<Calendar> events) {
        this.days = days;
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * The adapter is not notified, so the new selection shows only in cells that are bound
     * afterwards.
     */
    public void setSelectedDate(Calendar date) {
        this.selectedDate = date;
    }

    public Calendar getSelectedDate() {
        return this.selectedDate;
    }

    public void setMinDate(Calendar date) { this.minDate = date; }

    public void setMaxDate(Calendar date) { this.maxDate = date; }

    public void setHighlightToday(boolean highlight) { this.highlightToday = highlight; }

    public void bindDay(DayViewHolder holder, int position) {
        Calendar day = days.get(position);

        // Null entries are padding cells. The transparent text color and the cleared background
        // wipe any styling left on a recycled holder, and the cell cannot be clicked.
        if (day == null) {
            holder.dayText.setText("");
            holder.dayText.setBackgroundResource(0);
            holder.dayText.setTextColor(0x00000000);
            holder.eventDot.setVisibility(View.INVISIBLE);
            holder.itemView.setClickable(false);
            holder.itemView.setFocusable(false);
            return;
        }

        holder.dayText.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));

        boolean inRange = isInRange(day);
        holder.itemView.setClickable(inRange);
        holder.itemView.setFocusable(inRange);

        // Both branches reset the background and text color first, so selected or today styling
        // from a recycled holder does not carry over. The highlight block below may then override
        // them.
        if (inRange) {
            holder.dayText.setBackgroundResource(R.drawable.day_circle_background);
            holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.day_text_view_text_color));
            holder.backView.setEnabled(true);
        } else {
            holder.dayText.setBackgroundResource(R.drawable.day_circle_background);
            holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.day_inactive_text_view_text_color));
            holder.backView.setEnabled(false);
        }

        Calendar today = DateUtils.startOfDay(Calendar.getInstance());

        day.equals(today);

        // Order matters here. A day that is both today and selected gets the combined drawable;
        // otherwise selection wins over today. The today-only case keeps the range-based text
        // color.
        if (highlightToday) {
            if (day.equals(today) && day.equals(selectedDate)) {
                holder.dayText.setBackgroundResource(R.drawable.today_selected_background);
                holder.dayText.setTextColor(Color.WHITE);
            } else if (day.equals(selectedDate)) {
                holder.dayText.setBackgroundResource(R.drawable.selected_background);
                holder.dayText.setTextColor(Color.WHITE);
            } else if (day.equals(today)) {
                holder.dayText.setBackgroundResource(R.drawable.today_background);
            }
        } else {
            if (day.equals(selectedDate)) {
                holder.dayText.setBackgroundResource(R.drawable.selected_background);
                holder.dayText.setTextColor(Color.WHITE);
            }
        }

        if (hasEvent(day)) {
            holder.eventDot.setVisibility(View.VISIBLE);
        } else {
            holder.eventDot.setVisibility(View.INVISIBLE);
        }
        // inRange is captured when the cell is bound, so clicks follow a later range change only
        // after the cell is bound again.
        holder.itemView.setOnClickListener((view) -> onDayClicked(inRange, day, view));
    }

    private void onDayClicked(boolean inRange, Calendar day, View view) {
        if (inRange && listener != null) {
            listener.onDayClick(day);
        }
    }

    /**
     * Both bounds are inclusive. With min on the 5th and max on the 10th at midnight, the 10th
     * passes through equals, while the 11th fails both before and equals.
     */
    private boolean isInRange(Calendar date) {
        if (date == null) return false;

        if (minDate != null && maxDate != null) {
            return (date.after(minDate) || date.equals(minDate)) && (date.before(maxDate) || date.equals(maxDate));
        } else if (minDate != null) {
            return date.after(minDate) || date.equals(minDate);
        } else if (maxDate != null) {
            return date.before(maxDate) || date.equals(maxDate);
        } else {
            return true;
        }
    }

    /**
     * Linear scan with Calendar.equals, so an event matches only a day with an identical instant
     * and identical settings.
     */
    private boolean hasEvent(Calendar date) {
        for (Calendar event : events) {
            if (date.equals(event)) {
                return true;
            }
        }
        return false;
    }
}
