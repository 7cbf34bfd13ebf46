/*
 * Shows route names as chips and highlights the one whose id equals the route RouteManager
 * currently holds as selected. When no route is selected, every row gets the unselected look.
 * Colors are resolved from the application context, and setRoutes keeps the list by reference.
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
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.util.List;

import adapter.BaseRecyclerAdapter;
import routes.RouteManager;

public class SelectedRouteAdapter extends BaseRecyclerAdapter {

    /**
     * Null until setRoutes is called; until then getItemCount reports 0.
     */
    private List routes;

    @Override
    public int getItemCount() {

        if (routes != null) {

            return routes.size();
        } else {

            return 0;
        }
    }

    class SelectedRouteHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        public SelectedRouteHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.route_item_root);
        }

        void bind(Route item, int position) {

            if (item != null) {

                Context context = TaxophoneApplication.getApplication();
                // The selected route is read on every bind, so rows reflect a change in selection
                // only once they are rebound.
                Route currentRoute = RouteManager.getInstance().getSelectedRoute();

                titleView.setText(item.getName());

                if(currentRoute != null) {

                    // Routes are compared by id, so a different Route object with the same id
                    // still counts as selected.
                    if (currentRoute.getId() == item.getId()) {
                        titleView.setBackgroundResource(R.drawable.route_item_back_selected);
                        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));

                    } else {
                        titleView.setBackgroundResource(R.drawable.route_item_back_unselected);
                        titleView.setTextColor(ContextCompat.getColor(context, R.color.route_item_text_color));
                    }
                } else {
                    // Both branches set the background and the text color, so a reused holder
                    // never keeps the selected look from an earlier route.
                    titleView.setBackgroundResource(R.drawable.route_item_back_unselected);
                    titleView.setTextColor(ContextCompat.getColor(context, R.color.route_item_text_color));
                }

                // setupItemView receives the title view itself and is called for every non-null
                // route, whatever its selection.
                setupItemView(titleView, position);
            }
        }
    }

    public void bindItem(@NonNull SelectedRouteHolder holder, int position) {

        // Only called for positions below getItemCount, so routes is non-null here.
        Route route = (Route) routes.get(position);

        holder.bind(route, position);
    }

    @NonNull
    @Override
    public SelectedRouteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_selected_route, parent, false);
        return new SelectedRouteHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        bindItem((SelectedRouteHolder) holder, position);
    }

    public void setRoutes(List routes) {

        this.routes = routes;
    }
}
