/*
 * Tells the user that the order cost changed to a given amount and lets them confirm or cancel,
 * reporting the choice to an OrderCostChangedListener. The cost and the listener come through the
 * constructor. onCreateView inflates the layout and fills the title, the formatted message and
 * both buttons, keeping the cancel button so updateCancelTimer can later rewrite its label with a
 * countdown. Either button notifies the listener when one is set, then closes the dialog both
 * directly and by tag.
 */
package app.dialogs2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.utils.ScreenUtils;

import app.payments.PaymentManager;

import dialogs.BaseDialogFragment;

/** Диалог изменения стоимости заказа */
public class OrderCostChangedDialog extends BaseDialogFragment {
    private OrderCostChangedListener listener;

    private double cost;

    private TextView cancelButton;

    public OrderCostChangedDialog() {
    }

    public OrderCostChangedDialog(double cost, OrderCostChangedListener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    private String formatCostMessage() {
        String template = getString(R.string.order_cost_changed_dialog_msg);
        // The cost is first formatted with the currency format string from PaymentManager, then
        // dropped into the message template; if that format were "%.2f", a cost of 350.5 would
        // become "350.50".
        String cost_str = String.format(PaymentManager.getInstance().getCurrencyFormat(), this.cost);
        return String.format(template, cost_str);
    }

    private void bindViews(View view) {
        TaxophoneApplication application = TaxophoneApplication.getApplication();
        ((TextView) view.findViewById(R.id.order_aborted_title)).setText(R.string.dialog_alert_title);
        ((TextView) view.findViewById(R.id.order_aborted_msg)).setText(formatCostMessage());
        TextView confirmButton = view.findViewById(R.id.order_positive_btn);
        confirmButton.setText(R.string.activity_taxi_company_select_button);
        confirmButton.setOnClickListener(this::onConfirmClicked);

        // Kept as a field, unlike the other views, because updateCancelTimer rewrites its label
        // and colour after the view exists.
        cancelButton = view.findViewById(R.id.order_negative_btn);
        cancelButton.setTextColor(ContextCompat.getColor(application, R.color.accent));
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void onConfirmClicked(View view) {
        if (listener != null) {
            listener.onConfirmed();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancelled();
        }

        if (getDialog() != null) {
            getDialog().dismiss();
        }
        dismissByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, false);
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
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void updateCancelTimer(int time) {
        // Calls made before onCreateView has bound the button are ignored.
        if (cancelButton != null) {
            Context context = TaxophoneApplication.getApplication();
            // Formats in two passes. The %%s survives the first pass as %s, so with a cancel label
            // C and abbreviation S the template is "C (%s S)", and a time of 15 then gives "C (15
            // S)".
            String template = String.format("%s (%%s %s)",
                    context.getText(R.string.app_cancel),
                    context.getText(R.string.order_cost_timeout_dialog_second_abbr));
            cancelButton.setText(String.format(template, time));
            // The colour switches to the error colour and stays that way; only bindViews sets the
            // accent colour.
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.error_mark_color));
        }
    }

    public interface OrderCostChangedListener {
        void onCancelled();

        void onConfirmed();
    }
}
