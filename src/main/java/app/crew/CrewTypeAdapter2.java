/*
 * Shows crew types as name chips and highlights one of them. The Context is taken from the first
 * parent passed to onCreateViewHolder and is needed for the margin and the colors. The highlighted
 * type is the one given to setSelectedType, or else the one resolveCrewTypeForOrder returns, or
 * else the first row. Each bind sets the title, then a start margin for the first row only, then
 * the selection style.
 */
package app.crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import java.util.ArrayList;
import java.util.List;

public class CrewTypeAdapter2 extends CrewTypeResolver {

    /**
     * Never null, because setCrewTypes swaps a null argument for an empty list.
     */
    private List crewTypes = new ArrayList();

    private CrewType selectedType;
    private Context context;

    @Override
    public int getItemCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        } else {
            return 0;
        }
    }

    public class CrewTypeHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final TextView nameView;

        public CrewTypeHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.super_group_root);
            nameView = itemView.findViewById(R.id.super_group_name);
        }

        // Without an explicitly selected type the one resolved for the order is highlighted
        private void applySelectionStyle(CrewType item, int position) {
            // Until onCreateViewHolder has run there is no context, so styling is skipped
            // entirely.
            if (context != null) {
                Translatable selectedType = context != null && CrewTypeAdapter2.this.selectedType != null
                        ? CrewTypeAdapter2.this.selectedType
                        : resolveCrewTypeForOrder();

                if (selectedType != null) {
                    // Types are matched by name, not by identity, so a separately loaded CrewType
                    // with the same name still counts as selected.
                    boolean isSelected = selectedType.getName().equals(item.getName());
                    if (isSelected) {
                        nameView.setBackgroundResource(R.drawable.super_group_name_back_selected);
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name_text_selected_color));
                    } else {
                        nameView.setBackgroundResource(R.drawable.super_group_name_back_unselected);
                        nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name));
                    }
                } else if (position == 0) {
                    nameView.setBackgroundResource(R.drawable.super_group_name_back_selected);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.super_group_name_text_selected_color));
                }
            }
        }

        private void bindTitle(CrewType item, int position) {
            nameView.setText(item.getName());
            setupItemView(rootView, position);
        }

        private void applyStartMargin(int position) {
            // Only the first row is pushed in by the octa_2_margin dimension; every other row is
            // set to 0.
            int startMargin = context != null && position == 0
                    ? (int) context.getResources().getDimension(R.dimen.octa_2_margin)
                    : 0;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.setMarginStart(startMargin);
                rootView.setLayoutParams(layoutParams);
            }
        }

        void bind(CrewType item, int position) {
            // A null item or an out-of-range position leaves the row unbound.
            if (item != null && position >= 0 && position < crewTypes.size()) {
                bindTitle(item, position);
                applyStartMargin(position);
                applySelectionStyle(item, position);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so edits made through it change what the adapter shows.
     */
    public List getItems() {
        return crewTypes;
    }

    public void bindItem(@NonNull CrewTypeHolder holder, int position) {
        // The holder is kept out of the recycle pool, so the styles applied to it are not carried
        // to a different row through reuse.
        holder.setIsRecyclable(false);
        CrewType type = (CrewType) crewTypes.get(position);
        holder.bind(type, position);
    }

    @NonNull
    @Override
    public CrewTypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (context == null) {
            // Only the first parent's context is kept; later parents do not replace it.
            context = parent.getContext();
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_super_type, parent, false);
        return new CrewTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((CrewTypeHolder) holder, position);
    }

    public void setCrewTypes(List items) {
        // A non-null list is kept by reference, not copied.
        this.crewTypes = items == null ? new ArrayList() : items;
    }

    public void setSelectedType(CrewType selectedType) {
        this.selectedType = selectedType;
    }
}
