package payment;

/** A card payment failed: the bank suspects fraud. */
public class FraudSuspectedException extends RuntimeException {

    public FraudSuspectedException() {
        super("the bank suspects fraud");
    }
}
