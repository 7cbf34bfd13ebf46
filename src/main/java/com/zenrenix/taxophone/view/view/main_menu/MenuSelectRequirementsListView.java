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
import app.settings.CrewTypeRepository;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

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
		// The requirements of the order being made are set here, one by one.
		adapter.setMode(RequirementsAdapter.DisplayMode.PARAMS);
		adapter.setListener(this);
		adapter.setSubscription(new CompositeDisposable());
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

	// Each time the page comes on screen it shows the requirements of the crew type chosen now.
	@Override
	public void onViewReady() {
		updateView();
	}

	@Override
	public void updateView() {
		adapter.setRequirements(RequirementsManager.getInstance().getRequirements(false));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequirementSelected(@Nullable Requirement requirement) {
		// The choice is kept for the crew type chosen now (the comment and phone rows are not requirements).
		List<Requirement> chosen = new ArrayList<>();
		for (Requirement item : adapter.getRequirements()) {
			if (item != null && item.isRequirement()) {
				chosen.add(item);
			}
		}
		RequirementsManager.getInstance().saveRequirements(CrewTypeRepository.getInstance().getCurrentCrewType(), chosen);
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
