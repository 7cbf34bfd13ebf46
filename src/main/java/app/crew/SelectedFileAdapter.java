/*
 * Shows a RecyclerView list of pairs, using each pair's first value as the row title and its
 * second value as a file path. The path decides the title color and whether the remove icon is
 * dimmed. Both depend on the selected and existing path lists. When a listener is set, clicks on
 * the title and the icon pass the bound row position to it; otherwise no click handlers are
 * attached. setItems, setExistingPaths and setSelectedPaths only store their lists, so the caller
 * must notify the adapter afterwards, while setSentPaths also redraws every row.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import common.ItemPair;

public class SelectedFileAdapter extends BaseRecyclerAdapter
{
    /**
     * Rows in display order; the bound position indexes straight into this list.
     */
    private List<ItemPair> items = new ArrayList<>();
    private Context context;
    private SelectedFileListener listener;
    /**
     * Paths that keep the accent title color even when they are not selected; never null, because
     * setExistingPaths swaps null for an empty list.
     */
    private List<String> existingPaths = new ArrayList<>();
    /**
     * May be null; null or empty gives every title the accent color and leaves every icon fully
     * opaque.
     */
    private List<String> selectedPaths;

    public SelectedFileAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }


    /**
     * Position must be inside items, since it is passed to List.get without a bounds check.
     */
    public void bindItem(@NonNull SelectedFileHolder holder, int position)
    {
        ItemPair item = items.get(position);
        holder.bind(item, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder creates only SelectedFileHolder instances.
        bindItem(((SelectedFileHolder) holder), position);
    }

    @NonNull
    @Override
    public SelectedFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
        return new SelectedFileHolder(view);
    }

    public void setItems(List<ItemPair> items)
    {
        // A null list becomes an empty one, so bindItem and getItemCount work on an empty adapter.
        if (items == null)
        {
            items = new ArrayList<>();
        }
        this.items = items;
    }

    public void setListener(SelectedFileListener listener)
    {
        this.listener = listener;
    }

    public void setExistingPaths(List<String> existingPaths)
    {
        if (existingPaths == null)
        {
            existingPaths = new ArrayList<>();
        }
        this.existingPaths = existingPaths;
    }

    public void setSelectedPaths(List<String> selectedPaths)
    {
        // Stored as given, null included, and no redraw is triggered here.
        this.selectedPaths = selectedPaths;
    }

    /** The photos already sent are shown as such; the rows are drawn again. */
    public void setSentPaths(List<String> sentPaths)
    {
        setSelectedPaths(sentPaths);
        notifyDataSetChanged();
    }

    class SelectedFileHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final ImageView image;

        public SelectedFileHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            image = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        void bind(ItemPair item, int position)
        {
            // A null pair or an empty title leaves the row's views as they were last bound.
            if (item == null || item.first.isEmpty())
            {
                return;
            }

            title.setText(item.first);

            int color = resolveTitleColor(item.second);
            title.setTextColor(color);
            image.setImageDrawable(BitmapUtils.getTintedSelectorDrawable(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));

            if (listener != null)
            {
                // The position captured here is the one reported, so it stays valid only until the
                // list is rebound.
                title.setOnClickListener(v -> onRemoveClicked(position, v));

                // Already selected entries are dimmed and cannot be removed
                boolean isContains = isSelected(item.second);
                image.setAlpha(isContains ? 0.25f : 1.0f);
                image.setOnClickListener(v -> onPhotoClicked(isContains, position, v));
            }
        }

        private int resolveTitleColor(String path)
        {
            // Colors are resolved through the application instance, not the adapter's context.
            Context context = TaxophoneApplication.instance();
            boolean isColorAccent = true;

            // Example: with selectedPaths [a] and existingPaths [b], paths a and b get
            // add_photo_link_color and path c gets favorite_heart_color; with selectedPaths empty,
            // all three get add_photo_link_color.
            if (selectedPaths != null && !selectedPaths.isEmpty())
            {
                if (!selectedPaths.contains(path) && !existingPaths.contains(path))
                {
                    isColorAccent = false;
                }
            }

            return ContextCompat.getColor(context, isColorAccent ? R.color.add_photo_link_color : R.color.favorite_heart_color);
        }

        private boolean isSelected(String path)
        {
            if (selectedPaths != null && !selectedPaths.isEmpty())
            {
                return selectedPaths.contains(path);
            }
            return false;
        }

        private void onRemoveClicked(int position, View v)
        {
            listener.onRemoveRequested(position);
        }

        /**
         * contains comes from isSelected at bind time; when it is true the click is swallowed and
         * the listener never hears of it.
         */
        private void onPhotoClicked(boolean contains, int position, View v) {
            if (!contains) {
                listener.onPhotoRemoved(position);
            }
        }
    }

    /**
     * Both callbacks receive the adapter position captured when the row was bound.
     */
    public interface SelectedFileListener
    {
        void onRemoveRequested(int position);

        void onPhotoRemoved(int position);
    }
}
