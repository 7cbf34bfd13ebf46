/*
 * Shows a card agreement prompt in a dialog where OK only submits once the client has ticked a
 * checkbox, and a link view fetches an agreement address on demand and then opens it. onCreateView
 * binds the views and setupViews wires listeners and colours. Touching the link either starts an
 * RxJava request on the io scheduler, with its result handled on the main thread, or opens the
 * address already held in linkUrl. Outcomes go to one CardAgreementListener: onAgreed with
 * agreementCode from OK, onAccepted from cancel, onError with a string resource id, and onDismiss
 * from the dismissal callback unless OK cleared notifyOnDismiss.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import app.payments.PaymentManager;

import dialogs.BaseDialogFragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.activities.AgreementActivity;

import logging.ErrorLogger;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.disposables.Disposable;

public class CardAgreementDialog extends BaseDialogFragment
{
	/**
	 * Colour resource ids, not colour values; setLinkColor resolves them against the context. The
	 * link shows linkColor at rest, linkVisitedColor once a web address is opened, and
	 * disabledColor when opening throws.
	 */
	private static final int linkColor = R.color.hyperlink_color;
	private static final int linkVisitedColor = R.color.hyperlink_visited_color;
	private static final int disabledColor = R.color.disabled_marker_color;

	private CardAgreementListener listener;
	private AppCompatCheckBox checkBox;
	private TextView promptView;

	private TextView linkView;
	private View cancelButton;
	private TextView okButton;

	/**
	 * Null or empty until a load succeeds; onLinkTouched uses it to choose between fetching and
	 * opening. Stored trimmed.
	 */
	private String linkUrl;
	/**
	 * Kept so onDismiss can dispose a request still in flight; each new load overwrites it.
	 */
	private Disposable request;
	/**
	 * Set through setAgreementCode and handed to onAgreed unchanged; null if never set.
	 */
	private String agreementCode;
	private ProgressBar progress;
	/**
	 * Made visible while a link load runs and hidden again by setControlsEnabled(true).
	 */
	private View controlsLock;
	/**
	 * Cleared by OK so that the agreement is not followed by an onDismiss report. It is cleared
	 * only once canSubmit passes.
	 */
	private boolean notifyOnDismiss = true;

	private void underlineLink()
	{
		int lLinkFlags = linkView.getPaintFlags();
		lLinkFlags = lLinkFlags | Paint.UNDERLINE_TEXT_FLAG;
		linkView.setPaintFlags(lLinkFlags);
	}

	/**
	 * DOWN underlines the link and UP removes the underline, giving press feedback; any other
	 * action, such as MOVE or CANCEL, leaves the flags unchanged.
	 */
	private void onLinkTouchAction(MotionEvent aEvent)
	{
		int lAction = aEvent.getAction();

		if(lAction == MotionEvent.ACTION_DOWN)
		{
			underlineLink();
		}
		else if(lAction == MotionEvent.ACTION_UP)
		{
			removeLinkUnderline();
		}
	}

	private void removeLinkUnderline()
	{
		int lLinkFlags = linkView.getPaintFlags();
		lLinkFlags = lLinkFlags & ~Paint.UNDERLINE_TEXT_FLAG;
		linkView.setPaintFlags(lLinkFlags);
	}

	private void bindViews(View aView)
	{
		checkBox = aView.findViewById(R.id.card_agreement_check);
		promptView = aView.findViewById(R.id.card_agreement_prompt);
		linkView = aView.findViewById(R.id.card_agreement_link);
		okButton = aView.findViewById(R.id.card_agreement_ok);
		cancelButton = aView.findViewById(R.id.card_agreement_cancel);
		progress = aView.findViewById(R.id.card_agreement_link_progress);
		controlsLock = aView.findViewById(R.id.controls_lock);
	}

	/**
	 * Returns without change if any of the five views failed to bind. Otherwise OK starts grey and
	 * disabled while the checkbox and prompt are enabled. Later steps in setupViews and
	 * enableControls enable the OK button again, so canSubmit is what keeps OK from submitting
	 * while the box is unchecked.
	 */
	private void enableOkIfReady()
	{
		if(checkBox == null || linkView == null || okButton == null || cancelButton == null || promptView == null)
			return;

		setOkEnabled(false);
		checkBox.setEnabled(true);
		promptView.setEnabled(true);
	}

	private void onCheckChanged(CompoundButton aButton, boolean isChecked)
	{
		setOkEnabled(isChecked);
	}

	/**
	 * Acts only on ACTION_UP, so one tap loads or opens once. With no saved address it shows the
	 * spinner, locks the controls and starts loadLink; otherwise it opens linkUrl directly.
	 * Returning true consumes every event, so no click listener on the view runs.
	 */
	private boolean onLinkTouched(View aView, MotionEvent aEvent)
	{
		onLinkTouchAction(aEvent);

		if(aEvent.getAction() == MotionEvent.ACTION_UP)
		{
			if(linkUrl == null || linkUrl.isEmpty())
			{
				progress.setVisibility(View.VISIBLE);
				setControlsEnabled(false);
				loadLink();
			}
			else
			{
				openLink();
			}
		}
		return true;
	}

	/**
	 * Reports onAccepted, not onAgreed, and leaves notifyOnDismiss set, so the listener also gets
	 * onDismiss when the dismissal callback runs.
	 */
	private void onCancelClicked(View aView)
	{
		if(listener != null)
			listener.onAccepted();

		dismissDialog();
	}

	/**
	 * With the box unchecked, no listener or no dialog, the tap is ignored and the dialog stays
	 * open. Clearing notifyOnDismiss before dismissing stops onDismiss from following onAgreed.
	 */
	private void onOkClicked(View aView)
	{
		if(!canSubmit())
			return;

		notifyOnDismiss = false;

		if(listener != null)
			listener.onAgreed(agreementCode);

		dismissDialog();
	}

	private void onPromptClicked(View aView)
	{
		toggleCheck();
	}

	/**
	 * The fetch runs on the io scheduler, and both callbacks run on the main thread, where they
	 * may touch views.
	 */
	private void loadLink()
	{
		request = PaymentManager.getInstance()
								.createAuthSingle()
								.subscribeOn(Schedulers.io())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(this::onLinkLoaded, this::onLoadError);
	}

	/**
	 * Undoes what onLinkTouched set up before loading: it unlocks the controls, hides the spinner
	 * and restores the link colour. It then reports the generic error string and logs the
	 * throwable. linkUrl is left as it was, so the next tap fetches again.
	 */
	private void onLoadError(Throwable aError)
	{
		setControlsEnabled(true);
		progress.setVisibility(View.GONE);
		setLinkColor(linkColor);

		notifyError();

		ErrorLogger.getInstance().log(aError);
	}

	/**
	 * The address is saved before openLink reads it. The empty test runs on the untrimmed value:
	 * for "  " isEmpty is false, so openLink runs, finds the trimmed linkUrl empty and reports the
	 * generic error instead of the empty-link string.
	 */
	private void onLinkLoaded(String aUrl)
	{
		progress.setVisibility(View.GONE);
		saveLink(aUrl);
		setLinkColor(linkColor);
		setControlsEnabled(true);
		enableControls();

		if(!TextUtils.isEmpty(aUrl))
		{
			openLink();
		}
		else
		{
			if(listener != null)
				listener.onError(R.string.card_agrement_empty_link);
		}
	}

	/**
	 * There are three cases. With no address it reports the error. An address not starting with
	 * "http" (a prefix that "https" also matches) opens AgreementActivity. A web address opens
	 * with an ACTION_VIEW intent.
	 */
	private void openLink()
	{
		if(TextUtils.isEmpty(linkUrl))
		{
			notifyError();
			return;
		}

		if(!linkUrl.startsWith("http"))
		{
			if(getContext() != null)
				AgreementActivity.start(getContext());

			return;
		}

		try
		{
			// The visited colour is set before starting the intent. A throw from startActivity,
			// such as when no app handles the address, replaces it with disabledColor and reports
			// the error.
			setLinkColor(linkVisitedColor);

			Intent lWebIntent = new Intent(Intent.ACTION_VIEW);
			lWebIntent.setData(Uri.parse(linkUrl));
			startActivity(lWebIntent);
		}
		catch(Exception ex)
		{
			setLinkColor(disabledColor);
			notifyError();
		}
	}

	/**
	 * Skipped when the fragment has no context, since the colour id cannot be resolved then.
	 */
	private void setLinkColor(int color)
	{
		if(getContext() == null)
			return;

		linkView.setTextColor(ContextCompat.getColor(getContext(), color));
	}

	/**
	 * Stores the trimmed address. A value not starting with "http" is also passed untrimmed to
	 * PaymentManager.setSelectedValue. The spinner is hidden here as well as by the caller.
	 */
	private void saveLink(String aUrl)
	{
		linkUrl = aUrl.trim();

		if(!linkUrl.startsWith("http"))
		{
			PaymentManager.getInstance().setSelectedValue(aUrl);
		}

		progress.setVisibility(View.GONE);
	}

	/**
	 * Colour changes need a context, but the enabled, clickable and focusable flags are set even
	 * without one.
	 */
	private void setOkEnabled(boolean aEnabled)
	{
		if(aEnabled)
		{
			if(getContext() != null)
				okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
		}
		else
		{
			if(getContext() != null)
				okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
		}

		okButton.setEnabled(aEnabled);
		okButton.setClickable(aEnabled);
		okButton.setFocusable(aEnabled);
	}

	/**
	 * Locks or unlocks the dialog around a load. While disabled, controlsLock is shown and both
	 * buttons turn off and fade to half alpha. The checkbox and prompt are left alone.
	 */
	private void setControlsEnabled(boolean aEnabled)
	{
		controlsLock.setVisibility(aEnabled ? View.GONE : View.VISIBLE);

		okButton.setEnabled(aEnabled);
		okButton.setClickable(aEnabled);
		okButton.setFocusable(aEnabled);
		okButton.setAlpha(aEnabled ? 1 : 0.5f);

		cancelButton.setEnabled(aEnabled);
		cancelButton.setClickable(aEnabled);
		cancelButton.setFocusable(aEnabled);
		cancelButton.setAlpha(aEnabled ? 1 : 0.5f);
	}

	private void setupListeners()
	{
		setupOk();
		setupCancel();
	}

	private void setupCheckBox()
	{
		if(checkBox == null)
			return;

		checkBox.setOnCheckedChangeListener(this::onCheckChanged);
	}

	private void setupLink()
	{
		if(linkView == null)
			return;

		String lTotalNumber = PaymentManager.getInstance().getTotalCardNumber();
		linkView.setText(lTotalNumber);
		setLinkColor(disabledColor);

		linkView.setOnTouchListener(this::onLinkTouched);
	}

	private void setupCancel()
	{
		if(cancelButton == null)
			return;

		cancelButton.setOnClickListener(this::onCancelClicked);
	}

	private void setupOk()
	{
		if(okButton == null)
			return;

		okButton.setOnClickListener(this::onOkClicked);
		okButton.setEnabled(false);
	}

	private void setupPrompt()
	{
		if(promptView == null)
			return;

		promptView.setOnClickListener(this::onPromptClicked);
	}

	/**
	 * Order matters here. setupLink paints the link with disabledColor and the later setLinkColor
	 * replaces it with linkColor. setControlsEnabled(true) comes last, so controlsLock is hidden
	 * and both buttons start enabled. ScrollingMovementMethod lets a long prompt scroll inside its
	 * view.
	 */
	private void setupViews()
	{
		enableOkIfReady();
		setupCheckBox();
		setupLink();
		setupListeners();
		setupPrompt();

		setLinkColor(linkColor);
		promptView.setMovementMethod(new ScrollingMovementMethod());
		setControlsEnabled(true);
	}

	private void notifyError()
	{
		if(listener != null)
			listener.onError(R.string.activity_agreement_error);
	}

	/**
	 * Flipping the box also fires onCheckChanged, which sets OK the same way.
	 */
	private void toggleCheck()
	{
		if(checkBox==null)
			return;

		boolean check = !checkBox.isChecked();
		checkBox.setChecked(check);
		setOkEnabled(check);
	}

	public void setListener(CardAgreementListener aListener)
	{
		listener = aListener;
	}

	/** The finish screen's listener: OK passes the agreement's path on, cancel closes. */
	public void setAgreementListener(AgreementListener aListener)
	{
		// Replaces any earlier listener. Cancel's onAccepted reaches aListener.onClose, and
		// because cancel keeps notifyOnDismiss set, aListener.onDismiss follows it.
		setListener(new CardAgreementListener()
		{
			@Override
			public void onAgreed(String aAgreementCode)
			{
				aListener.onAccepted(aAgreementCode);
			}

			@Override
			public void onError(int aMessageResourceId)
			{
				aListener.onMessage(aMessageResourceId);
			}

			@Override
			public void onAccepted()
			{
				aListener.onClose();
			}

			@Override
			public void onDismiss()
			{
				aListener.onDismiss();
			}
		});
	}

	public void setAgreementCode(String aAgreementCode)
	{
		agreementCode = aAgreementCode;
	}

	/**
	 * The no-title feature is requested here because window features must be requested before the
	 * dialog's content is set, and the fragment sets it after this method returns.
	 */
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
							 Bundle aSavedInstanceState)
	{
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_agreement, aContainer, false);

		if (getDialog() != null)
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		bindViews(view);
		setupViews();

		return view;
	}

	/**
	 * Every dismissal path passes through here, including a back press, so this is where a pending
	 * load is disposed. The listener hears onDismiss unless OK already reported onAgreed.
	 */
	@Override
	public void onDismiss(DialogInterface aDialog)
	{
		if (request != null)
		{
			request.dispose();
		}

		if (listener != null && notifyOnDismiss)
		{
			listener.onDismiss();
		}
		super.onDismiss(aDialog);
	}

	/**
	 * Sizes the window each time the fragment resumes: 90% of the screen width, truncated (1080 px
	 * gives 972), with the height wrapping the content. A fully transparent background leaves only
	 * the layout's own background visible.
	 */
	@Override
	public void onResume()
	{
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
	 * This is the check OK depends on, because the button itself can be enabled while the box is
	 * unchecked.
	 */
	private boolean canSubmit()
	{
		return listener != null && checkBox.isChecked() && getDialog() != null;
	}

	private void dismissDialog()
	{
		Dialog dialog = getDialog();
		if(dialog != null)
		{
			dialog.dismiss();
		}
	}

	private void enableControls()
	{
		okButton.setEnabled(true);
		checkBox.setEnabled(true);
		promptView.setEnabled(true);
	}

	public interface CardAgreementListener
	{
		void onAgreed(String aAgreementCode);
		void onError(int aMessageResourceId);
		void onAccepted();
		void onDismiss();
	}

	public interface AgreementListener
	{
		void onClose();
		void onAccepted(String path);
		void onMessage(int messageRes);
		void onDismiss();
	}
}
