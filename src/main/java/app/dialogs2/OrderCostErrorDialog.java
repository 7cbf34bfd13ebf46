/*
 * Reports that the order cost could not be worked out and offers retry or cancel, passing the
 * choice to an optional OrderCostErrorListener. It inflates the same dialog_order_cost layout and
 * view ids as OrderCostChangedDialog, filling the title, the message and both buttons in bindViews
 * during onCreateView. onResume sizes the window. Each button notifies the listener when one is
 * set and then closes the dialog.
 */
package app.dialogs2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;

import dialogs.BaseDialogFragment;

/** Диалог ошибки расчёта стоимости заказа */
public class OrderCostErrorDialog extends BaseDialogFragment {
    private OrderCostErrorListener listener;

    /**
     * Leaves the listener null, so both buttons only close the dialog.
     */
    public OrderCostErrorDialog() {
    }

    public OrderCostErrorDialog(OrderCostErrorListener listener) {
        this.listener = listener;
    }

    private void bindViews(View view) {
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.order_cost_error_dialog_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(R.string.order_cost_error_dialog_msg);
        TextView btnNegative = view.findViewById(R.id.order_negative_btn);
        btnNegative.setText(R.string.app_error_dialog_btn);
        btnNegative.setOnClickListener(this::onNegativeClicked);
        // The view with id order_positive_btn triggers onRetry; order_negative_btn triggers
        // onCancelled.
        TextView btnPositive = view.findViewById(R.id.order_positive_btn);
        btnPositive.setText(R.string.chat_msg_send_error_repeat);
        btnPositive.setOnClickListener(this::onPositiveClicked);
    }

    private void onNegativeClicked(View view) {
        if (listener != null) {
            listener.onCancelled();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // After the direct dismissal, this uses the same tag string as OrderCostChangedDialog.
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onPositiveClicked(View view) {
        if (listener != null) {
            listener.onRetry();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, false);
        // The title bar is removed before the dialog's content is set, as Android requires for
        // window features.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Same sizing as the other dialogs here: 90% of the screen width, with the height
            // wrapped to the content.
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface OrderCostErrorListener {
        void onRetry();

        void onCancelled();
    }
}
