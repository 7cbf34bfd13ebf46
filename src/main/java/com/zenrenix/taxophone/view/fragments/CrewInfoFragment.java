/*
 * Keeps only an order id and re-reads the order from JaldaToOrderManager on each refresh. refresh
 * runs after the view is created and can be called again from outside; it hides the crew view when
 * the order, its crew info or that info's content is missing, and otherwise shows the view and
 * binds the crew with the current selection listener. The fragment owns a CompositeDisposable that
 * it gives to the crew view as its subscription group and clears when the view is destroyed.
 */
package com.zenrenix.taxophone.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.List;

import app.melmeza.JaldaToOrderManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Shows the crew assigned to a special transport order. The order is looked up by id in
 * JaldaToOrderManager on every refresh, not passed in directly.
 */
public class CrewInfoFragment extends BaseFragment {
    private CrewInfoView crewInfoView;
    private JaldaToOrder order;
    /**
     * Created once per fragment and only cleared, never disposed, so it can be reused if the view
     * is created again.
     */
    private final CompositeDisposable crewSelection = new CompositeDisposable();
    private CrewInfoView.SelectionListener listener;
    /**
     * Defaults to 0 when only the no-arg constructor runs, so lookup then matches only an order
     * whose id is 0.
     */
    private long orderId;

    @Keep
    public CrewInfoFragment() {}

    /**
     * Returns the first match. Requirement states are searched before current requirements, so
     * when an id appears in both lists the state entry wins. A null states list and null entries
     * are skipped, and null comes back when nothing matches.
     */
    private JaldaToOrder findOrderById() {
        JaldaToOrderManager manager = JaldaToOrderManager.getInstance();
        // Сначала ищем в requirementStates
        List<JaldaToOrder> states = manager.getRequirementStates();
        if (states != null) {
            for (JaldaToOrder o : states) {
                if (o != null && o.getId() == orderId) {
                    return o;
                }
            }
        }
        // Потом — в текущих заказах
        for (JaldaToOrder o : manager.getCurrentRequirements()) {
            if (o != null && o.getId() == orderId) {
                return o;
            }
        }
        return null;
    }

    public static CrewInfoFragment newInstance(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.setOrderId(orderId);
        // This early lookup is replaced by the one refresh does when the view is created.
        fragment.loadOrder();
        return fragment;
    }

    private void hideCrewInfoView() {
        // INVISIBLE keeps the view's layout space, so the surrounding layout does not shift.
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Repeats the null checks refresh already made, so it also works when called without them.
     */
    private void showCrewInfoIfPresent() {
        if (order == null) {
            return;
        }
        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }
        showCrewInfoView();
    }

    private void initViews(View view) {
        crewInfoView = view.findViewById(R.id.crew_info);
        crewInfoView.setSubscriptionGroup(crewSelection);
    }

    private void loadOrder() {
        order = findOrderById();
    }

    private void showCrewInfoView() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    /**
     * The listener is read on each bind, so a setListener call made later takes effect on the next
     * refresh.
     */
    private void bindCrewInfo() {
        if (order == null) {
            return;
        }
        CrewInfo crewInfo = order.getCrewInfo();
        if (crewInfo == null) {
            return;
        }
        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crewInfo);
            crewInfoView.setListener(listener);
            crewInfoView.updateView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Disposes whatever the crew view registered in the group before the view goes away.
        crewSelection.clear();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        refresh();
    }

    public void setListener(CrewInfoView.SelectionListener listener) {
        this.listener = listener;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * Must run after initViews, since hiding and showing dereference crewInfoView. For example, an
     * unknown id or an order without crew info hides the view; an order whose crew info is present
     * but reports empty hides it too; otherwise the view is shown and bound.
     */
    public void refresh() {
        loadOrder();
        if (order == null || order.getCrewInfo() == null) {
            hideCrewInfoView();
            return;
        }
        if (order.getCrewInfo().isEmpty()) {
            hideCrewInfoView();
            return;
        }
        showCrewInfoIfPresent();
        bindCrewInfo();
    }
}
