/*
 * Tells the client that an order was cancelled, with the reason when one was supplied, and offers
 * a single OK button. setReasonText or setReason must be called before the view is created,
 * because bindViews reads reasonText only once. OK reports onAborted to the listener and then
 * dismisses.
 */
package app.dialogs2;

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

public class OrderAbortedDialog extends BaseDialogFragment
{
	private OrderAbortedListener listener;

	private String reasonText;

	/**
	 * A non-empty reason fills the reason pattern through String.format; null or empty falls back
	 * to the generic cancelled warning. For the reason "no cars", the pattern's placeholder
	 * receives "no cars".
	 */
	private String buildReasonText()
	{
		if(reasonText != null && !reasonText.isEmpty())
		{
			return String.format(getString(R.string.order_history_item_canceled_reason), reasonText);
		}
		else
		{
			return getString(R.string.finish_order_cancelled_warning_msg);
		}
	}

	private void bindViews(View aView)
	{
		TextView lOrderAbortedTitleView = aView.findViewById(R.id.order_aborted_title);
		lOrderAbortedTitleView.setText(R.string.finish_order_cancelled_warning_title);
		TextView lOrderAbortedMsgView = aView.findViewById(R.id.order_aborted_msg);
		lOrderAbortedMsgView.setText(buildReasonText());

		TextView lOkButton = aView.findViewById(R.id.order_aborted_btn);
		lOkButton.setText(R.string.app_error_dialog_btn);
		lOkButton.setOnClickListener(this::onOkClicked);
	}

	/**
	 * Dismisses the dialog directly, then also passes the tag string to the base class's
	 * dismissByTag. Closing by back press does not call onAborted.
	 */
	private void onOkClicked(View v)
	{
		if (listener != null)
		{
			listener.onAborted();
		}

		if(getDialog() != null)
		{
			getDialog().dismiss();
		}

		dismissByTag("ORDER_ABORTED_DIALOG_TAG");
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
	 * 90% of the screen width, height wrapping the content, transparent background; skipped when
	 * there is no dialog window.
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

	public void setReasonText(String aReasonText)
	{
		reasonText = aReasonText;
	}

	public void setListener(OrderAbortedListener aListener)
	{
		listener = aListener;
	}

	public void setReason(String aReasonText)
	{
		// Same as setReasonText; it only takes effect before the view is built.
		setReasonText(aReasonText);
	}

	/** Heard when the client closes the dialog with its button. */
	public void setOnCloseListener(OrderAbortedListener aListener)
	{
		// Same as setListener; a later call to either replaces the earlier listener.
		setListener(aListener);
	}

	public interface OrderAbortedListener
	{
		void onAborted();
	}
}
