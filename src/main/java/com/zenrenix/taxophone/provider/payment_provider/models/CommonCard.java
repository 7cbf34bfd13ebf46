package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/** A card as bound to the gate: the gate's answer to a binding (authorization to pass). */
@Keep
public class CommonCard extends CardForGate {

    public CommonCard() {
        super("", "", "", "");
    }
}
