/*
 * Asks the client to confirm a phone number before paying, with the number shown through a mask.
 * buildMessage reads the stored number from AuthManager, formats it with a mask built from the
 * auth token and colours it within the message. Confirm reports onConfirmed and decline reports
 * onDismiss; both clear confirmed so the dismissal callback stays silent. Any other dismissal
 * reports onDismiss from the callback.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.auth.AuthManager;

import dialogs.BaseDialogFragment;

import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.auth_provider.internal.AuthProviderKeys;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.utils.StringUtils;

import ru.tinkoff.decoro.slots.Slot;

import ru.tinkoff.decoro.MaskImpl;

public class SberConfirmationDialog extends BaseDialogFragment
{
	private SberConfirmationListener listener;
	/**
	 * Stays true until confirm or decline is pressed. onDismiss reports to the listener only while it is
	 * true, so a confirmation is not followed by onDismiss.
	 */
	private boolean confirmed = true;

	public interface SberConfirmationListener
	{
		void onConfirmed();
		void onDismiss();
	}

	public SberConfirmationDialog()
	{
		super();
	}

	public SberConfirmationDialog(SberConfirmationListener aListener)
	{
		// The no-arg constructor leaves listener null, and then neither the buttons nor the
		// dismissal callback report anything.
		listener = aListener;
	}

	/**
	 * Returns null without a context; otherwise StringUtils.createColoredSpan receives the
	 * resolved colour value for the range from aIndex to aEnd.
	 */
	private SpannableStringBuilder buildColoredSpan(String aText, int aIndex, int aEnd)
	{
		if(getContext() != null)
		{
			return StringUtils.createColoredSpan(aText, aIndex, aEnd, ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
		}
		return null;
	}

	/**
	 * Returns null for null or empty input. Otherwise the auth token serves as the mask pattern:
	 * its SOURCE_PLACEHOLDER marks are swapped for TARGET_PLACEHOLDER, the decoro parser turns the
	 * result into slots, and the number is inserted into a terminated mask whose text is returned.
	 * A null token gives a mask with no slots.
	 */
	private String formatPhoneText(String aPhoneNumber)
	{
		if(!TextUtils.isEmpty(aPhoneNumber))
		{
			String lMarker = AuthManager.getInstance().getAuthToken();

			MaskImpl lMarkup =
					MaskImpl
						.createTerminated(lMarker == null ? new Slot[0] :
							new PhoneNumberUnderscoreSlotsParser()
								.parseSlots(lMarker.replace(AuthProviderKeys.SOURCE_PLACEHOLDER, AuthProviderKeys.TARGET_PLACEHOLDER))
							   );
			lMarkup.insertFront(aPhoneNumber);

			return lMarkup.toString();
		}
		return null;
	}

	/**
	 * confirmed is cleared before the listener runs, so the dismissal that follows stays silent.
	 * The dialog is dismissed directly, and the tag string is also passed to the base class's
	 * dismissByTag.
	 */
	private void onConfirmClicked(View aView)
	{
		confirmed = false;
		if(listener != null)
		{
			listener.onConfirmed();
		}

		if (getDialog() != null)
		{
			getDialog().dismiss();
		}

		dismissByTag("SBER_CONFIRMATION_DIALOG");
	}

	/**
	 * Reports onDismiss itself and then clears confirmed, so the dismissal callback does not
	 * report it a second time.
	 */
	private void onDeclineClicked(View aView)
	{
		if(listener != null)
		{
			listener.onDismiss();
		}
		confirmed = false;

		if (getDialog() != null)
		{
			getDialog().dismiss();
		}

		dismissByTag("SBER_CONFIRMATION_DIALOG");
	}

	/**
	 * The confirm action is bound to the layout's positive button and decline to the neutral one.
	 */
	private void bindViews(View aView)
	{
		TextView lOrderAbortedTitleView = aView.findViewById(R.id.order_aborted_title);
		lOrderAbortedTitleView.setText(R.string.spber_pay_phone_confirmation_dialog_title);
		TextView lOrderAbortedMsgView = aView.findViewById(R.id.order_aborted_msg);
		lOrderAbortedMsgView.setText(buildMessage());

		TextView lConfirmButton = aView.findViewById(R.id.order_positive_btn);
		lConfirmButton.setText(R.string.spber_pay_phone_confirmation_dialog_negative);
		lConfirmButton.setOnClickListener(this::onConfirmClicked);

		TextView lDeclineButton = aView.findViewById(R.id.order_neutral_btn);
		lDeclineButton.setText(R.string.validate_close);
		lDeclineButton.setOnClickListener(this::onDeclineClicked);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
							 Bundle aSavedInstanceState)
	{
		View lView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sber_confirmation, aContainer, false);

		if(getDialog() != null)
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		bindViews(lView);
		return lView;
	}

	/**
	 * Reports only dismissals not started by the two buttons, such as a back press.
	 */
	@Override
	public void onDismiss(DialogInterface aDialog)
	{
		if (listener != null && confirmed)
		{
			listener.onDismiss();
		}
		super.onDismiss(aDialog);
	}

	@Override
	public void onResume()
	{
		// Width 90% of the screen, height wrapping the content, transparent background; skipped
		// without a dialog window.
		super.onResume();
		if (getDialog() == null || getDialog().getWindow() == null)
			return;

		WindowManager.LayoutParams lParams = getDialog().getWindow().getAttributes();

		lParams.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getDialog().getWindow().setAttributes(lParams);

		//Обнуляем стандартный стиль
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Returns null, leaving the message view empty, when there is no context or no stored number.
	 * The colour runs from the number's first character to the end of the message: for "Pay from
	 * %s?" with "+7 900", the number starts at index 9 and the span covers "+7 900?". If the
	 * number cannot be found, the whole message is coloured.
	 */
	protected SpannableStringBuilder buildMessage()
	{
		if(getContext() == null)
		{
			return null;
		}

		String lMessagePattern = getContext().getString(R.string.spber_pay_phone_confirmation_dialog_msg);
		String lFormattedPhone  = formatPhoneText(AuthManager.getInstance().getStoredToken());

		if(lFormattedPhone == null)
		{
			return null;
		}

		String lMessage = String.format(lMessagePattern, lFormattedPhone);
		int lIndex = lMessage.indexOf(lFormattedPhone);

		if(lIndex != -1)
		{
			return buildColoredSpan(lMessage, lIndex, lMessage.length());
		}

		return buildColoredSpan(lMessage, 0, lMessage.length());
	}
}
