/*
 * Extends the cached order with the main screen's fields, so one object holds both the retry data
 * and the form. The screen step lives in one enum field, and each step predicate tests one of its
 * values. Emptiness needs two things: the cleared flag still set and no saved order in the parent.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.Date;
import java.util.List;

/**
 * What the client had entered on the main screen (addresses, crew type, comment, requirements,
 * time, payment) and the step the screen was at, kept so the screen can be restored.
 */
public class OrderDraft extends OrderCache {

    public enum Step { IDLE, ADDRESS, ARRIVAL, REQUIREMENTS, PRE_ORDER, PAYMENT }

    private String cityId;
    private List<AddressBeforeCreating> addresses;
    private int crewTypeId;
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    private List<Requirement> requirements;
    private Date departureTime;
    private boolean useBonus;
    /**
     * The payment flags are separate booleans, and nothing here stops several of them being true
     * at once.
     */
    private boolean useCash;
    private boolean useCashless;
    private boolean useCard;
    private String cardId;
    /**
     * A new draft starts with cancelling allowed, at the idle step, and marked cleared.
     */
    private boolean cancelAllowed = true;
    private Step step = Step.IDLE;
    private boolean cleared = true;

    @Override
    public boolean isEmpty() {
        // Both conditions must hold, so either a saved order or a false cleared flag makes the
        // draft non-empty. The parent's isConfirmed calls isEmpty, so it picks up this override: a
        // draft with cleared false counts as confirmed even with no saved order.
        return cleared && super.isEmpty();
    }

    public boolean isCleared() {
        return cleared;
    }

    public String getCityId() {
        return cityId;
    }

    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public String getComment() {
        return comment;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public boolean isUseCash() {
        return useCash;
    }

    public boolean isUseCashless() {
        return useCashless;
    }

    public boolean isUseCard() {
        return useCard;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isCancelAllowed() {
        return cancelAllowed;
    }

    /** The order is to be paid from a chosen card automatically once it is created. */
    public boolean isAutoPayPending() {
        // Needs both the card flag and a non-empty card id; useCard true with cardId "" gives
        // false.
        return useCard && cardId != null && !cardId.isEmpty();
    }

    public boolean isIdleStep() {
        return step == Step.IDLE;
    }

    public boolean isAddressStep() {
        return step == Step.ADDRESS;
    }

    public boolean isArrivalStep() {
        return step == Step.ARRIVAL;
    }

    public boolean isRequirementsStep() {
        return step == Step.REQUIREMENTS;
    }

    public boolean isPreOrderStep() {
        return step == Step.PRE_ORDER;
    }

    public boolean isPaymentStep() {
        return step == Step.PAYMENT;
    }
}
