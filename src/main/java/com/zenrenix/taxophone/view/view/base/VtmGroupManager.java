package com.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * Root of the project's custom views. It tracks the view's life (first attach, shown, released),
 * swaps child views in and out of container layouts found by id, and shows or hides the soft
 * keyboard for its inputs.
 */
public abstract class VtmGroupManager extends FrameLayout {

	// Set on the first attach to a window; onInit runs once at that moment.
	private boolean initialized;
	private boolean released;
	private boolean keyboardShown;
	// Cleared by setActive(false): the view stays on screen but no longer handles steps or back.
	private boolean active = true;

	public VtmGroupManager(Context context) {
		super(context);
	}

	public VtmGroupManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//region life

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		released = false;
		if (!initialized) {
			initialized = true;
			onInit();
			loadData();
		}
		onViewReady();
		onBindData();
	}

	@Override
	protected void onDetachedFromWindow() {
		onReset();
		super.onDetachedFromWindow();
	}

	/** Runs once, on the first attach. */
	protected void onInit() {
	}

	/** Runs once, on the first attach, after onInit: starts loading what the view shows. */
	protected void loadData() {
	}

	/** Runs on every attach, after onInit. */
	public void onViewReady() {
	}

	/** Runs on every attach, after onViewReady: puts the current data into the widgets. */
	protected void onBindData() {
	}

	/** Runs when the view leaves the window: input state that must not outlive it is reset. */
	public void onReset() {
	}

	/** Runs each time the view is put into a container by showInContainer. */
	public void onShown() {
	}

	/** Fills the widgets from the current state. */
	protected void updateView() {
	}

	/** Re-reads what the view depends on and redraws it. */
	protected void refreshView() {
		updateView();
	}

	public void refresh() {
		updateView();
	}

	public void refreshViews() {
		refreshView();
	}

	/** Redraws the view from its current state. */
	public void refreshIfReady() {
		if (isReady()) {
			refreshView();
		}
	}

	/** Redraws the content from the data already set. */
	public void refreshContent() {
		updateView();
	}

	public void updateContent() {
		updateView();
	}

	/** Frees what the view holds; the view may be attached again later. */
	public void release() {
		released = true;
		onRelease();
	}

	protected void onRelease() {
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isReady() {
		return initialized && !released;
	}

	public boolean isViewReady() {
		return isReady();
	}

	/** True while the view is attached and shown on screen. */
	public boolean isDisplayed() {
		return isAttachedToWindow() && isShown();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True while the view is attached and not switched off by setActive(false). */
	public boolean isActive() {
		return active && isAttachedToWindow();
	}

	public boolean isActiveView() {
		return isActive();
	}

	/** Back may be handled by the view only while it is shown and active. */
	public boolean canGoBack() {
		return active && isDisplayed();
	}

	//endregion

	//region containers

	@Nullable
	private ViewGroup findContainer(int containerId) {
		View container = findViewById(containerId);
		return container instanceof ViewGroup ? (ViewGroup) container : null;
	}

	/** True when the container holds the view. */
	public boolean isViewInContainer(int containerId, @Nullable View view) {
		ViewGroup container = findContainer(containerId);
		return container != null && view != null && view.getParent() == container;
	}

	/** True when the container holds the view and it is visible. */
	public boolean isShownInContainer(int containerId, @Nullable View view) {
		return isViewInContainer(containerId, view) && view.getVisibility() == VISIBLE;
	}

	/** Empties the container, then puts the view in it. */
	public void showInContainer(int containerId, @Nullable View view) {
		ViewGroup container = findContainer(containerId);
		if (container == null || view == null) {
			return;
		}
		if (view.getParent() != container) {
			container.removeAllViews();
			detachFromParent(view);
			container.addView(view);
		}
		view.setVisibility(VISIBLE);
		if (view instanceof VtmGroupManager) {
			((VtmGroupManager) view).onShown();
		}
	}

	public void showViewInContainer(int containerId, @Nullable View view) {
		showInContainer(containerId, view);
	}

	public void attachView(int containerId, @Nullable View view) {
		showInContainer(containerId, view);
	}

	/** Adds the view to the container beside what it already holds. */
	public void addViewToContainer(int containerId, @Nullable View view) {
		ViewGroup container = findContainer(containerId);
		if (container == null || view == null || view.getParent() == container) {
			return;
		}
		detachFromParent(view);
		container.addView(view);
	}

	public void clearContainer(int containerId) {
		ViewGroup container = findContainer(containerId);
		if (container != null) {
			container.removeAllViews();
		}
	}

	private static void detachFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	//endregion

	//region keyboard

	public void showKeyboard() {
		View focused = findFocus();
		showKeyboard(focused != null ? focused : this);
	}

	public void showKeyboard(@Nullable View view) {
		if (view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
		keyboardShown = true;
	}

	public void hideKeyboard() {
		hideKeyboard(this);
	}

	public void hideKeyboard(@Nullable View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		keyboardShown = false;
	}

	public boolean isKeyboardShown() {
		return keyboardShown;
	}

	/** Takes the focus off the input and hides the keyboard. */
	public void clearInputFocus(@Nullable View view) {
		if (view == null) {
			return;
		}
		View focused = view.findFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		view.clearFocus();
		hideKeyboard(view);
	}

	//endregion
}
