/*
 * Shows one crew, passed in through newInstance, in a CrewInfoView set to driver-choose mode. The
 * caller's CompositeDisposable is handed to that view as its subscription group, and
 * confirmSelection clears the same group. onViewCreated has to finish initViews before bindCrew,
 * since binding dereferences crewInfoView.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class AvailableCrewFragment extends BaseFragment {
    private CrewInfoView crewInfoView;
    private CrewInfo crewInfo;
    private CompositeDisposable listener;

    @Keep
    public AvailableCrewFragment() {}

    /**
     * Both values are stored on fields, not in arguments, so an instance made with the no-arg
     * constructor has a null crew and group.
     */
    public static AvailableCrewFragment newInstance(CrewInfo crewInfo, CompositeDisposable listener){
        AvailableCrewFragment fragment = new AvailableCrewFragment();
        fragment.crewInfo = crewInfo;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_available_crew_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindCrew();
    }

    private void initViews(View view){
        crewInfoView = view.findViewById(R.id.available_crew_info);
        crewInfoView.setDriverChooseMode(true);
        crewInfoView.setSubscriptionGroup(listener);
    }

    /**
     * Public, but only usable after onViewCreated, because crewInfoView is assigned in initViews.
     */
    public void bindCrew(){
        crewInfoView.setAvailableCrew(crewInfo);
        crewInfoView.updateView();
    }

    public void confirmSelection(){
        // clear disposes every subscription in the group shared with the caller and leaves the
        // group usable for new ones.
        this.listener.clear();
    }
}
