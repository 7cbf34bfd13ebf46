package photos;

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
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import common.ItemPair;

/**
 * Adapter of the photos picked for an order's feedback. Each item pairs the shown name (first)
 * with the file path (second). Files already sent are dimmed and cannot be removed; tapping a
 * name asks to show that photo.
 */
public class SelectedPhotosAdapter extends BaseRecyclerAdapter<SelectedPhotosAdapter.PhotoHolder> {

    /** Told when a photo's remove icon or its name is tapped. */
    public interface PhotoSelectionListener {
        void onPhotoRemoved(int index);

        void onPhotoClicked(int position);
    }

    private final Context context;
    private List<? extends ItemPair> items = new ArrayList<>();
    private List<String> sentFiles = new ArrayList<>();
    private List<String> newImages = new ArrayList<>();
    private PhotoSelectionListener listener;

    public SelectedPhotosAdapter(Context context) {
        this.context = context;
    }

    /** A null list empties the adapter; callers notify the change themselves. */
    public void setItems(List<? extends ItemPair> items) {
        this.items = items != null ? items : new ArrayList<ItemPair>();
    }

    public void setSentFiles(List<String> sentFiles) {
        this.sentFiles = sentFiles != null ? sentFiles : new ArrayList<String>();
    }

    public void setNewImages(List<String> newImages) {
        this.newImages = newImages != null ? newImages : new ArrayList<String>();
    }

    public void setListener(PhotoSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    class PhotoHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView image;

        PhotoHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.order_statistics_remove_photo_title);
            image = itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        void bind(ItemPair item, int position) {
            if (item == null || item.first == null) {
                return;
            }
            String path = item.second != null ? String.valueOf(item.second) : "";
            // The photo's name: its address after the last '/', as the photo viewer titles it.
            String name = String.valueOf(item.first);
            title.setText(name.substring(name.lastIndexOf('/') + 1));

            // Photos not sent yet keep the accent colour; sent ones are dimmed and stay.
            boolean sent = sentFiles.contains(path) && !newImages.contains(path);
            title.setTextColor(ContextCompat.getColor(context, sent ? R.color.favorite_heart_color : R.color.add_photo_link_color));
            image.setImageDrawable(BitmapUtils.getTintedSelectorDrawable(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));
            image.setAlpha(sent ? 0.25f : 1.0f);

            title.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPhotoClicked(position);
                }
            });
            image.setOnClickListener(v -> {
                if (listener != null && !sent) {
                    listener.onPhotoRemoved(position);
                }
            });
        }
    }
}
