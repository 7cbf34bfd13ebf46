package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.crew.RequirementsAdapter;
import requirements.RequirementsManager;

/**
 * Order menu page with the list of the order's requirements. It reports scrolling to the edges,
 * the end of a drag and every change of the selection.
 */
public class MenuSelectRequirementsListView extends MenuPageItem implements RequirementsAdapter.RequirementActionListener {

	/** Which order the requirements belong to: the one being made or one already created. */
	public enum OrderMode {UNCREATED_ORDER, CREATED_ORDER}

	public interface RequirementsListViewListener {
		void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
		void onDragFinished();
		void onRequirementsChanged();
	}

	private final RecyclerView recyclerView;
	private final RequirementsAdapter adapter;
	private RequirementsListViewListener listener;

	public MenuSelectRequirementsListView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu_select_requirements_list_view, this, true);
		recyclerView = findViewById(R.id.requirements_list_recycler);
		adapter = new RequirementsAdapter(context);
		adapter.setOrder(OrderMode.UNCREATED_ORDER);
		adapter.setListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		configureOverScroll(recyclerView);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
				if (listener != null) {
					listener.onScrollStateChanged(rv.canScrollVertically(1), rv.canScrollVertically(-1));
				}
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
					listener.onDragFinished();
				}
			}
		});
		updateView();
	}

	public void setListener(RequirementsListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void updateView() {
		adapter.setRequirements(RequirementsManager.getInstance().getRequirements(false));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequirementSelected(@Nullable Requirement requirement) {
		if (listener != null) {
			listener.onRequirementsChanged();
		}
	}

	@Override
	public void onRequirementAction(@Nullable Requirement requirement, int position) {
		adapter.notifyItemChanged(position);
		if (listener != null) {
			listener.onRequirementsChanged();
		}
	}
}
