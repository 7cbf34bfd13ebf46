/*
 * Lists a route's stops in a RecyclerView, using different layouts and icons for the first, middle
 * and last stop. getItemViewType turns a position into a StopType ordinal. onCreateViewHolder maps
 * that value back through StopType.of to choose a layout, and bindStop reads the holder's view
 * type to pick the icon. setStops copies the given stops into the adapter's own list.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Stop;
import com.zenrenix.taxophone.view.view.main_menu.StopDetailView;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;

public class StopAdapter extends BaseRecyclerAdapter {

    /**
     * Final list whose contents are replaced by setStops, so getItemCount never sees null.
     */
    private final List stops = new ArrayList<>();
    private final Context context;

    public int getItemCount() {
        return stops.size();
    }

    class StopViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final ImageView iconView;
        private final TextView nameView;
        private final ImageView detailView;

        public StopViewHolder(View view) {
            super(view);
            // All three stop layouts must contain these ids, since one holder class serves each of
            // them.
            this.rootView = view.findViewById(R.id.stop_root);
            this.iconView = view.findViewById(R.id.stop_icon);
            this.nameView = view.findViewById(R.id.stop_name);
            this.detailView = view.findViewById(R.id.stop_detail);
        }

        void bindStop(Stop stop) {
            if (stop != null) {
                // The holder's view type is the one it was created for, so the icon always matches
                // the inflated layout.
                int type = getItemViewType();
                if (type == StopType.START.ordinal()) {
                    iconView.setImageDrawable(StopDetailView.getStartFlagIcon(StopAdapter.this.context));
                    iconView.setBackground(null);
                } else if (type == StopType.END.ordinal()) {
                    iconView.setImageDrawable(StopDetailView.getEndFlagIcon(StopAdapter.this.context));
                    iconView.setBackground(null);
                } else {
                    iconView.setImageResource(R.drawable.stop_icon);
                    iconView.setBackgroundResource(R.drawable.auth_view_user_icon_back);
                }
                detailView.setImageDrawable(StopDetailView.getBackArrowIcon(StopAdapter.this.context));
                nameView.setText(stop.getName());
                // The stop's id, cast to int, is passed instead of the adapter position.
                setupItemView(rootView, (int) stop.getId());
            }
        }
    }

    public StopAdapter(Context context) {
        this.context = context;
    }

    public int getItemViewType(int position) {
        // Position 0 is checked first, so a single stop is START and never END; with three stops,
        // positions 0, 1 and 2 give START, MID and END.
        if (position == 0) {
            return StopType.START.ordinal();
        }
        return position == stops.size() - 1 ? StopType.END.ordinal() : StopType.MID.ordinal();
    }

    public void bindStopViewHolder(StopViewHolder holder, int position) {
        holder.bindStop((Stop) stops.get(position));
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StopType stopType = StopType.of(viewType);
        // The null start is never used, because forIndex never returns null and each constant has
        // a case.
        View view = null;
        switch (stopType) {
            case START:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_first, parent, false);
                break;
            case MID:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_mid, parent, false);
                break;
            case END:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stop_last, parent, false);
                break;
        }
        return new StopViewHolder(view);
    }

    public void setStops(List stops) {
        this.stops.clear();
        // The elements are copied, so later changes to the caller's list don't affect the adapter;
        // a null argument makes addAll throw NullPointerException.
        this.stops.addAll(stops);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStopViewHolder((StopViewHolder) holder, position);
    }

    private enum StopType {
        START,
        MID,
        END;

        static StopType of(int position) {
            return forIndex(position);
        }

        // Maps a view type back to its stop type.
        private static StopType forIndex(int position) {
            // This follows declaration order: 0 is START and 2 is END, and any other value,
            // including out-of-range ones, becomes MID.
            if (position == 0) {
                return START;
            }
            if (position == 2) {
                return END;
            }
            return MID;
        }
    }
}
