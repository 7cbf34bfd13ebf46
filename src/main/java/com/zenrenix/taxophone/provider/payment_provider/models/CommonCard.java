package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A card the payment gate answers with: a card being bound (CardForGate, with the authorization
 * to pass) or a card already stored (CardForStorage).
 */
@Keep
public class CommonCard {
}
