package payment;

/** A card payment failed: the payment was cancelled. */
public class PaymentCancelledException extends RuntimeException {

    public PaymentCancelledException() {
        super("the payment was cancelled");
    }
}
