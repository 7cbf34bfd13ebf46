package payment;

/** A card payment failed: the card's spending limit is reached. */
public class CardSpendingLimitException extends RuntimeException {

    public CardSpendingLimitException() {
        super("the card's spending limit is reached");
    }
}
