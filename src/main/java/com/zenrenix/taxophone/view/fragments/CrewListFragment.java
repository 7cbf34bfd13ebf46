/*
 * Lists the crews of one category (nearest, featured or favorite) from CrewRepository in a
 * RecyclerView and turns a tap into the order's selected crew. The adapter is built in onCreate.
 * onViewCreated finds the views, refreshCrews copies the repository's current list into crews and
 * either feeds it to the adapter or shows an empty message, and then the RecyclerView is set up
 * with the adapter, spacing and a scroll listener. A tap flags the repository, sets the crew on
 * OrderFacade, notifies the listener and logs analytics. isReady keeps taps from being handled
 * while a refresh is running.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import app.analytics.Analytics;
import app.crew.CrewListAdapter;
import app.crew.MessagesAdapter;
import app.order.OrderFacade;

import java.util.ArrayList;
import java.util.List;

import crews.CrewRepository;

import adapter.BaseRecyclerAdapter;

public class CrewListFragment extends BaseFragment {
    private SelectCrewPagerView.FragmentType fragmentType;
    private RecyclerView recyclerView;
    private TextView emptyMessageView;
    private View whiteBackground;
    /**
     * A local copy that click positions index into; it is refilled in place on each refresh.
     */
    private final List<CrewInfo> crews = new ArrayList<>();
    private CrewListAdapter adapter;
    private CrewListListener listener;
    /**
     * False only while refreshCrews runs; onCrewClicked ignores taps until it is true again.
     */
    private boolean isReady = false;

    @Keep
    public CrewListFragment(){}

    /**
     * The type and listener are set directly on fields, so a no-arg instance has a null type,
     * loads no crews and shows the empty state.
     */
    public static CrewListFragment newInstance(SelectCrewPagerView.FragmentType fragmentType, CrewListListener listener){
        CrewListFragment crewListFragment = new CrewListFragment();
        crewListFragment.fragmentType = fragmentType;
        crewListFragment.listener = listener;
        return crewListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // This has to follow initViews, because refreshCrews sets whiteBackground's visibility
        // without a null check.
        refreshCrews();
        setupRecyclerView(); // Инициализация адаптера ПОСЛЕ обновления данных
        addItemSpacing();
        setupScrollListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before any view exists, so refreshCrews can already fill it
        // during onViewCreated.
        setupAdapter();
    }

    private void initViews(View view){
        recyclerView = view.findViewById(R.id.available_crews_recycler_view);
        emptyMessageView = view.findViewById(R.id.no_available_crews_message);
        whiteBackground = view.findViewById(R.id.white_background);
    }

    private void setupAdapter() {
        adapter = new CrewListAdapter();
        adapter.setOnItemClickListener(createClickListener());
    }

    private void setupRecyclerView() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A pool size of 0 for view type 0 means item views of that type are never reused from
            // the pool, so new ones are inflated as items scroll in.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            // Устанавливаем адаптер с актуальными данными
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * The same dimension, truncated from float to int, is used as both the top spacing and the
     * start padding; for example 16.5 px becomes 16 for both.
     */
    private void addItemSpacing() {
        int startPadding = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        int topSpacingPx = startPadding;
        MessagesAdapter.MessageSpacingDecoration itemDecoration = new MessagesAdapter.MessageSpacingDecoration(topSpacingPx, startPadding);
        // Runs on each onViewCreated, adding one decoration to the newly inflated RecyclerView.
        recyclerView.addItemDecoration(itemDecoration);
    }

    private BaseRecyclerAdapter.ItemClickListener createClickListener() {
        return this::onCrewClicked;
    }

    private void onCrewClicked(int position) {
        // The bound is checked against the fragment's list; for example with 3 crews, position 3
        // is ignored.
        if(isReady && position < crews.size()) {
            CrewRepository crewsProvider = CrewRepository.getInstance();
            crewsProvider.setCrewSelectedFromList(true);
            CrewInfo crew = crews.get(position);
            OrderFacade.getInstance().setSelectedCrew(crew);
            if (listener != null) listener.onCrewPicked();
            onCrewSelected();
        }
    }

    private void onCrewSelected() {
        // Logs the timeout first, then a select event with an empty parameter bundle.
        Analytics.getInstance().logTimeout();
        sendSelectEvent();
    }

    private void sendSelectEvent() {
        Analytics.getInstance().logEventWithParams("on_crew_select_from_list",
                new Bundle());
    }

    /**
     * Runs synchronously, so onLoadingStarted and onLoadingFinished fire within the same call and
     * the white background is shown and hidden again before it returns. Public, but it needs the
     * views from initViews.
     */
    public void refreshCrews(){
        isReady = false;
        whiteBackground.setVisibility(View.VISIBLE);
        if(listener != null){
            listener.onLoadingStarted();
        }
        loadCrews();
        refreshListVisibility();
        if(listener != null){
            listener.onLoadingFinished();
        }
        whiteBackground.setVisibility(View.GONE);
        isReady = true;
    }

    private void loadCrews(){
        crews.clear();
        OrderFacade.getInstance();
        CrewRepository crewsProvider = CrewRepository.getInstance();
        // If the repository has not loaded yet, crews stays empty and the empty state is shown.
        if(crewsProvider.isLoaded()) {
            List<CrewInfo> availableCrews = null;
            if (this.fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
                availableCrews = crewsProvider.getNearestCrews();
            } else if (this.fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
                availableCrews = crewsProvider.getFeaturedCrews();
            } else if (this.fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
                availableCrews = crewsProvider.getFavoriteCrews();
            }

            // A null list, or a fragment type matching none of the branches, is treated as an
            // empty list.
            if (availableCrews == null) {
                availableCrews = new ArrayList<>();
            }
            crews.addAll(availableCrews);
        }
    }

    private void refreshListVisibility(){
        if(!crews.isEmpty()){
            showCrews();
        } else {
            showEmptyState();
        }
    }

    private void showCrews(){
        if(emptyMessageView != null){
            emptyMessageView.setVisibility(View.GONE);
        }
        if(adapter != null) {
            // The adapter gets the fragment's current list and redraws all items.
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    private void showEmptyState(){
        if(recyclerView != null) {
            // Guarded by recyclerView rather than adapter; the adapter is handed a fresh empty
            // list so no old rows remain.
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
        }
        if(emptyMessageView != null){
            emptyMessageView.setText(R.string.available_crews_no_available_crews);
            emptyMessageView.setVisibility(View.VISIBLE);
        }
    }

    public void notifyDataChanged(){
        adapter.notifyDataSetChanged();
    }

    public int getItemCount(){
        // Returns the adapter's getItemHeight value.
        return adapter.getItemHeight();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Определяем направление скролла
                boolean canScrollDown = recyclerView.canScrollVertically(1); // Проверяем, можно ли скроллить вниз
                boolean canScrollUp = recyclerView.canScrollVertically(-1);  // Проверяем, можно ли скроллить вверх

                // Передаем информацию слушателю
                if (listener != null) {
                    // Worked cases: at the top of a long list (down true, up false) this reports
                    // (true, false); at the bottom (false, true); in the middle (true, true); and
                    // a list that fits on screen reports (true, false).
                    boolean scrollDown = canScrollDown || canScrollUp ? canScrollDown : true; // Если список не скроллится ни вверх, ни вниз, передаем true
                    listener.onScrollChanged(scrollDown, canScrollUp);
                }
            }
        });
    }

    /**
     * Implemented by the host to follow loading, scrolling and the moment a crew is picked.
     */
    public interface CrewListListener {
        void onCrewPicked();
        void onScrollChanged(boolean scrollDown, boolean scrollUp);
        void onLoadingStarted();
        void onLoadingFinished();
    }
}
