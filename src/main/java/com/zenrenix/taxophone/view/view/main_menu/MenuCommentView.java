package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import app.order.OrderFacade;

/**
 * Order menu page with the comment for the driver. It starts from the uncreated order's comment;
 * the caller reads the typed text with getOrderComment when the entry is complete.
 */
public class MenuCommentView extends OverScrollBaseView {

	/** Which order the comment is written for. */
	public enum WorkMode {UNCREATED_ORDER, CREATED_ORDER}

	public interface Listener {
		void completeCommentEntry();
	}

	private final EditText commentInput;
	private Listener listener;

	public MenuCommentView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.menu_comment_view, this, true);
		commentInput = findViewById(R.id.menu_comment);
		commentInput.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				complete();
				return true;
			}
			return false;
		});
		findViewById(R.id.menu_comment_done).setOnClickListener(v -> complete());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void complete() {
		hideKeyboard(commentInput);
		if (listener != null) {
			listener.completeCommentEntry();
		}
	}

	@Override
	public void onShown() {
		showKeyboard(commentInput);
	}

	/** Puts the uncreated order's comment in the field. */
	@Override
	public void updateView() {
		UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
		String comment = order != null ? order.getComment() : null;
		commentInput.setText(comment);
		commentInput.setSelection(commentInput.getText().length());
	}

	public String getOrderComment() {
		return commentInput.getText().toString().trim();
	}

	public void clear() {
		commentInput.setText(null);
	}

	/** Back while the field is on screen completes the entry. */
	public boolean onBackPressed() {
		if (!isDisplayed()) {
			return false;
		}
		complete();
		return true;
	}
}
