/*
 * Shows road event types as icon-and-title tiles, with the title split one word per line. The type
 * whose id matches the create request held by DebugSettings is drawn at full opacity, and every
 * other type is dimmed to 30%; with no request, all are dimmed. The holder reads the adapter's
 * list directly by position, and setRoadEventTypes keeps the list by reference.
 */
package app.crew;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import java.util.List;

import adapter.BaseRecyclerAdapter;
import debug.DebugSettings;

public class RoadEventTypeAdapter extends BaseRecyclerAdapter {

    /**
     * Null until setRoadEventTypes is called; until then getItemCount reports 0.
     */
    private List roadEventTypes;

    public class RoadEventTypeHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView iconView;
        private TextView titleView;

        public RoadEventTypeHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);

            iconView = itemView.findViewById(R.id.event_icon);
            titleView = itemView.findViewById(R.id.event_title);
        }

        // Puts each word of the name on its own line
        private String formatName(String name) {

            if (!TextUtils.isEmpty(name)) {

                // Splitting on a single whitespace character turns "Road works ahead" into three
                // lines. A double space yields an empty string and so a blank line: "A  B" gives
                // "A", "" and "B".
                String[] strings = name.split("\\s");

                name = TextUtils.join("\n", strings);
            }

            // Null or empty names come back unchanged.
            return name;
        }

        void bind(int position) {
            if (position >= 0 && position < roadEventTypes.size()) {

                // The create request is read on every bind, so a change to it shows only once the
                // row is rebound.
                RoadEventCreateRequest createRequest = DebugSettings.getInstance().getCreateRequest();
                RoadEventType item = (RoadEventType) roadEventTypes.get(position);

                if (item != null) {

                    iconView.setImageResource(item.getIconResource());
                    titleView.setText(formatName(item.getName()));
                    setupItemView(rootView, position);

                    // Alpha is set in both branches, so a reused holder never keeps the previous
                    // row's opacity.
                    if (createRequest != null && createRequest.getTypeId() == item.getId()) {

                        iconView.setAlpha(1);
                        titleView.setAlpha(1);

                    } else {

                        iconView.setAlpha(0.3f);
                        titleView.setAlpha(0.3f);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        if (roadEventTypes != null) {
            return roadEventTypes.size();
        } else {
            return 0;
        }
    }

    public void bindItem(@NonNull RoadEventTypeHolder holder, int position) {

        holder.bind(position);
    }

    @NonNull
    @Override
    public RoadEventTypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_road_events_types, parent, false);
        return new RoadEventTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindItem((RoadEventTypeHolder) holder, position);
    }

    public void setRoadEventTypes(List roadEventTypes) {
        this.roadEventTypes = roadEventTypes;
    }
}
