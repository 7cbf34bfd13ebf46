/*
 * Shows saved and recent addresses as rows, plus one trailing row for adding a new favorite. Each
 * row is backed by an immutable AddressItem built from a HistoryAddress. toAddressItems builds
 * that list, and setItems stores it without notifying the adapter. AddressDiffCallback compares
 * two such lists, first by id and then by the displayed fields and coordinates. Each holder picks
 * one of three looks: named favorite, add row, or plain history entry. The add and history icon
 * drawables are loaded once per holder and then reused.
 */
package app.crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import app.recycler.DiffCallback;

/**
 * Adapter for the address rows built by toAddressItems. Each row passes its item id to
 * setupItemView, so the add-favorite row reports ITEM_ID_NEW_CUSTOM_ADDRESS (-1).
 */
public class PreScreenAddressAdapter extends BaseRecyclerAdapter<PreScreenAddressAdapter.AddressViewHolder> {

    private final Context context;
    /**
     * Null until setItems is called; until then getItemCount reports zero.
     */
    @Nullable private List<AddressItem> items;

    public PreScreenAddressAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_pre_screen_address, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * Null or empty input gives an empty list with no add row. Otherwise null entries are dropped
     * and the add row is appended last. For example, three addresses with one null give two
     * address items plus the add row, three in total. A list holding only nulls still gives the
     * single add row.
     */
    @NonNull
    public List<AddressItem> toAddressItems(@Nullable List<HistoryAddress> historyAddressList) {
        if(historyAddressList == null || historyAddressList.isEmpty()) {
            return new ArrayList<>();
        }
        List<AddressItem> addressItems = new ArrayList<>();
        for(HistoryAddress address : historyAddressList) {
            if(address != null) {
                addressItems.add(new AddressItem(address));
            }
        }
        // Trailing item that offers adding a new favorite address
        addressItems.add(new AddressItem());
        return addressItems;
    }

    @Nullable
    public List<AddressItem> getItems() {
        return items;
    }

    /**
     * Stores the list as given. The caller must notify the adapter or dispatch a diff.
     */
    public void setItems(List<AddressItem> items) {
        this.items = items;
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        /**
         * Created on first use by the getters below and cached for the life of this holder.
         */
        private Drawable plusDrawable;
        private Drawable historyDrawable;

        private final View root;
        private final TextView titleView;
        private final TextView messageView;
        private final ImageView iconView;
        private final View clickableView;
        private final ImageView addIconView;

        private AddressViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.pre_screen_item_root);
            titleView = itemView.findViewById(R.id.pre_screen_address_item_title);
            messageView = itemView.findViewById(R.id.pre_screen_address_item_msg);
            iconView = itemView.findViewById(R.id.pre_screen_address_item_icon);
            clickableView = itemView.findViewById(R.id.pre_screen_address_clickable);
            addIconView = itemView.findViewById(R.id.pre_screen_address_add_item_icon);
        }

        private void bind(AddressItem item) {
            // Checked first. The add row has a name but hasName is false, so it falls through to
            // the id check instead of taking the favorite branch.
            if(AddressItem.isNamed(item)) {
                root.setBackgroundResource(R.drawable.pre_screen_address_root_back);

                titleView.setText(AddressItem.getName(item));
                // Joins title and subtitle with a comma: title A and subtitle B render as "A, B".
                messageView.setText(String.format("%1$s, %2$s", AddressItem.getTitle(item), AddressItem.getSubtitle(item)));

                iconView.setBackgroundResource(R.drawable.pre_screen_address_item_icon_accent);
                iconView.setImageResource(R.drawable.ic_favorite_white);
                int padding = ScreenUtils.dpToPx(7);
                iconView.setPadding(padding, padding, padding, padding);
                // Every branch sets the visibility of both icon views and their padding, because a
                // recycled holder may still carry the state of another branch.
                iconView.setVisibility(View.VISIBLE);

                addIconView.setVisibility(View.GONE);
            } else if(AddressItem.getId(item) == PreScreenAddressAdapter.AddressItem.ITEM_ID_NEW_CUSTOM_ADDRESS){

                root.setBackgroundResource(R.drawable.pre_screen_add_item_root_back);

                titleView.setText(AddressItem.getName(item));
                // INVISIBLE keeps the icon's layout space, unlike the GONE used for addIconView in
                // the other branches.
                iconView.setVisibility(View.INVISIBLE);

                addIconView.setVisibility(View.VISIBLE);
                addIconView.setBackgroundResource(R.drawable.pre_screen_address_item_icon_accent);
                addIconView.setImageDrawable(getPlusDrawable());
                int padding = ScreenUtils.dpToPx(4);
                addIconView.setPadding(padding, padding, padding, padding);
                // Clears message text left over from a recycled address row.
                messageView.setText(null);
            } else {
                root.setBackgroundResource(R.drawable.pre_screen_address_root_back);

                titleView.setText(AddressItem.getTitle(item));
                messageView.setText(AddressItem.getSubtitle(item));
                // Clears the accent background a favorite row may have left on this recycled view.
                iconView.setBackgroundResource(0);
                iconView.setImageDrawable(getHistoryDrawable());
                int padding = ScreenUtils.dpToPx(1);
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.GONE);
            }
            setupItemView(clickableView, AddressItem.getId(item));
        }

        /**
         * Tinted white on the first call. Later add-row binds of this holder reuse the same
         * Drawable instance.
         */
        private Drawable getPlusDrawable() {
            if (plusDrawable == null) {
                plusDrawable = BitmapUtils.getTintedDrawable(context, R.drawable.ic_plus_favorite, R.color.white);
            }
            return plusDrawable;
        }

        private Drawable getHistoryDrawable() {
            if(historyDrawable == null) {
                historyDrawable = BitmapUtils.getDrawable(context, R.drawable.ic_history);
            }
            return historyDrawable;
        }
    }

    /**
     * Row identity is the AddressItem id. Content equality covers every displayed field plus the
     * coordinates.
     */
    public static class AddressDiffCallback extends DiffCallback {

        private final List<AddressItem> oldItems, newItems;

        public AddressDiffCallback(List<AddressItem> oldItems, List<AddressItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // A null list or a null entry makes the pair count as different items.
            AddressItem oldItem = oldItems != null ? oldItems.get(oldItemPosition) : null;
            AddressItem newItem = newItems != null ? newItems.get(newItemPosition) : null;

            // Two addresses with the same id count as the same item. The add row always has id -1.
            return oldItem != null && newItem != null && AddressItem.getId(oldItem) == AddressItem.getId(newItem);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Reads both lists without null checks, so it relies on being called only for pairs
            // that areItemsTheSame already matched.
            AddressItem oldItem = oldItems.get(oldItemPosition);
            AddressItem newItem = newItems.get(newItemPosition);

            return isSameString(AddressItem.getName(oldItem), AddressItem.getName(newItem))
                    && isSameString(AddressItem.getTitle(oldItem), AddressItem.getTitle(newItem))
                    && isSameString(AddressItem.getSubtitle(oldItem), AddressItem.getSubtitle(newItem))
                    && AddressItem.isNamed(oldItem) == AddressItem.isNamed(newItem)
                    && isSameDouble(AddressItem.getLat(oldItem), AddressItem.getLat(newItem))
                    && isSameDouble(AddressItem.getLon(oldItem), AddressItem.getLon(newItem));
        }

        @Override
        public int getOldListSize() {
            return oldItems != null ? oldItems.size() : 0;
        }

        @Override
        public int getNewListSize() {
            return newItems != null ? newItems.size() : 0;
        }
    }

    /**
     * Snapshot of one row's data, taken once from a HistoryAddress, so both binding and diffing
     * see fixed values.
     */
    private static class AddressItem {

        private static final int ITEM_ID_NEW_CUSTOM_ADDRESS = -1;

        private final int id;
        @Nullable
        private final String name;
        @Nullable
        private final String title;
        @Nullable private final String subtitle;
        private final boolean hasName;

        private final double lat;
        private final double lon;

        private AddressItem(HistoryAddress historyAddress) {
            this.id = historyAddress.getId();
            this.name = historyAddress.getName();
            this.title = historyAddress.getTitle();
            this.subtitle = historyAddress.getSubtitle();
            // Whether an item is named is fixed at construction from a non-null name, so an empty
            // name still counts as named.
            this.hasName = historyAddress.getName() != null;

            this.lat = historyAddress.getLat();
            this.lon = historyAddress.getLon();
        }

        /**
         * Builds the add row: fixed id -1, a label from the application's string resources, no
         * title or subtitle, and -1 coordinates so the diff has values to compare.
         */
        private AddressItem() {
            this.id = ITEM_ID_NEW_CUSTOM_ADDRESS;
            this.name = TaxophoneApplication.instance().getString(R.string.favorite_address_label);
            this.title = null;
            this.subtitle = null;
            this.hasName = false;

            this.lat = -1;
            this.lon = -1;
        }

        /**
         * The accessors are static and take the item as an argument. Each one assumes a non-null
         * item.
         */
        public static boolean isNamed(AddressItem addressItem) {
            return addressItem.hasName;
        }

        public static String getName(AddressItem addressItem) {
            return addressItem.name;
        }

        public static String getTitle(AddressItem addressItem) {
            return addressItem.title;
        }

        public static String getSubtitle(AddressItem addressItem) {
            return addressItem.subtitle;
        }

        public static int getId(AddressItem addressItem) {
            return addressItem.id;
        }

        public static double getLat(AddressItem addressItem) {
            return addressItem.lat;
        }

        public static double getLon(AddressItem addressItem) {
            return addressItem.lon;
        }
    }
}
