/*
 * Keeps the crew type chosen for new orders in one shared instance created eagerly.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/** What a new order starts from: the crew type chosen last. */
public final class UncreatedOrderTemplate {

    private static final UncreatedOrderTemplate INSTANCE = new UncreatedOrderTemplate();

    private CrewType crewType;

    private UncreatedOrderTemplate() {
    }

    public static UncreatedOrderTemplate getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so writes from several threads pass through the instance's lock.
     */
    public synchronized void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }
}
