/*
 * Tells the client that cancelling the order failed, using fixed alert title, message and OK text.
 * The OK handler calls only the fragment's dismiss and reports nothing itself. Closing by OK, back
 * press or any other route reaches onDismiss, which passes the event to the listener if one is
 * set.
 */
package app.dialogs2;

import android.content.DialogInterface;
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

/**
 * Single-button alert that reuses the order-aborted layout. The listener hears onDismiss once, from
 * the dismissal callback, which the OK button leads to as well.
 */
public class OrderCancelErrorDialog extends BaseDialogFragment
{
	private OrderCancelErrorListener listener;

	/**
	 * All texts come from fixed string resources, so nothing has to be set on the dialog before it
	 * is shown.
	 */
	private void bindViews(View aView)
	{
		TextView lOrderAbortedTitleView = aView.findViewById(R.id.order_aborted_title);
		lOrderAbortedTitleView.setText(R.string.dialog_alert_title);

		TextView lOrderAbortedMsgView = aView.findViewById(R.id.order_aborted_msg);
		lOrderAbortedMsgView.setText(R.string.order_cancel_error_dialog_msg);

		TextView lOkButton = aView.findViewById(R.id.order_aborted_btn);
		lOkButton.setText(R.string.app_error_dialog_btn);
		lOkButton.setOnClickListener(this::onOkClicked);
	}

	/**
	 * dismiss() goes through DialogFragment, so onDismiss below runs and does the reporting.
	 */
	private void onOkClicked(View aView)
	{
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		View lView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_aborted, aContainer, false);

		if(getDialog() != null)
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		bindViews(lView);
		return lView;
	}

	/**
	 * Without a listener only the base class runs.
	 */
	@Override
	public void onDismiss(DialogInterface aDialog)
	{
		if (listener != null)
		{
			listener.onDismiss();
		}
		super.onDismiss(aDialog);
	}

	/**
	 * Width is 90% of ScreenUtils' screen width, cast down, the height wraps the content, and the
	 * background is made transparent.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(getDialog() == null || getDialog().getWindow() == null)
			return;

		WindowManager.LayoutParams lParams = getDialog().getWindow().getAttributes();
		lParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getDialog().getWindow().setAttributes(lParams);

		//Обнуляем стандартный стиль
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setListener(OrderCancelErrorListener aListener)
	{
		listener = aListener;
	}

	/** Heard when the client confirms the dialog (or it is dismissed). */
	public void setOnConfirmListener(OrderCancelErrorListener aListener)
	{
		// Only an alias for setListener.
		setListener(aListener);
	}

	public interface OrderCancelErrorListener
	{
		void onDismiss();
	}
}
