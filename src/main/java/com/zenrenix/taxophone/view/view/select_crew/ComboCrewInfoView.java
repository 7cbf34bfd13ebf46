/*
 * Wraps a single CrewInfoView, built in code, and feeds it the crew of a JaldaToOrder2 content.
 * setContent stores the content and calls updateView, which hands the order's crew to the inner
 * card. The disposables and the click flag are stored here and also passed down, so the wrapper's
 * getters and the card's behaviour agree. measureContent gives the wrapper a measured height even
 * when it has not been laid out yet.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Crew card of a special transport order (one order of a combined bundle): the order's crew,
 * shown with the crew card.
 */
public class ComboCrewInfoView extends OverScrollBaseView {

	private final CrewInfoView crewView;
	@Nullable
	private JaldaToOrder2 content;
	@Nullable
	private CompositeDisposable disposables;
	private boolean clickAcceptable = true;

	public ComboCrewInfoView(Context context) {
		this(context, null);
	}

	public ComboCrewInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		crewView = new CrewInfoView(context);
		// The card fills the width and wraps its height, so the wrapper's measured height follows
		// the card's content.
		addView(crewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Nullable
	public JaldaToOrder2 getContent() {
		return content;
	}

	public void setContent(@Nullable JaldaToOrder2 content) {
		this.content = content;
		updateView();
	}

	@Nullable
	public CompositeDisposable getDisposables() {
		return disposables;
	}

	public void setDisposables(@Nullable CompositeDisposable disposables) {
		this.disposables = disposables;
		crewView.setDisposables(disposables);
	}

	public boolean getClickAcceptable() {
		return clickAcceptable;
	}

	public void setClickAcceptable(boolean clickAcceptable) {
		this.clickAcceptable = clickAcceptable;
		crewView.setClickAcceptable(clickAcceptable);
	}

	@Override
	public void updateView() {
		// With no content the inner card gets null, which blanks its texts and shows the
		// placeholder photo.
		crewView.setAvailableCrew(content != null ? content.getCrew() : null);
	}

	/** Measures the card at its natural height, e.g. before it is ever attached. */
	public void measureContent() {
		// With no laid-out width yet, the display width serves as an upper bound. For example,
		// before the first layout on a 1080 px wide display the card is measured AT_MOST 1080.
		int widthSpec = getWidth() > 0
				? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST);
		// An UNSPECIFIED height lets the card take all the height its content needs. Callers then
		// read that height through getMeasuredHeight.
		measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
}
