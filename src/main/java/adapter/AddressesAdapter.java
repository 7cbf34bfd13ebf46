/*
 * Binds a list of DisplayingAddress values to Android's two-line list item, one row per address,
 * and reports a tapped row's position through BaseRecyclerAdapter's click listener. setItems swaps
 * the list without notifying, so a notify call has to follow it before the change shows.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.favorite.model.DisplayingAddress;

/** Suggested addresses under the address input: title and subtitle; a tap reports the position. */
public class AddressesAdapter extends BaseRecyclerAdapter<AddressesAdapter.AddressHolder> {

    private List<DisplayingAddress> items = new ArrayList<>();

    public void setItems(List<DisplayingAddress> items) {
        // A null list becomes an empty one, so getItemCount and binding never meet null.
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<DisplayingAddress> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public AddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        return new AddressHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddressHolder holder, int position) {
        DisplayingAddress address = items.get(position);
        // A favourite shows its own name over its address.
        boolean named = address != null && address.isFavorite();
        // A null entry clears both lines of the reused row rather than leaving the previous
        // address visible.
        holder.titleView.setText(address == null ? null : named ? address.getName() : address.getTitle());
        holder.subtitleView.setText(address == null ? null : named ? address.getTitle() : address.getSubtitle());
        // Each bind replaces the row's click listener, so the position reported is the one from
        // the latest bind.
        setupItemView(holder.itemView, position);
    }

    static class AddressHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView subtitleView;

        AddressHolder(View view) {
            super(view);
            titleView = view.findViewById(android.R.id.text1);
            subtitleView = view.findViewById(android.R.id.text2);
        }
    }
}
