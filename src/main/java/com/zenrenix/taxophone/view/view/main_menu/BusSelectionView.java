/*
 * Lists RouteManager's routes as plain text rows and mirrors them as tabs in an optional
 * TabLayout, with row i and tab i standing for the same route. refreshBuses reloads the list and
 * rebuilds both, updateView marks the current route, and a tap on a row stores it in RouteManager
 * before telling the listener. The indicator must be set before refreshBuses, since tabs are only
 * built while it is present.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;
import java.util.List;

import routes.RouteManager;

/**
 * Route transport (bus) choice of the main screen: the loaded routes as a list, the chosen one
 * marked and mirrored in the tab indicator. Choosing a route tells the listener.
 */
public class BusSelectionView extends OverScrollBaseView {

	private final ScrollView scrollView;
	private final LinearLayout routesLayout;
	/**
	 * Local copy of the loaded routes; its order fixes the index of each row and tab.
	 */
	private final List<Route> routes = new ArrayList<>();
	@Nullable
	private StopDetailView.StopDetailListener listener;
	@Nullable
	private TabLayout indicator;
	@Nullable
	private Route currentRoute;

	public BusSelectionView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.bus_selection_view, this, true);
		scrollView = findViewById(R.id.bus_selection_scroll);
		routesLayout = findViewById(R.id.bus_selection_routes);
		configureOverScroll(scrollView);
		// Reports after each scroll whether the list can still move down (1) and up (-1), so the
		// owner can react to the scroll edges.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
			if (listener != null) {
				listener.onScrollChanged(scrollView.canScrollVertically(1), scrollView.canScrollVertically(-1));
			}
		});
	}

	public void setListener(@Nullable StopDetailView.StopDetailListener listener) {
		this.listener = listener;
	}

	/** The tab strip that shows the routes' names above the panel. */
	public void setIndicator(@Nullable TabLayout indicator) {
		this.indicator = indicator;
	}

	/** Marks the route without telling the listener. */
	public void setCurrentRoute(@Nullable Route route) {
		this.currentRoute = route;
		updateView();
	}

	public void clearSelection() {
		currentRoute = null;
		RouteManager.getInstance().clearSelectedRoute();
		updateView();
	}

	/** Takes the routes loaded for the city again. */
	public void refreshBuses() {
		routes.clear();
		List<Route> loaded = RouteManager.getInstance().getRoutes();
		if (loaded != null) {
			routes.addAll(loaded);
		}
		// A route already marked here wins over the one RouteManager holds.
		if (currentRoute == null) {
			currentRoute = RouteManager.getInstance().getSelectedRoute();
		}
		buildRows();
		updateView();
	}

	@Override
	public void refresh() {
		refreshBuses();
	}

	private void buildRows() {
		// Rows and tabs are both rebuilt from scratch so their indices keep matching routes.
		routesLayout.removeAllViews();
		if (indicator != null) {
			indicator.removeAllTabs();
		}
		for (Route route : routes) {
			TextView row = new TextView(getContext());
			row.setText(route.getName());
			row.setPadding(24, 24, 24, 24);
			// Each row captures its own route, so the tap selects that route whatever its
			// position.
			row.setOnClickListener(v -> selectRoute(route));
			routesLayout.addView(row);
			if (indicator != null) {
				// Passing false adds the tab without selecting it; updateView selects the tab of
				// the current route.
				indicator.addTab(indicator.newTab().setText(route.getName()), false);
			}
		}
	}

	private void selectRoute(Route route) {
		currentRoute = route;
		RouteManager.getInstance().setSelectedRoute(route);
		updateView();
		if (listener != null) {
			listener.onRouteChanged(route);
		}
	}

	@Override
	public void updateView() {
		// Bounded by both counts, so a list changed without buildRows cannot index past the rows.
		for (int i = 0; i < routesLayout.getChildCount() && i < routes.size(); i++) {
			// Routes are matched by getId, not by object, so a route reloaded from RouteManager
			// still matches the current one.
			boolean selected = currentRoute != null && routes.get(i).getId() == currentRoute.getId();
			routesLayout.getChildAt(i).setSelected(selected);
			routesLayout.getChildAt(i).setBackgroundResource(selected ? R.color.secondary_accent_color : android.R.color.transparent);
			// Tab i belongs to route i, so the matching tab is selected along with the row.
			if (selected && indicator != null && indicator.getTabAt(i) != null) {
				indicator.getTabAt(i).select();
			}
		}
	}

	/** Back with a route chosen returns to the list of routes. */
	public boolean handleBackPressed() {
		// Returns false when nothing is chosen or the view is off screen, leaving back to other
		// handlers.
		if (currentRoute == null || !isDisplayed()) {
			return false;
		}
		clearSelection();
		return true;
	}
}
