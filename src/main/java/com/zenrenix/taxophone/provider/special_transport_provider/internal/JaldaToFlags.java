package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.client.ClientInfoRepository;
import app.melmeza.JaldaToOrderManager;
import app.settings.CrewTypeRepository;

/** Whether special transport (bundles of special-vehicle orders) can be used now. */
public final class JaldaToFlags {

    private JaldaToFlags() {
    }

    /** The client's account may order special transport. */
    public static boolean isJaldaToEnabled() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.isCanUseJaldaTo();
    }

    /** The operator offers special transport crew types. */
    public static boolean isJaldaToSupported() {
        return CrewTypeRepository.getInstance().isSpecialOrderEnabled();
    }

    public static boolean isJaldaToAvailable() {
        return isJaldaToEnabled() && isJaldaToSupported();
    }

    /** A bundle can be made: special transport is available and no bundle is open. */
    public static boolean isBundleAvailable() {
        return isJaldaToAvailable() && !isBundleActive();
    }

    /** The client has a bundle in progress. */
    public static boolean isBundleActive() {
        return JaldaToOrderManager.getInstance().getOrderBundle() != null;
    }
}
