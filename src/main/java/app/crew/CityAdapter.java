/*
 * Shows the city list given to setCities and marks each row checked or unchecked at bind time. A
 * row is checked when its name matches, ignoring case, the city selected in LocationProvider. With
 * singleSelection off, a city's own selected flag also checks it, and the default city stands in
 * when none is selected. Checked rows get the accent color and the active checkbox, the others the
 * inactive ones, and every bind calls the base adapter's animateItem on the title.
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
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import adapter.BaseRecyclerAdapter;
import location.LocationProvider;

/**
 * Checklist of cities. Which rows are highlighted depends on the city selected in LocationProvider
 * and on singleSelection.
 */
public class CityAdapter extends BaseRecyclerAdapter
{
    private final Context   context;
    /**
     * Starts empty so getItemCount() works before any list is set; setCities must not be given
     * null, since getItemCount() reads size() without a check.
     */
    private       List<CityInfo> cities          = new ArrayList<>();
    /**
     * Read at each bind; changing it does not rebind rows by itself.
     */
    private boolean        singleSelection = false;
    private boolean        selectionLocked = false;


    /*
     * Override
     * */

    //region Override
    @Override
    public int getItemCount()
    {
        return cities.size();
    }
    //endregion


    /*
     * RecyclerView / onBind...
     * */

    //region RecyclerView / onBind...
    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                             int i)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_city,
                                     parent,
                                     false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                 int i)
    {
        // The cast holds because onCreateViewHolder only creates CityViewHolder.
        bindCity((CityViewHolder) viewHolder, i);
    }

    public void bindCity(@NonNull CityViewHolder viewHolder,
                         int i)
    {
        CityInfo city = cities.get(i);
        viewHolder.bind(city, i);
    }
    //endregion


    /*
     * Other..
     * */

    //region Other..
    public void setCities(List<CityInfo> cities)
    {
        // Replaces the list and rebinds every row at once, which also reads the selected city from
        // LocationProvider again.
        this.cities = cities;
        this.notifyDataSetChanged();
    }

    public void setItems(List<CityInfo> cities)
    {
        setCities(cities);
    }

    /** Locked rows ignore taps from their next bind on. */
    public void setSelectionLocked(boolean selectionLocked)
    {
        this.selectionLocked = selectionLocked;
    }

    public void setSingleSelection(boolean singleSelection)
    {
        // Takes effect only for rows bound after the call.
        this.singleSelection = singleSelection;
    }
    //endregion


    class CityViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView  titleView;
        private final ImageView iconView;

        //region Constructor
        CityViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_city_title);
            iconView  = itemView.findViewById(R.id.item_city_icon);
        }
        //endregion

        private boolean isCitySelected(CityInfo itemCity,
                                       CityInfo filterCity)
        {
            // Without a name on the filter city nothing can match, so every row shows unchecked.
            if (itemCity == null || filterCity == null || filterCity.getName() == null) {
                return false;
            }

            boolean res;

            // Example: with filter "Paris", a row "paris" is checked in both modes, while a row
            // "Lyon" whose own flag is set is checked only when singleSelection is off.
            if (singleSelection) {
                res = filterCity.getName().equalsIgnoreCase(itemCity.getName());
            }
            else if (filterCity.getName().equalsIgnoreCase(itemCity.getName())) {
                res = true;
            }
            else {
                res = itemCity.isSelected();
            }

            return res;
        }

        //region Public methods
        void bind(CityInfo city,
                  int pos)
        {
            titleView.setText(city.getName());
            CityInfo filterCity = LocationProvider.getInstance().getSelectedCity();
            // In single selection with no city selected the filter stays null, so no row is
            // checked.
            if (filterCity == null && !singleSelection) {
                filterCity = LocationProvider.getInstance().getDefaultCity();
            }


            if (isCitySelected(city, filterCity)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                iconView.setImageDrawable(BitmapUtils.loadDrawable(context,
                                                                   R.drawable.icon_checkbox_active));
            }
            else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.item_city_title_color));
                iconView.setImageResource(R.drawable.icon_chek_inactive);
            }

            CityAdapter.this.animateItem(titleView, pos);
            // A locked list keeps its rows but no longer reports taps.
            if (selectionLocked) {
                titleView.setOnClickListener(null);
            }
        }
        //endregion
    }

    public CityAdapter(Context context)
    {
        super();
        this.context = context;
    }
}
