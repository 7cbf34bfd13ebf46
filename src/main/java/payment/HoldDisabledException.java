package payment;

/** A card payment failed: holding funds is not allowed for the card. */
public class HoldDisabledException extends RuntimeException {

    public HoldDisabledException() {
        super("holding funds is not allowed for the card");
    }
}
