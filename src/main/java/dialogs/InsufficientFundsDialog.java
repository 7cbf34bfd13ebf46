package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;

/**
 * Tells the client that the account lacks the funds for the order. When the account can be
 * topped up (from a bank card, or by withdrawal) the dialog offers it; when the order may go on
 * without it, the client can decline.
 */
public class InsufficientFundsDialog extends BaseDialogFragment {

    public interface Listener {
        /** The client chose to top up the account. */
        void onFillFunds();

        /** The client closed the dialog without topping up. */
        void onDismiss();
    }

    private Listener listener;
    private boolean withdrawalAvailable;
    private boolean cardAvailable;
    private boolean cancelAllowed;
    private String clientName;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWithdrawalAvailable(boolean withdrawalAvailable) {
        this.withdrawalAvailable = withdrawalAvailable;
    }

    public void setCardAvailable(boolean cardAvailable) {
        this.cardAvailable = cardAvailable;
    }

    public void setCancelAllowed(boolean cancelAllowed) {
        this.cancelAllowed = cancelAllowed;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.payment_error_insufficient_funds);
        if (!TextUtils.isEmpty(clientName)) {
            builder.setMessage(clientName);
        }
        boolean canFill = cardAvailable || withdrawalAvailable;
        if (canFill) {
            builder.setPositiveButton(R.string.add_funds_bnt_title, (d, which) -> {
                if (listener != null) {
                    listener.onFillFunds();
                }
            });
        }
        if (cancelAllowed || !canFill) {
            builder.setNegativeButton(canFill ? R.string.app_cancel : R.string.app_ok, (d, which) -> {
                if (listener != null) {
                    listener.onDismiss();
                }
            });
        }
        return builder.create();
    }
}
