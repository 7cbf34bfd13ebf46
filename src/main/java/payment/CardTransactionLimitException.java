package payment;

/** A card payment failed: the card's transaction limit is reached. */
public class CardTransactionLimitException extends RuntimeException {

    public CardTransactionLimitException() {
        super("the card's transaction limit is reached");
    }
}
