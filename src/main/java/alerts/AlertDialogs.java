package alerts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.UUID;

import dialogs.BaseDialogFragment;

/**
 * The app's plain alerts: title, message, up to three buttons, shown as a dialog fragment under a
 * tag so it can be closed by that tag later. The built alert is this fragment.
 */
public class AlertDialogs extends BaseDialogFragment {

    private AlertDialogBuilder builder;

    public AlertDialogs() {
    }

    /** A button or dismissal action of an alert. */
    public interface Callback {
        void onConfirm();
    }

    /** Closes the alert shown under the tag. */
    public static void dismiss(FragmentManager fragmentManager, String tag) {
        BaseDialogFragment.dismissByTag(fragmentManager, tag);
    }

    public static class AlertDialogBuilder {

        private final AppCompatActivity activity;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private Callback positiveCallback;
        private Callback negativeCallback;
        private Callback neutralCallback;
        private CharSequence customText;
        private Callback customCallback;
        private Callback dismissCallback;
        private Callback cancelCallback;
        private int positiveTextColor;
        private int neutralTextColor;
        private boolean cancelable = true;

        public AlertDialogBuilder(AppCompatActivity activity) {
            this.activity = activity;
        }

        /** A tag of its own for a screen's alerts, made once by the screen and kept to close them. */
        public static String tag() {
            return generateTag();
        }

        /** A fresh tag for an alert that nobody closes by tag. */
        public static String generateTag() {
            return UUID.randomUUID().toString();
        }

        public AlertDialogBuilder setTitle(int titleRes) {
            title = activity.getString(titleRes);
            return this;
        }

        public AlertDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AlertDialogBuilder setMessage(int messageRes) {
            message = activity.getString(messageRes);
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setPositiveButton(int textRes, Callback callback) {
            return setPositiveButton(activity.getString(textRes), callback);
        }

        public AlertDialogBuilder setPositiveButton(CharSequence text, Callback callback) {
            positiveText = text;
            positiveCallback = callback;
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int textRes, Callback callback) {
            negativeText = activity.getString(textRes);
            negativeCallback = callback;
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int textRes, Callback callback) {
            neutralText = activity.getString(textRes);
            neutralCallback = callback;
            return this;
        }

        /** A further button, laid out under the message, beside the three standard ones. */
        public AlertDialogBuilder setCustomButton(int textRes, Callback callback) {
            return setCustomButton(activity.getString(textRes), callback);
        }

        public AlertDialogBuilder setCustomButton(CharSequence text, Callback callback) {
            customText = text;
            customCallback = callback;
            return this;
        }

        public AlertDialogBuilder setPositiveButtonTextColor(int colorRes) {
            positiveTextColor = colorRes;
            return this;
        }

        public AlertDialogBuilder setNeutralButtonTextColor(int colorRes) {
            neutralTextColor = colorRes;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Runs whenever the alert closes: by a button, by back press or by an outside tap. */
        public AlertDialogBuilder setOnDismissListener(Callback callback) {
            dismissCallback = callback;
            return this;
        }

        /** Runs only when the user cancels the alert (back press or outside tap). */
        public AlertDialogBuilder setOnCancelListener(Callback callback) {
            cancelCallback = callback;
            return this;
        }

        /**
         * Shows the alert under the tag (a fresh one when null), replacing one already shown under
         * the same tag. Nothing is shown once the activity's state is saved.
         */
        public void show(String tag) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager.isStateSaved()) {
                return;
            }
            String dialogTag = tag != null ? tag : generateTag();
            BaseDialogFragment.dismissByTag(fragmentManager, dialogTag);
            create(dialogTag).show(fragmentManager, dialogTag);
        }

        /** Builds the alert's fragment without showing it; the caller shows it under the tag. */
        public AlertDialogs create(String tag) {
            AlertDialogs fragment = new AlertDialogs();
            fragment.builder = this;
            fragment.setCancelable(cancelable);
            return fragment;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (builder == null) {
            // Recreated by the system without its builder: nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext())
                .setTitle(builder.title)
                .setMessage(builder.message);
        if (builder.positiveText != null) {
            dialogBuilder.setPositiveButton(builder.positiveText, (d, which) -> run(builder.positiveCallback));
        }
        if (builder.negativeText != null) {
            dialogBuilder.setNegativeButton(builder.negativeText, (d, which) -> run(builder.negativeCallback));
        }
        if (builder.neutralText != null) {
            dialogBuilder.setNeutralButton(builder.neutralText, (d, which) -> run(builder.neutralCallback));
        }
        if (builder.customText != null) {
            Button customButton = new Button(requireContext());
            customButton.setText(builder.customText);
            customButton.setOnClickListener(v -> {
                run(builder.customCallback);
                dismissAllowingStateLoss();
            });
            dialogBuilder.setView(customButton);
        }
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        dialog.setOnShowListener(d -> tintButtons(dialog));
        return dialog;
    }

    private void tintButtons(AlertDialog dialog) {
        tint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), builder.positiveTextColor);
        tint(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), builder.neutralTextColor);
    }

    private void tint(Button button, int colorRes) {
        if (button != null && colorRes != 0) {
            button.setTextColor(ContextCompat.getColor(requireContext(), colorRes));
        }
    }

    private static void run(Callback callback) {
        if (callback != null) {
            callback.onConfirm();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (builder != null) {
            run(builder.cancelCallback);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (builder != null) {
            run(builder.dismissCallback);
        }
    }
}
