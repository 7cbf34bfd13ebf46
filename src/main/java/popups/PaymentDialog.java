package popups;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

/**
 * The dialog a special-transport bundle shows when its payment is not enough: the client may open
 * the bundle to top up or cancel.
 */
public final class PaymentDialog {

    /** What the client chose in the dialog. */
    public interface BundleListener {
        void onCancel();

        void onOpenBundle();
    }

    private PaymentDialog() {
    }

    /** Shows the dialog; the top-up choice is offered only when the bank card can refill. */
    public static void show(Context context, boolean insufficientFunds, boolean canRefillByCard, BundleListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(insufficientFunds ? R.string.payment_error_insufficient_funds : R.string.insufficient_funds_payment_error)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        if (canRefillByCard) {
            builder.setPositiveButton(R.string.add_funds_bnt_title, (dialog, which) -> {
                if (listener != null) {
                    listener.onOpenBundle();
                }
            });
        }
        builder.show();
    }
}
