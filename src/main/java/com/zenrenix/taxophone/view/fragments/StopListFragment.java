package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.util.ArrayList;
import java.util.Arrays;

import app.crew.StopAdapter;

/**
 * One page of the routes pager: the stops of one route, in its direct way. A tapped stop is
 * reported by id to the listener.
 */
public class StopListFragment extends Fragment {

    /** The way along a route the stops are listed in. */
    public enum StopDirection {
        FORWARD,
        BACKWARD
    }

    /** Told the id of the stop the user picked. */
    public interface StopSelectListener {
        void onStopSelected(int stopId);
    }

    private Route route;
    private StopSelectListener listener;

    public static StopListFragment newInstance(Route route, StopSelectListener listener) {
        StopListFragment fragment = new StopListFragment();
        fragment.route = route;
        fragment.listener = listener;
        return fragment;
    }

    public Route getRoute() {
        return route;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        StopAdapter adapter = new StopAdapter(inflater.getContext());
        if (route != null && route.getDirectWayStops() != null) {
            adapter.setStops(new ArrayList<>(Arrays.asList(route.getDirectWayStops())));
        }
        adapter.setOnItemClickListener(this::onStopClicked);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private void onStopClicked(int stopId) {
        if (listener != null) {
            listener.onStopSelected(stopId);
        }
    }
}
