package payment;

/** A card payment failed: the payment gate failed. */
public class InternalErrorException extends RuntimeException {

    public InternalErrorException() {
        super("the payment gate failed");
    }
}
