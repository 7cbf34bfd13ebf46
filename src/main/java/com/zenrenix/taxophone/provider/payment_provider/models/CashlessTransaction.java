package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/** A refill of the client's cashless account through the payment gate. */
@Keep
public class CashlessTransaction extends BaseTransaction {
}
