package payment;

/** A card payment failed: the card has expired. */
public class CardExpiredException extends RuntimeException {

    public CardExpiredException() {
        super("the card has expired");
    }
}
