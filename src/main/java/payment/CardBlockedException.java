package payment;

/** A card payment failed: the card is blocked. */
public class CardBlockedException extends RuntimeException {

    public CardBlockedException() {
        super("the card is blocked");
    }
}
