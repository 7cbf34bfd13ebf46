package com.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The payment choice of a created order while the client edits it, taken back into the order's
 * options once saved; with the discount of the order.
 */
public class PaymentOptionsForEdit extends PaymentOptions {

    private double discountForCurrentOrder;

    public PaymentOptionsForEdit(PaymentOptions options, double discountForCurrentOrder) {
        super(options);
        this.discountForCurrentOrder = discountForCurrentOrder;
    }

    /** The order's price after its discount. */
    public double getDiscountForCurrentOrder() {
        return discountForCurrentOrder;
    }

    /** Pays with the SberPay account with this id. */
    public void setUseSber(String cardId) {
        paymentType = TYPE_SBER;
        useCardId = cardId;
        selectedCardId = cardId;
        paymentTypeChanged = true;
    }
}
