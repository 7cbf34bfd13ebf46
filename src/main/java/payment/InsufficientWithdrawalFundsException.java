package payment;

/** A card payment failed: insufficient funds for the withdrawal. */
public class InsufficientWithdrawalFundsException extends RuntimeException {

    public InsufficientWithdrawalFundsException() {
        super("insufficient funds for the withdrawal");
    }
}
