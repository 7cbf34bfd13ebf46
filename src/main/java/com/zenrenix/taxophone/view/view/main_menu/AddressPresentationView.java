/*
 * An abstract base for views that present one route address. It holds the displayed, initial and
 * selected address, the address type, the stop index, the focus and interactivity flags and the
 * work mode, which subclasses read in their abstract updateView, updateDisplay, refreshView and
 * onAddressChanged. Most setters only store a value, while setInteractable also calls back into
 * the subclass at once. It also decides whether the delivery kind applies, from the edited order's
 * crew group in ORDER_EDIT mode and from the repository otherwise.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.favorite.model.DisplayingAddress;

import app.settings.CrewTypeRepository;

import app.order.OrderFacade;

public abstract class AddressPresentationView extends OverScrollBaseView {

    @Keep
    public enum AddressType {

        DEPARTURE,

        STOP,

        ARRIVAL,

        NONE

    }


    /**
     * The view fields are not assigned here; a subclass must bind them before setSubtitle or its
     * own drawing uses them.
     */
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView iconView;
    protected DisplayingAddress address;
    protected AddressType addressType = AddressType.NONE;
    protected boolean focusable;
    protected boolean interactable;
    protected AddressBeforeCreating initialAddress;
    protected SuggestedAddress selectedAddress;
    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;
    protected View clickableView;

    protected int stopIndex;

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressPresentationView(Context context) {
        super(context);
    }

    public void toggleAddressType() {
        // Only DEPARTURE and ARRIVAL swap; STOP and NONE stay as they are.
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    public void clearAddress() {
        // All three address fields are cleared, while the type, stop index and flags are kept.
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    public void setSelectedAddress(SuggestedAddress address) {
        selectedAddress = address;
    }

    protected boolean isFeatureEnabled() {
        return CrewTypeRepository.getInstance().isJaldaToSelected();
    }

    protected boolean isDeliveryAvailable() {
        // In ORDER_EDIT mode with a crew group id of 7, the answer is true only if type 7 is found
        // and is a delivery type. A null group id becomes -1 and falls through to the
        // repository-wide isDeliveryGroup, as does a null order or any other mode.
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            UpdatedOrder order = OrderFacade.getInstance().getUpdatedOrder();

            if (order != null) {
                int crewTypeId = (order.getCrewGroupId() != null ? order.getCrewGroupId() : -1);

                if (crewTypeId != -1) {
                    CrewType crewType = CrewTypeRepository.getInstance().getCrewTypeById(crewTypeId);

                    return (crewType != null && crewType.isDeliveryType());
                }
            }
        }

        return CrewTypeRepository.getInstance().isDeliveryGroup();
    }

    protected abstract void onInteractableChanged();

    public abstract String getAddressTitle();

    protected String getStopTypeString() {
        // The stop label is formatted with stopIndex, so setStopIndex must run before it.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    @Override
    public abstract void updateView();

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public abstract void updateDisplay();

    @Override
    public abstract void refreshView();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching always turns the flag back on, even after an earlier setFocusable(false).
        focusable = true;
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setAddress(DisplayingAddress address) {
        this.address = address;
    }

    public void setAddressType(@NonNull AddressType addressType) {
        this.addressType = addressType;
    }

    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setInitialAddress(AddressBeforeCreating address) {
        this.initialAddress = address;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
        // The field is set before the hook runs, so the subclass sees the new value.
        onInteractableChanged();
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public abstract void onAddressChanged();
    
}
