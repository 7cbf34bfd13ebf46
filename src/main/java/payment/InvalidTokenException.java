package payment;

/** A card payment failed: the payment token is not valid. */
public class InvalidTokenException extends RuntimeException {

    public InvalidTokenException() {
        super("the payment token is not valid");
    }
}
