/*
 * Shows an alert whose message and button labels depend on the AccelerationStatus passed at
 * construction, and reports the pressed button to an AccelerationListener. onCreateView inflates
 * the layout, binds the four text views and only then fills them, because setupContent uses the
 * fields bindViews sets. onResume later sizes the window. The listener is read only when a button
 * is pressed, so setListener may come at any time before that.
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

/** Диалог ускорения заказа */
public class AccelerationDialog extends BaseDialogFragment {
    private AccelerationListener listener;

    private AccelerationStatus status;

    private TextView titleView;
    private TextView messageView;

    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Leaves status null; getMessage then returns an empty message and setupContent sets no button
     * labels.
     */
    public AccelerationDialog() {
    }

    public AccelerationDialog(AccelerationStatus status) {
        this.status = status;
    }

    private String getMessage() {
        if (status == AccelerationStatus.ACCELERATION_USED) {
            return getString(R.string.acceleration_dialog_used_msg);
        }

        if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
            return getString(R.string.acceleration_dialog_not_used_msg);
        }

        return "";
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.order_aborted_title);
        messageView = view.findViewById(R.id.order_aborted_msg);
        positiveButton = view.findViewById(R.id.order_negative_btn);
        negativeButton = view.findViewById(R.id.order_positive_btn);
    }

    private void onPositiveClicked(View view) {
        // With no listener set, the click neither reports nor closes, so the dialog stays open
        // until it is dismissed elsewhere.
        if (listener != null) {
            listener.onPositive();
            dismiss();
        }
    }

    private void onNegativeClicked(View view) {
        if (listener != null) {
            listener.onNegative();
            dismiss();
        }
    }

    private void setupContent() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(getMessage());

        // ACCELERATION_UNKNOWN, like a null status, falls through both branches and leaves the
        // labels as inflated.
        if (status == AccelerationStatus.ACCELERATION_USED) {
            positiveButton.setText(R.string.acceleration_dialog_used_positive);
            negativeButton.setText(R.string.acceleration_dialog_used_negative);
        } else if (status == AccelerationStatus.ACCELERATION_NOT_USED) {
            positiveButton.setText(R.string.acceleration_dialog_used_positive);
            negativeButton.setText(R.string.acceleration_dialog_not_used_positive);
        }

        positiveButton.setOnClickListener(this::onPositiveClicked);
        negativeButton.setOnClickListener(this::onNegativeClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acceleration, container, false);
        // The title bar is removed here, before the dialog's content is set, since a window
        // feature cannot be requested after that.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(cardLayout);
        setupContent();
        return cardLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px wide screen, and
            // only as much height as its content needs.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setListener(AccelerationListener listener) {
        this.listener = listener;
    }

    public enum AccelerationStatus {
        ACCELERATION_USED, ACCELERATION_NOT_USED, ACCELERATION_UNKNOWN
    }

    public interface AccelerationListener {
        void onPositive();

        void onNegative();
    }

}
