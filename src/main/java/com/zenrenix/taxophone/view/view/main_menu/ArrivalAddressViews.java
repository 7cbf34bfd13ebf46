/*
 * Shows the arrival address row of the uncreated order and handles its actions: edit, entrance,
 * delete after a confirmation dialog, adding a destination and a round trip. Order data is read
 * from and written back to OrderFacade's uncreated order, and each change is reported through
 * ArrivalAddressesListener. updateView rebuilds the row only when a state string built from the
 * order changes, while prepareForShow rebuilds every time. The chosen address index is passed to
 * OrderFacade through setRetryCount.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import java.util.List;

import app.analytics.Analytics;

import app.order.OrderFacade;

import dialogs.MessageDialog;

import app.favorite.model.RoutePointType;

import app.melmeza.JaldaToOrderManager;

public class ArrivalAddressViews extends OverScrollBaseView implements MessageDialog.ConfirmListener {

    private ArrivalAddressesListener listener;
    private LinearLayout addressesLayout;

    /**
     * Set by onAddAddressClick and used by the next row built, so onDestinationAdded fires once
     * per add.
     */
    private boolean pendingAddAddress;

    public ArrivalAddressViews(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void rebuildAddressViews() {
        // Clears the rows and resets the height, visibility and alpha. When JaldaToOrderManager is
        // inactive, one row is added for the last destination index: a count of 3 builds index 2,
        // and a count of 0 builds index -1. When it is active, the container is hidden again.
        addressesLayout.removeAllViews();
        resetAddressesVisibility();
        int arrivalAddressesCount = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount();

        if (!JaldaToOrderManager.getInstance().isActive()) {
            addressesLayout.setVisibility(View.VISIBLE);
            addArrivalAddressView(arrivalAddressesCount - 1);
        } else addressesLayout.setVisibility(View.GONE);
    }

    private void addArrivalAddressView(int arrivalIndex) {
        AddressView arrivalAddressView = new AddressView(getContext());
        arrivalAddressView.setDisplayingType(RoutePointType.ARRIVAL);
        arrivalAddressView.setArrivalIndex(arrivalIndex);
        // Read when the row is built; the handlers below keep that value until the next rebuild.
        boolean isStopsExists = OrderFacade.getInstance().getUncreatedOrder().isStopsExists();

        arrivalAddressView.setOnAddressClickListener(view -> ArrivalAddressViews.this.onArrivalAddressClick(arrivalIndex, isStopsExists, view));
        arrivalAddressView.setOnEntranceClickListener(view -> ArrivalAddressViews.this.onEntranceClick(isStopsExists, view));
        arrivalAddressView.setDeleteAddressClickListener(view -> ArrivalAddressViews.this.onDeleteAddressClick(isStopsExists, arrivalIndex, view));
        arrivalAddressView.setOnAddAddressClickListener(view -> ArrivalAddressViews.this.onAddAddressClick(isStopsExists, view));
        arrivalAddressView.setOnThereAndBackClickHandler(view -> ArrivalAddressViews.this.onThereAndBackClick(arrivalAddressView, view));

        addressesLayout.addView(arrivalAddressView);
        // The flag is cleared even without a listener, so a later rebuild cannot fire the event
        // again.
        if (pendingAddAddress) {
            pendingAddAddress = false;
            if (listener != null) {
                listener.onDestinationAdded();
            }
        }
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = rootView.findViewById(R.id.arrival_addresses_layout);
    }

    private void onArrivalAddressClick(int arrivalIndex, boolean stopsExists, View ignoredView) {
        // The clicked index is stored before the listener is asked to open stop or arrival
        // editing; the analytics event is logged only for arrival editing with a listener set.
        OrderFacade.getInstance().setRetryCount(arrivalIndex);
        if (listener != null) {
            if (stopsExists) {
                listener.onStopsEditRequested();
            } else {
                listener.onArrivalEditRequested();
                Analytics.getInstance().logEventWithParams("on_arrival_edit", new Bundle());
            }
        }
    }

    private void onEntranceClick(boolean stopsExists, View ignoredView) {
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
        }
    }

    private void onDeleteAddressClick(boolean stopsExists, int arrivalIndex, View ignoredView) {
        // The dialog is shown whenever there is no listener or no stops. It carries the index back
        // to onDestinationRemoveConfirmed and needs a FragmentActivity context for the cast to
        // succeed.
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
        } else {
            MessageDialog dialog = new MessageDialog();
            dialog.setListener(ArrivalAddressViews.this);
            dialog.setPosition(arrivalIndex);
            dialog.show((((FragmentActivity) getContext())).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onAddAddressClick(boolean stopsExists, View view) {
        if (listener != null && stopsExists) {
            listener.onStopsEditRequested();
            Analytics.getInstance().logEventWithParams("on_stops_edit", new Bundle());
        } else {
            // Hides the add button and appends an empty destination. It then selects the new last
            // index, for example count 2 becoming 3 stores index 2, and builds its row. The
            // updateView that follows sees the new count and rebuilds the row, but the pending
            // flag is already used.
            pendingAddAddress = true;
            view.setVisibility(GONE);
            OrderFacade.getInstance().getUncreatedOrder().addDestinationAddress(null);
            int addressIndex = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddressesCount();
            OrderFacade.getInstance().setRetryCount(addressIndex - 1);

            addArrivalAddressView(addressIndex - 1);
            updateView();
            Analytics.getInstance().logStopAdded();
            Analytics.getInstance().logEventWithParams("on_stop_add", new Bundle());
        }
    }

    private void onThereAndBackClick(AddressView addressView, View ignoredView) {
        // Appends a copy of the departure as the last address, so A, B becomes A, B, A; nothing
        // happens if round trips are not allowed or there is no departure.
        if (addressView.isRoundTripAllowed()) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            List<AddressBeforeCreating> addresses = order.getAddresses();
            AddressBeforeCreating removedAddress = order.getDepartureAddress();

            if (removedAddress != null) {
                addresses.add(new AddressBeforeCreating(removedAddress));
                order.setAddresses(addresses);
                OrderFacade.getInstance().setUncreatedOrder(order);

                if (listener != null) listener.onRoundTripAdded();
                logRoundTrip();
            }
        }
    }

    private void logRoundTrip() {
        Analytics.getInstance().logEventWithParams("on_round_trip", new Bundle());
    }

    private void resetAddressesVisibility() {
        // Undoes any height, visibility or alpha left from earlier changes to this view or the
        // container, so a rebuilt row is shown.
        ViewLayoutUtils.setWrapContentHeight(this);
        ViewLayoutUtils.setWrapContentHeight(addressesLayout);

        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (getAlpha() != 1) setAlpha(1);
        if (addressesLayout.getVisibility() != VISIBLE) addressesLayout.setVisibility(VISIBLE);
        if (addressesLayout.getAlpha() != 1) addressesLayout.setAlpha(1);
    }

    @Override
    public void updateView() {
        // Rebuilds only on a changed state; calling this twice with the same order data rebuilds
        // once.
        if (isDataChanged()) rebuildAddressViews();
    }

    // What the rows were last built from: the destination count and last destination, and
    // whether special transport was active.
    private String shownState;

    private boolean isDataChanged() {
        // The state string looks like "3|Home|false". It is stored on every call, and the first
        // call always counts as changed because shownState starts null.
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        AddressBeforeCreating last = order.getDestinationAddress();
        String state = order.getDestinationAddressesCount() + "|" + (last != null ? last.getTitle() : null)
                + "|" + JaldaToOrderManager.getInstance().isActive();
        boolean changed = !state.equals(shownState);
        shownState = state;
        return changed;
    }

    /** The rows are built afresh before the view fades in. */
    public void prepareForShow() {
        rebuildAddressViews();
    }

    public void setListener(ArrivalAddressesListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestinationRemoveConfirmed(int addressIndex) {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // The count is taken after removal. With 4 addresses, removing index 3 leaves 3, and since
        // 3 is at least 2 the stored index becomes 1; a removal before the last entry keeps the
        // removed index.
        order.removeDestinationAddressAtIndex(addressIndex);
        int addressesCount = order.getAddresses().size();
        if (addressIndex >= addressesCount - 1) {
            OrderFacade.getInstance().setRetryCount(addressesCount - 2);
        } else {
            OrderFacade.getInstance().setRetryCount(addressIndex);
        }

        if (listener != null) listener.onDestinationDeleted();
        updateView();
        Analytics.getInstance().logCrash();
    }

    public void setLoadingIndicator(boolean isLoading) {
        // The value from getSelectedCrewGroup is used as the child index; negative values are
        // skipped, and getChildAt returns null beyond the last child, which is guarded.
        int crewGroupIndex = OrderFacade.getInstance().getSelectedCrewGroup();
        if (crewGroupIndex >= 0) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(crewGroupIndex);
            if (addressView != null) addressView.setLoadingIndicator(isLoading);
        }
    }

    public void clearSelectedAddressIndex() {
        // Stores -1 as the chosen index and then refreshes every row from it. The cast holds
        // because the container gets only AddressView rows.
        OrderFacade.getInstance().setRetryCount(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(i);
            addressView.updateView();
        }
    }

    /**
     * Host callbacks. None of them is sent while no listener is set.
     */
    public interface ArrivalAddressesListener {

        void onDestinationAdded();

        void onRoundTripAdded();

        void onDestinationDeleted();

        void onStopsEditRequested();

        void onArrivalEditRequested();

    }
}
