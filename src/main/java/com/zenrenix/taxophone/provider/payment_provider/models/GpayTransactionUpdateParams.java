package com.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/** Body of a wallet-payment transaction update. */
@Keep
public class GpayTransactionUpdateParams {
}
