/*
 * Lists requirements as radio-style rows and draws only those whose value is boolean. A true value
 * gets the active icon and the regular font, and a false value gets the inactive icon and the
 * light font. Rows with any other value type stay as the holder last showed them and get no
 * setupItemView call. The list passed to setRequirements is used directly, not copied.
 */
package app.crew;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;

public class RequirementAdapter extends BaseRecyclerAdapter {

    protected Context context;

    public RequirementAdapter(Context context) {
        this.context = context;
    }

    /**
     * The field initializer runs before the constructor body even though it is declared after the
     * constructor. setRequirements can later set the list to null, which getItemCount reports as
     * 0.
     */
    private List requirements = new ArrayList();

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return requirements.size();
        } else {
            return 0;
        }
    }


    class RequirementHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        private Typeface typefaceFor(boolean selected) {
            if (selected) {
                // Both faces use the NORMAL style; only the family differs between the regular and
                // light looks.
                return Typeface.create("sans-serif", Typeface.NORMAL);
            } else {
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            }

        }

        void bind(Requirement item, int position) {

            if (item != null) {

                Requirement.Value value = item.getValue();

                // Only BOOL values are drawn; a null value or any other type leaves the title,
                // icon and font unchanged.
                if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                    titleView.setText(item.getName());

                    if (value.getBooleanValue()) {
                        // The active icon comes from BitmapUtils.getSelectedDrawable with the
                        // adapter's context, while the inactive icon is a plain resource.
                        iconView.setImageDrawable(BitmapUtils.getSelectedDrawable(context, R.drawable.icon_radio_button_active));
                        titleView.setTypeface(typefaceFor(true));
                    } else {
                        iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                        titleView.setTypeface(typefaceFor(false));
                    }
                    setupItemView(rootView, position);
                }
            }
        }
    }

    public void bindItem(@NonNull RequirementHolder holder, int position) {

        // Items are looked up only for positions below getItemCount, so a null list never reaches
        // here.
        Requirement item = (Requirement) requirements.get(position);

        holder.bind(item, position);
    }

    @NonNull
    @Override
    public RequirementHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((RequirementHolder) holder, position);

    }


    public void setRequirements(List items) {
        this.requirements = items;
    }
}
