/*
 * Declares three callbacks that a cancel reason screen can raise: back, retry and dismiss.
 */
package cancelreason;

public interface CancelReasonActions {
    void onBack();

    void onRetry();

    void onDismiss();
}
