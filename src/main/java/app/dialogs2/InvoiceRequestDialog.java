/*
 * Shows one of three invoice-request outcomes in a dialog: a missing email, a failed request or a
 * success. The state comes from the constructor and defaults to UNKNOWN. bindViews picks the
 * header, message and button texts for that state and wires the buttons. Each button reports
 * through InvoiceRequestListener and then dismisses. onCreateDialog drops the title bar and
 * onResume sizes the window.
 */
package app.dialogs2;

import android.app.Dialog;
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

public class InvoiceRequestDialog extends BaseDialogFragment
{
	/**
	 * While this is null, every button does nothing, not even dismiss, because each handler
	 * dismisses only inside its listener check.
	 */
	private InvoiceRequestListener listener;
	private InvoiceRequestState state = InvoiceRequestState.UNKNOWN;

	public InvoiceRequestDialog()
	{

	}

	/**
	 * The only place the state is set; nothing changes it afterwards.
	 */
	public InvoiceRequestDialog(InvoiceRequestState state)
	{
		this.state = state;
	}

	public enum InvoiceRequestState
	{
		NO_MAIL_ERROR,
		REQUEST_ERROR,
		REQUEST_SUCCESS,
		UNKNOWN
	}

	/**
	 * Retry from the error state reports onSelect(true, false).
	 */
	private void onRetryClicked(View aView)
	{
		if(listener != null)
		{
			listener.onSelect(true, false);

			Dialog lDialog = getDialog();

			if(lDialog != null)
			{
				lDialog.dismiss();
			}
		}
	}

	private void bindViews(View aView)
	{
		TextView headerView = aView.findViewById(R.id.no_mail_dialog_header);
		TextView messageView = aView.findViewById(R.id.no_mail_dialog_msg);
		TextView cancelButton = aView.findViewById(R.id.no_mail_dialog_negative);
		TextView positiveButton = aView.findViewById(R.id.no_mail_dialog_positive);

		// UNKNOWN falls to default, which keeps the layout's own texts and sets no click listener
		// on either button.
		switch (state)
		{
			case NO_MAIL_ERROR:
			{
				headerView.setText(R.string.dialog_about_unable_to_cancel_order_title);
				messageView.setText(R.string.no_mail_dialog_msg);

				cancelButton.setText(R.string.app_cancel);
				positiveButton.setText(R.string.dialog_change_vtm_btn);

				cancelButton.setOnClickListener(this::onCancelClicked);
				positiveButton.setOnClickListener(this::onSendEmailClicked);
				break;
			}

			case REQUEST_SUCCESS:
			{
				headerView.setText(R.string.invoice_request_dialog_title);
				messageView.setText(R.string.invoice_request_dialog_msg);

				// The success state has one button, so the negative one is cleared and removed
				// from the layout with GONE.
				cancelButton.setText(null);
				cancelButton.setVisibility(View.GONE);

				positiveButton.setText(R.string.app_error_dialog_btn);
				positiveButton.setOnClickListener(this::onSuccessOkClicked);
				break;
			}

			case REQUEST_ERROR:
			{
				headerView.setText(R.string.dialog_about_unable_to_cancel_order_title);
				messageView.setText(R.string.invoice_request_dialog_error_msg);

				cancelButton.setText(R.string.app_cancel);
				positiveButton.setText(R.string.chat_msg_send_error_repeat);

				cancelButton.setOnClickListener(this::onErrorCancelClicked);
				positiveButton.setOnClickListener(this::onRetryClicked);

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Bound in the no-mail state; it does the same as onErrorCancelClicked and reports onClose.
	 */
	private void onCancelClicked(View aView)
	{
		if(listener != null)
		{
			listener.onClose();

			Dialog lDialog = getDialog();

			if(lDialog != null)
			{
				lDialog.dismiss();
			}
		}
	}

	/**
	 * The no-mail state's positive button reports onSelect(false, true), asking for an email.
	 */
	private void onSendEmailClicked(View aView)
	{
		if(listener != null)
		{
			listener.onSelect(false, true);

			Dialog lDialog = getDialog();

			if(lDialog != null)
			{
				lDialog.dismiss();
			}
		}
	}

	/**
	 * Acknowledging success reports onSelect(false, false): neither retry nor email.
	 */
	private void onSuccessOkClicked(View aView)
	{
		if(listener != null)
		{
			listener.onSelect(false, false);

			Dialog lDialog = getDialog();

			if(lDialog != null)
			{
				lDialog.dismiss();
			}
		}
	}

	private void onErrorCancelClicked(View aView)
	{
		if(listener != null)
		{
			listener.onClose();

			Dialog lDialog = getDialog();

			if(lDialog != null)
			{
				lDialog.dismiss();
			}
		}
	}

	/**
	 * Fails at once if there is no activity. The title bar is dropped on the window of the dialog
	 * the base class builds, before any content is set.
	 */
	@Override
	public Dialog onCreateDialog(Bundle aSavedInstanceState)
	{
		if(getActivity() == null)
		{
			throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
		}

		Dialog lDialog = super.onCreateDialog(aSavedInstanceState);
		Window lWindow = lDialog.getWindow();

		if(lWindow != null)
		{
			lWindow.requestFeature(Window.FEATURE_NO_TITLE);
		}
		return lDialog;
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		View lView = aInflater.inflate(R.layout.dialog_invoice_request_layout, aContainer, false);
		bindViews(lView);
		return lView;
	}

	/**
	 * Same sizing as the other dialogs: 90% of the screen width, cast down (720 px gives 648),
	 * height wrapping the content, and a transparent background.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Dialog lDialog = getDialog();
		if(lDialog == null)
			return;

		Window lWindow = lDialog.getWindow();
		if(lWindow == null)
			return;

		WindowManager.LayoutParams lParams = lWindow.getAttributes();
		lParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		lWindow.setAttributes(lParams);

		if(getDialog().getWindow() != null)
		{
			//Обнуляем стандартный стиль
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		}
	}

	public void setListener(InvoiceRequestListener aListener)
	{
		listener = aListener;
	}

	public interface InvoiceRequestListener
	{
		void onSelect(boolean retry, boolean sendEmail);

		void onClose();
	}
}
