/*
 * Shows details for one CrewType inside a container by showing one of two views, a common info
 * view or a price change view, picked by infoType. updateContent is the single path that draws: it
 * runs after view creation and on every resume, passes the listener and crew type to the chosen
 * view, attaches that view once and refreshes it. A tariff click in the common view switches
 * infoType to PRICE_CHANGE_INFO and redraws. Only the price change path calls the listener's
 * onRefresh.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.base.CrewGroupPagerView;
import com.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailView;

import pricechange.PriceChangeView;

public class CrewGroupDetailInfoFragment extends BaseFragment {
    public enum InfoType {
        COMMON_TYPE_INFO,
        PRICE_CHANGE_INFO;
    }

    private CrewType crewType;
    /**
     * Starts on the common view; setInfoType or a tariff click can change it.
     */
    private InfoType infoType = InfoType.COMMON_TYPE_INFO;

    private FrameLayout contentContainer;
    private CrewGroupDetailView commonView;
    private PriceChangeView priceChangeView;
    private CrewGroupPagerView.CrewGroupPagerListener listener;

    @Keep
    public CrewGroupDetailInfoFragment(){}

    /**
     * crewType is kept on a field, so a no-arg instance has a null type and updateContent then
     * draws nothing.
     */
    public static CrewGroupDetailInfoFragment newInstance(CrewType crewType){
        CrewGroupDetailInfoFragment crewGroupDetailInfoFragment = new CrewGroupDetailInfoFragment();
        crewGroupDetailInfoFragment.crewType = crewType;
        return crewGroupDetailInfoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        updateContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    private void initViews(View view){
        contentContainer = view.findViewById(R.id.content_container);
        // Without a context both views stay null and updateContent silently skips whichever one is
        // selected.
        if (getContext() != null) {
            commonView = new CrewGroupDetailView(getContext());
            priceChangeView = new PriceChangeView(getContext());
        }
    }

    public void refresh(){}

    /**
     * Reached only through the tariff click listener set in updateContent.
     */
    private void showPriceChangeInfo(){
        this.infoType = InfoType.PRICE_CHANGE_INFO;
        updateContent();
    }

    public CrewType getCrewType() { return crewType; }

    public void setListener(CrewGroupPagerView.CrewGroupPagerListener listener) {
        this.listener = listener;
    }

    /**
     * Does not redraw; the new type shows on the next updateContent, such as the one in onResume.
     */
    public void setInfoType(InfoType infoType) {
        this.infoType = infoType;
    }

    public void updateContent(){
        // If crewType or infoType is null the call does nothing.
        if (crewType != null && infoType != null){
            if (infoType == InfoType.COMMON_TYPE_INFO){
                if (commonView != null) {
                    commonView.setListener(listener);
                    commonView.setTariffClickListener(this::showPriceChangeInfo);
                    commonView.setCrewType(crewType);
                    // The check stops repeated updates, such as onViewCreated followed by
                    // onResume, from attaching the same view again.
                    if (!isViewAttached(contentContainer, commonView)) {
                        attachView(contentContainer, commonView);
                    }
                    commonView.bindData();
                }
            } else if (infoType == InfoType.PRICE_CHANGE_INFO){
                if (priceChangeView != null){
                    priceChangeView.setListener(listener);
                    priceChangeView.setCrewType(crewType);
                    if (!isViewAttached(contentContainer, priceChangeView)) {
                        attachView(contentContainer, priceChangeView);
                    }
                    priceChangeView.refreshView();
                }
                // This runs even when priceChangeView is null, so the listener is told to refresh
                // whenever the price change type is selected.
                if(this.listener != null){
                    this.listener.onRefresh();
                }
            }
        }
    }
}
