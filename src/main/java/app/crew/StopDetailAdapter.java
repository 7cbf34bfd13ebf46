/*
 * Shows a stop's schedule as rows of an underlined day label and a time text. StopTimeViewModel
 * holds one row: ofWeekday turns numbers 1 to 7 into localized day names through the application
 * context, and ofCustom takes a free-form label. setStopTimes supplies the list, and each bind
 * copies the entry's day and time into the row.
 */
package app.crew;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.List;
import java.util.Objects;

import adapter.BaseRecyclerAdapter;

public class StopDetailAdapter extends BaseRecyclerAdapter
{
    /**
     * Null until setStopTimes is called; getItemCount() then reports zero rows.
     */
    private List<StopTimeViewModel> stopTimes = null;

    public static class StopTimeViewModel
    {

        /**
         * The only field equals() looks at, and it compares it ignoring case.
         */
        private final String day;
        private       String time;
        private final int    dayNumber;

        private StopTimeViewModel(String day,
                                  String time,
                                  int dayNumber)
        {
            // Both texts are trimmed of surrounding whitespace here, and null stays null;
            // setTime() stores its value without trimming.
            this.day = day != null ? day.trim() : null;
            this.time = time != null ? time.trim() : null;
            this.dayNumber = dayNumber;
        }

        /**
         * Example: 3 gives the Wednesday string, while 0, 8 or any other number outside 1–7 gives
         * null instead of a model, so callers must handle null.
         */
        public static StopTimeViewModel ofWeekday(int dayNumber,
                                                  String time)
        {
            Context      context = TaxophoneApplication.getApplication();
            final String day;

            switch (dayNumber) {
                case 1: {
                    day = context.getString(R.string.stop_detail_monday);
                    break;
                }
                case 2: {
                    day = context.getString(R.string.stop_detail_tuesday);
                    break;
                }
                case 3: {
                    day = context.getString(R.string.stop_detail_wednesday);
                    break;
                }
                case 4: {
                    day = context.getString(R.string.stop_detail_thursday);
                    break;
                }
                case 5: {
                    day = context.getString(R.string.stop_detail_friday);
                    break;
                }
                case 6: {
                    day = context.getString(R.string.stop_detail_saturday);
                    break;
                }
                case 7: {
                    day = context.getString(R.string.stop_detail_sunday);
                    break;
                }
                default:
                    day = null;
            }

            if (day == null) {
                return null;
            }
            else {
                return new StopTimeViewModel(day, time, dayNumber);
            }
        }

        public static StopTimeViewModel ofCustom(String day,
                                                 String time)
        {
            // Custom entries all get day number 8, one past the weekday range.
            return new StopTimeViewModel(day, time, 8);
        }

        public String getDay()
        {
            return day;
        }

        public int getDayNumber()
        {
            return dayNumber;
        }

        public String getTime()
        {
            return time;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StopTimeViewModel that = (StopTimeViewModel) o;
            // Two entries for the same day with different times are equal, so list lookups such as
            // contains or indexOf match by day alone.
            return day.equalsIgnoreCase(that.day);
        }

        public void setTime(String time)
        {
            this.time = time;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(getDay());
        }

        @Override
        public String toString()
        {
            return "StopTimeViwModel{" +
                   "day='" + day + '\'' +
                   ", time='" + time + '\'' +
                   '}';
        }
    }

    @Override
    public int getItemCount()
    {
        return stopTimes != null ? stopTimes.size() : 0;
    }

    public void bindStopTime(StopDetailHolder holder,
                             int pos)
    {
        // With no list set nothing is bound, and the holder keeps its current texts.
        if (stopTimes != null) {
            StopTimeViewModel stopTime = stopTimes.get(pos);
            holder.bind(stopTime);
        }
    }

    @NonNull
    @Override
    public StopDetailHolder onCreateViewHolder(ViewGroup parent,
                                              int pos)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View           view     = inflater.inflate(R.layout.list_item_stop_detail, parent, false);
        return new StopDetailHolder(view);
    }

    public void setStopTimes(List<StopTimeViewModel> stopTimes)
    {
        // Only stores the list; the caller has to notify the adapter.
        this.stopTimes = stopTimes;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position)
    {
        bindStopTime((StopDetailHolder) holder, position);
    }

    static class StopDetailHolder extends RecyclerView.ViewHolder
    {
        private final TextView titleView;
        private final TextView contentView;


        public StopDetailHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.stop_detail_title);
            // The underline is added once, when the holder is created, so the title keeps it for
            // the holder's whole lifetime.
            titleView.setPaintFlags(titleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            contentView = itemView.findViewById(R.id.stop_detail_content);
        }

        void bind(StopTimeViewModel stopTime)
        {
            // A null entry leaves the row showing whatever texts it had before.
            if (stopTime != null) {
                titleView.setText(stopTime.getDay());
                contentView.setText(stopTime.getTime());
            }
        }
    }
}
