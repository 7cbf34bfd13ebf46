/*
 * Shows cancellation reasons as radio rows in a RecyclerView. setItems keeps the caller's list,
 * and getItemCount reads its size, or 0 while no list is set. Each bind writes the reason's custom
 * text, picks the active or inactive radio icon from its selected flag, then hands the row root
 * and position to the base adapter's setupItemView.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;

import java.util.List;

import adapter.BaseRecyclerAdapter;

/**
 * The reasons a client can give for cancelling an order, one radio row each; the selected reason
 * is marked. A tap reports the row's position.
 */
public class ReasonsAdapter extends BaseRecyclerAdapter<ReasonsAdapter.ReasonHolder> {

    private final Context context;
    /**
     * Held as given, not copied; setItems only assigns it and does not notify the RecyclerView, so
     * the caller refreshes the list after changing it.
     */
    private List<OrderCancelReason> items;

    public ReasonsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<OrderCancelReason> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ReasonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent but attachToRoot false, so the row gets the RecyclerView's
        // layout params without being added to it here.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_choice, parent, false);
        return new ReasonHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReasonHolder holder, int position) {
        OrderCancelReason reason = items.get(position);
        if (reason == null) {
            return;
        }
        holder.textView.setText(reason.getCustomReason());
        holder.iconView.setImageResource(reason.isSelected()
                ? R.drawable.icon_radio_button_active
                : R.drawable.icon_radio_button_inactive);
        setupItemView(holder.rootView, position);
    }

    static class ReasonHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView textView;
        final ImageView iconView;

        /**
         * Looks up the row root, text and radio icon once per holder, so every bind reuses these
         * views instead of searching again.
         */
        ReasonHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.root);
            textView = view.findViewById(R.id.choice);
            iconView = view.findViewById(R.id.icon);
        }
    }
}
