package payment;

/** A card payment failed: the payment request failed. */
public class RequestFailedException extends RuntimeException {

    public RequestFailedException() {
        super("the payment request failed");
    }
}
