package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.ArrayList;

import app.crew.TrackListAdapter;
import app.order.OrderFacade;
import dragdrop.TrackDragHelper;

/**
 * Order menu page with the route: departure, stops and destination, in order. Stops are added
 * from here; back returns to the route summary.
 */
public class MenuTrackListView extends OverScrollBaseView implements TrackListAdapter.TrackListCallback {

	/** Whether the route belongs to the order being made or to one already created. */
	public enum Mode {UNCREATED_ORDER, CREATED_ORDER}

	public interface TrackListListener {
		void onAddFromTrack();
		void onReturnToTrack();
		void onAddressUpdated();
	}

	private final TrackListAdapter adapter;
	private TrackListListener listener;

	public MenuTrackListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu_track_list_view, this, true);
		RecyclerView recyclerView = findViewById(R.id.menu_track_list_recycler);
		adapter = new TrackListAdapter(context);
		adapter.setMode(Mode.UNCREATED_ORDER);
		adapter.setListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		TrackDragHelper dragHelper = new TrackDragHelper(adapter);
		dragHelper.attachToRecyclerView(recyclerView);
		adapter.setTouchHelper(dragHelper);
		configureOverScroll(recyclerView);
		findViewById(R.id.menu_track_list_back).setOnClickListener(v -> onBackClick());
	}

	public void setListener(TrackListListener listener) {
		this.listener = listener;
	}

	public void setDisplayType(Mode mode) {
		adapter.setMode(mode);
	}

	/**
	 * Shows the current route of the uncreated order. The adapter works on the order's own list,
	 * so moving or removing a row changes the route.
	 */
	@Override
	public void updateView() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		adapter.setItems(order != null ? order.getAddresses() : new ArrayList<>());
		adapter.notifyDataSetChanged();
	}

	/** Empties the list; it is filled again on the next refresh. */
	public void clearState() {
		adapter.setItems(new ArrayList<>());
		adapter.notifyDataSetChanged();
	}

	public void onBackClick() {
		if (listener != null) {
			listener.onReturnToTrack();
		}
	}

	public boolean onBackPressed() {
		if (!isDisplayed()) {
			return false;
		}
		onBackClick();
		return true;
	}

	@Override
	public void onAddressAdded() {
		if (listener != null) {
			listener.onAddFromTrack();
		}
	}

	@Override
	public void onTrackChanged() {
		if (listener != null) {
			listener.onAddressUpdated();
		}
	}

	/** A created order's route is sent from the order screen; here only the rows change. */
	@Override
	public void onTrackChangedWhileCreated() {
		adapter.notifyDataSetChanged();
	}

    public void onUpdate() {
        updateView();
    }
}
