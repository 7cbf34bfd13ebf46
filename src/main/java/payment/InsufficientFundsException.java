package payment;

/** A card payment failed: insufficient funds. */
public class InsufficientFundsException extends RuntimeException {

    public InsufficientFundsException() {
        super("insufficient funds");
    }
}
