/*
 * Handles the buttons of an AttrErrorDialog shown over SelectCrewActivity. Closing the dialog
 * copies the updated order's crew type into RequirementsManager and resets the activity's crew
 * view flags. The action button accepts a confirmed order without its custom validation and hands
 * it back to the activity. Both paths end by clearing the activity's restoring state, and error
 * messages go to the activity.
 */
package com.zenrenix.taxophone.view.activities;

import androidx.annotation.StringRes;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderUpdateCheck;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.dialogs2.AttrErrorDialog;

import app.order.OrderFacade;

import requirements.RequirementsManager;

class CrewSelectionCallback implements AttrErrorDialog.Listener {
    final OrderUpdateCheck internalOrder;
    final OrderFacade orderFacade;
    final SelectCrewActivity activity;

    CrewSelectionCallback(SelectCrewActivity activity, OrderFacade orderFacade, OrderUpdateCheck internalOrder) {
        this.activity = activity;
        this.orderFacade = orderFacade;
        this.internalOrder = internalOrder;
    }

    @Override
    public void onClose() {
        // A crew type is copied only when an updated order exists. Otherwise RequirementsManager
        // keeps the one it has.
        UpdatedOrder updatedOrder = orderFacade.getUpdatedOrder();
        if (updatedOrder != null) {
            CrewType crewType = updatedOrder.getUsedCrewType();
            RequirementsManager.getInstance().setCrewType(crewType);
        }

        SelectCrewActivity.onTimerTick(activity);
        if (SelectCrewActivity.getCrewView(activity) != null) {
            SelectCrewActivity.getCrewView(activity).setOrderUpdatedNow(false);
        }
        SelectCrewActivity.resetOrderCreation(activity);
        if (SelectCrewActivity.getCrewView(activity) != null) {
            SelectCrewActivity.getCrewView(activity).setUpdating(false);
            SelectCrewActivity.getCrewView(activity).setOrderUpdatedNow(false);
        }
        SelectCrewActivity.setRestoringState(activity, false);
    }

    @Override
    public void onAction() {
        // If there is no internal order or it is not confirmed, the action only clears the
        // restoring state.
        if (internalOrder != null && internalOrder.isConfirmed()) {
            UpdatedOrder updatedOrder = orderFacade.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setNeedCustomValidate(false);
                // The order is written back through the OrderFacade singleton rather than the
                // injected orderFacade field. This happens before onOrderValidated runs.
                OrderFacade.getInstance().setUpdatedOrder(updatedOrder);
                activity.onOrderValidated();
            }
        }
        SelectCrewActivity.setRestoringState(activity, false);
    }

    @Override
    public void showError(@StringRes int resId) {
        activity.onError(resId);
    }
}
