package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/** Tips paid to a driver through the payment gate. */
@Keep
public class TipsTransaction extends BaseTransaction {
}
