/*
 * Shows the work types given to setWorkTypes, one row each. At bind time every row is compared
 * with the work type selected in JaldaToOrderManager. The matching row gets the active radio
 * drawable, the title color and the regular typeface; the others get the inactive icon, another
 * color and the light typeface. The active drawable is loaded once and reused until
 * resetCheckedDrawable().
 */
package app.crew;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

import adapter.BaseRecyclerAdapter;
import app.melmeza.JaldaToOrderManager;

/**
 * Radio-style list of work types. The row equal to JaldaToOrderManager's selected work
 * type is shown as checked.
 */
@SuppressWarnings("unused")
public class WorkTypeAdapter extends BaseRecyclerAdapter
{
    private final Context context;
    private       List<WorkType>   workTypes;
    /**
     * Cache for the active radio drawable; null means it will be loaded on next use.
     */
    private Drawable checkedDrawable;

    /**
     * Created once when the class loads and shared by all instances.
     */
    public static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface lightTypeface   = Typeface.create("sans-serif-light", Typeface.NORMAL);

    //region Constructor
    public WorkTypeAdapter(Context context)
    {
        super();
        this.context = context;
    }
    //endregion

    //region Override
    @Override
    public int getItemCount()
    {
        return workTypes != null ? workTypes.size() : 0;
    }
    //endregion

    //region Getters / Setters
    public void resetCheckedDrawable()
    {
        // The next checked row to be bound loads the drawable again through loadCheckedDrawable().
        checkedDrawable = null;
    }
    //endregion

    //region RecyclerView / onBind...
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                 int i)
    {
        bindWorkType((WorkTypeHolder) viewHolder, i);
    }

    public void bindWorkType(@NonNull WorkTypeHolder viewHolder,
                             int i)
    {
        viewHolder.bind(i);
    }

    @NonNull
    @Override
    public WorkTypeHolder onCreateViewHolder(ViewGroup parent,
                                            int i)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_work_type,
                                     parent,
                                     false);
        return new WorkTypeHolder(view);
    }
    //endregion

    //region Other..
    public void setWorkTypes(List<WorkType> workTypes)
    {
        // Only stores the list; rows rebind when the caller notifies the adapter.
        this.workTypes = workTypes;
    }

    private Drawable loadCheckedDrawable()
    {
        // Loads through BitmapUtils only on the first call after construction or a reset; every
        // checked row then shares the same Drawable instance.
        if (checkedDrawable == null) {
            checkedDrawable = BitmapUtils.loadDrawable(context, R.drawable.icon_radio_button_active);
        }

        return checkedDrawable;
    }
    //endregion

    class WorkTypeHolder extends RecyclerView.ViewHolder
    {
        private final TextView  titleView;
        private final ImageView iconView;
        private final ViewGroup container;

        //region Constructor
        WorkTypeHolder(View itemView)
        {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            // Caps the title at four lines, so a long name cannot stretch the row without limit.
            titleView.setMaxLines(4);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }
        //endregion

        //region Public methods
        void bind(int pos)
        {
            // Binding only happens while getItemCount() is positive, which needs a non-null list;
            // the range check returns early for any position outside the list.
            if (pos < 0 || pos >= workTypes.size()) {
                return;
            }

            WorkType workType = workTypes.get(pos);
            if (workType == null) {
                return;
            }

            // Fetched on every bind, so a new selection shows once the rows are rebound.
            final WorkType selectedWt = JaldaToOrderManager.getInstance().getSelectedWorkType();
            titleView.setText(workType.getName());
            if (workType.equals(selectedWt)) {
                iconView.setImageDrawable(loadCheckedDrawable());
                titleView.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
                titleView.setTypeface(regularTypeface);
            }
            else {
                iconView.setImageResource(R.drawable.icon_chek_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                titleView.setTypeface(lightTypeface);
            }

            // Animates the whole row container, not just the title.
            WorkTypeAdapter.this.animateItem(container, pos);
        }
        //endregion
    }
}
