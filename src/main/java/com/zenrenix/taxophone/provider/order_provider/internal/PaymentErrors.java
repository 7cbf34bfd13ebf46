/*
 * Turns a failure code from the payment gate into a new exception, which it returns rather than
 * throws, so the caller decides how to raise or report it. Codes are matched exactly and
 * case-sensitively. A null code and any code not listed give RequestFailedException.
 */
package com.zenrenix.taxophone.provider.order_provider.internal;

import payment.CardBlockedException;
import payment.CardExpiredException;
import payment.CardSpendingLimitException;
import payment.CardTransactionLimitException;
import payment.FraudSuspectedException;
import payment.HoldDisabledException;
import payment.InsufficientFundsException;
import payment.InsufficientWithdrawalFundsException;
import payment.InternalErrorException;
import payment.InvalidTokenException;
import payment.PaymentCancelledException;
import payment.RequestFailedException;

/** Maps the payment gate's failure codes to the errors the payment screens show. */
public final class PaymentErrors {

    private PaymentErrors() {
    }

    /**
     * The number becomes decimal digits (5 becomes "5"), which match none of the text codes, so
     * this overload always yields RequestFailedException.
     */
    public static Exception fromFailedCode(int code) {
        return fromFailedCode(String.valueOf(code));
    }

    public static Exception fromFailedCode(String code) {
        // Checked before the switch, because switching on a null string throws
        // NullPointerException.
        if (code == null) {
            return new RequestFailedException();
        }
        switch (code) {
            case "card_blocked":
                return new CardBlockedException();
            case "card_expired":
                return new CardExpiredException();
            case "card_spending_limit":
                return new CardSpendingLimitException();
            case "card_transaction_limit":
                return new CardTransactionLimitException();
            case "fraud_suspected":
                return new FraudSuspectedException();
            case "hold_disabled":
                return new HoldDisabledException();
            case "insufficient_funds":
                return new InsufficientFundsException();
            case "insufficient_withdrawal_funds":
                return new InsufficientWithdrawalFundsException();
            case "internal_error":
                return new InternalErrorException();
            case "invalid_token":
                return new InvalidTokenException();
            case "cancelled":
                return new PaymentCancelledException();
            // Also reached by "CARD_BLOCKED" and any other spelling that differs only in case.
            default:
                return new RequestFailedException();
        }
    }
}
