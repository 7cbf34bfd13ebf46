/*
 * Shows transport items in a RecyclerView, each row with a crew type name, an image loaded through
 * Glide, an availability status, a start/finish time text and a remove button. Binding reads
 * shared state at bind time: the transport bundle and selected work type from JaldaToOrderManager,
 * and the uncreated order from OrderFacade. The bundle's manual-select mode decides whether the
 * remove button and time text are shown and whether clicks reach the listener. Times are shifted
 * to the uncreated order's departure timezone before being formatted into a two-line string.
 * setItems copies the given list and redraws all rows.
 */
package app.crew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.GlideException;

import adapter.BaseRecyclerAdapter;
import app.order.OrderFacade;
import app.melmeza.JaldaToOrderManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.DateUtils;

import logging.ErrorLogger;

import time.TimeProvider;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class TransportAdapter extends BaseRecyclerAdapter {
    /**
     * Owned list: setItems clears it and copies the caller's elements in, so later changes to the
     * caller's list are not seen.
     */
    private final List<TransportItem> items = new ArrayList<>();

    private final Context context;

    private TransportListener listener;

    /**
     * Built once, when the class is loaded, from two string resources; %1$s takes the start time
     * and %2$s the finish time, on separate lines.
     */
    private static final String timeRangeFormat;

    static {
        // The application instance must already exist when the class is first loaded, or this
        // initializer fails.
        Context c = TaxophoneApplication.instance();

        timeRangeFormat = c.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n" +
                c.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    public TransportAdapter(Context context) {
        this.context = context;
    }

    /**
     * Hides the row's progress bar when Glide finishes, on failure or success. Returning false in
     * both cases lets Glide go on to put the error drawable or the bitmap into the target.
     */
    private RequestListener createLoadListener(ProgressBar loadWaitProgressBar) {
        return new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                loadWaitProgressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // A failure while hiding the bar is logged rather than thrown back into Glide's
                // callback.
                try {
                    loadWaitProgressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }

                return false;
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem(((TransportHolder) holder), position);
    }

    public void bindItem(@NonNull TransportHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public TransportHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);
        return new TransportHolder(view);
    }

    /**
     * Null and empty input both leave the list empty, and every call redraws all rows.
     */
    public void setItems(List<TransportItem> items) {
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items.clear();
        }
        notifyDataSetChanged();
    }

    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    // Image signature built from the crew type image path; random when there is no path
    static class CrewImageKey implements Key {
        /**
         * equals and hashCode compare only this int, so two crew types with the same image path
         * give equal signatures.
         */
        private final int hash;

        CrewImageKey(CrewType model) {
            if (model == null) {
                hash = UUID.randomUUID().toString().hashCode();
            } else {
                if (!TextUtils.isEmpty(model.getImgPath())) {
                    hash = model.getImgPath().hashCode();
                } else {
                    hash = UUID.randomUUID().toString().hashCode();
                }
            }
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Only the first four of the 32 bytes are written, holding the hash in big-endian
            // order.
            byte[] dataForDigest = ByteBuffer.allocate(32).putInt(hash).array();
            messageDigest.update(dataForDigest);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof CrewImageKey) {
                CrewImageKey other = (CrewImageKey) o;
                return this.hash == other.hash;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    public class TransportHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progress;
        private final ImageView techIcon;
        private final TextView techName;
        private final ImageView statusIcon;
        private final TextView statusText;
        private final ImageButton removeButton;
        private final View divider;
        private final TextView timeStatus;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        TransportHolder(View itemView) {
            super(itemView);

            progress = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            statusIcon = itemView.findViewById(R.id.tech_status_icon);
            statusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatus = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * A null item or a null crew type skips all binding. showSetTimeIcon runs after
         * bindTimeStatus, so the options icon replaces the arrow drawable that bindTimeStatus set.
         */
        void bind(int position) {
            final TransportItem data = items.get(position);

            if (data == null) return;

            Context context = TaxophoneApplication.instance();

            CrewType type = data.crewType;

            if (type == null) return;

            bindName(type);
            bindImage(context, type);
            bindStatus(data);
            bindTimeStatus(data);
            bindRemoveButton(position);
            bindDivider(position);
            showSetTimeIcon();
            bindTimeClick(data, context);
        }

        private Date adjustToTimezone(Date date) {
            // Without an uncreated order the date is returned unchanged; otherwise TimeProvider
            // converts it to the order's departure timezone.
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

            if (uncreatedOrder != null)
                return TimeProvider.getInstance().toTimezone(date, uncreatedOrder.getDepartureTimezone()).getTime();
            else
                return date;
        }

        private void bindTimeClick(TransportItem transportItem, Context context) {
            // The bundle is read once per bind and captured by the click handler, so a newer
            // bundle takes effect only after the row is rebound.
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();

            timeStatusClickable.setOnClickListener(v -> onTimeClicked(bundle, context, transportItem, v));
        }

        private void showSetTimeIcon() {
            setTimeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_options_more, R.color.accent));
        }

        private void bindDivider(int position) {
            // The last row uses INVISIBLE rather than GONE, so the divider still takes up its
            // layout space.
            if (items != null && items.size() > 0) {
                if (position != items.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void bindName(CrewType type) {
            // A null or empty name leaves the title text as it was.
            if (!TextUtils.isEmpty(type.getName())) {
                String nameText = type.getName();
                techName.setText(nameText);
            }
        }

        private void bindImage(Context context, CrewType type) {
            // Clears the previous image first, so a recycled row does not show another crew's icon
            // while the new one loads.
            techIcon.setImageDrawable(null);

            if (!TextUtils.isEmpty(type.getImgPath())) {
                progress.setVisibility(View.VISIBLE);
                // With disk caching off, each bind loads the path again. The signature keyed on
                // the path separates images, the placeholder comes from CrewInfo on error, and the
                // listener hides the progress bar.
                Glide.with(context)
                        .asBitmap()
                        .signature(new CrewImageKey(type))
                        .load(type.getImgPath())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(CrewInfo.getImagePlaceholder(type))
                        .listener(createLoadListener(progress))
                        .into(techIcon);
            } else {
                progress.setVisibility(View.GONE);
                techIcon.setImageDrawable(CrewInfo.getImagePlaceholder(type));
            }
        }

        private void bindStatus(TransportItem transportItem) {
            // A true status means the vehicle is available; each branch sets both the tinted icon
            // and the matching text.
            if (transportItem.status) {
                statusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_available, R.color.spec_tech_btn_default));
                statusText.setText(R.string.special_transport_create_order_tech_available);
            } else {
                statusIcon.setImageDrawable(BitmapUtils.getTintedDrawable(context, R.drawable.ic_tech_unavailable, R.color.enabled_heart_color));
                statusText.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void onRemoveClicked(CarsForOrderBundle bundle, int position, View v) {
            // Nothing happens without a listener or bundle, or when manual-select mode is off;
            // otherwise the item at the captured position goes to onItemSelected.
            if (listener == null || bundle == null) return;

            if (bundle.isCanUseManualSelectMode()) {
                TransportItem data = items.get(position);
                listener.onItemSelected(data);
            }
        }

        private void onTimeClicked(CarsForOrderBundle bundle, Context context, TransportItem transportItem, View v) {
            if (bundle == null) return;

            // The flash and the onItemDeselected callback happen only in manual-select mode; the
            // flash still runs when no listener is set.
            if (bundle.isCanUseManualSelectMode()) {
                highlightTimeStatus(context);

                if (listener != null) {
                    listener.onItemDeselected(transportItem);
                }
            }
        }

        private void restoreTimeColor(int timeStatusColor) {
            timeStatus.setTextColor(timeStatusColor);
        }

        /**
         * Shows the primary text color, then posts a restore to the secondary color 100 ms later
         * on the same view.
         */
        private void highlightTimeStatus(Context context) {
            int highlightColor = ContextCompat.getColor(context, R.color.primary_text_color);
            int timeStatusColor = ContextCompat.getColor(context, R.color.secondary_text_color);

            timeStatus.setTextColor(highlightColor);
            timeStatus.postDelayed(() -> restoreTimeColor(timeStatusColor), 100);
        }

        private void bindRemoveButton(int position) {
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();

            // Visible only when a bundle exists and manual-select mode is on; the click handler is
            // attached either way.
            removeButton.setVisibility(bundle != null && bundle.isCanUseManualSelectMode() ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(v -> onRemoveClicked(bundle, position, v));
        }

        private void bindTimeStatus(TransportItem data) {
            CarsForOrderBundle bundle = JaldaToOrderManager.getInstance().getTransportBundle();

            // A null bundle falls through to the else branch, so the time text is shown even
            // though the remove button is hidden.
            if (bundle != null && !bundle.isCanUseManualSelectMode()) {
                timeStatus.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setText(null);
            } else {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatus.setVisibility(View.VISIBLE);

                setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_arrow_default_v));

                // Three cases: both times known gives the full range, neither gives a hint, and
                // only one is derived using the departure time.
                if (data.startTime != null && data.finishTime != null) {
                    String startTimeFormatText = DateUtils.formatTime(adjustToTimezone(data.startTime));
                    String finishTimeFormatText = DateUtils.formatTime(adjustToTimezone(data.finishTime));

                    String timeResourceString = String.format(timeRangeFormat, startTimeFormatText, finishTimeFormatText);

                    timeStatus.setText(timeResourceString);
                } else if (data.startTime == null && data.finishTime == null) {
                    timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
                    WorkType workType = JaldaToOrderManager.getInstance().getSelectedWorkType();

                    // Without an uncreated order, a selected work type or a departure time, the
                    // text keeps whatever it showed before.
                    if (uncreatedOrder != null && workType != null) {
                        Date departureTime = uncreatedOrder.getDepartureTimeInDateFormat();
                        if (departureTime != null) {
                            // Example: departure 10:00 and a 3-hour work duration give a finish of
                            // 13:00, while the start shown is data.startTime and not the
                            // departure.
                            if (data.startTime != null) {
                                // Finish time is the departure time plus the work duration in hours
                                final Calendar c = Calendar.getInstance();
                                c.setTime(departureTime);
                                c.add(Calendar.HOUR, workType.getDuration());
                                Date finishDate = c.getTime();

                                String startTimeFormatText = DateUtils.formatTime(adjustToTimezone(data.startTime));
                                String finishTimeFormatText = DateUtils.formatTime(adjustToTimezone(finishDate));

                                String timeResourceString = String.format(timeRangeFormat, startTimeFormatText, finishTimeFormatText);

                                timeStatus.setText(timeResourceString);
                            } else if (data.finishTime != null) {
                                String startTimeFormatText = DateUtils.formatTime(adjustToTimezone(departureTime));
                                String finishTimeFormatText = DateUtils.formatTime(adjustToTimezone(data.finishTime));

                                String timeResourceString = String.format(timeRangeFormat, startTimeFormatText, finishTimeFormatText);

                                timeStatus.setText(timeResourceString);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove clicks call onItemSelected and time clicks call onItemDeselected, and only in
     * manual-select mode.
     */
    public interface TransportListener {
        void onItemSelected(TransportItem data);

        void onItemDeselected(TransportItem data);
    }
}
