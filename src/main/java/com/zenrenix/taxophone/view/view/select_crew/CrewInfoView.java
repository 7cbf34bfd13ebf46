/*
 * Binds one CrewInfo to the inflated card views in updateView, which runs on every
 * setAvailableCrew call; a null crew blanks the texts, hides the rating and offer lines and shows
 * the placeholder photo. The mode setters only store flags, which take effect at the next
 * updateView or tap. The tinted rating star and photo placeholder live in static fields shared by
 * every card until a clear method drops them. onRelease clears the dialog and subscription groups
 * and forgets the crew.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Card of one crew: driver photo and name, car, plate and rating. In driver choice mode (and
 * when clicks are accepted) a tap picks the crew; in auction mode the offer's time is shown.
 */
public class CrewInfoView extends OverScrollBaseView {

	/** Screens where the card only shows the crew keep the default, which ignores the tap. */
	public interface SelectionListener {
		/**
		 * With this empty default, a tap that passes every check in onCardClick still does
		 * nothing.
		 */
		default void onCrewSelected(CrewInfo crew) {
		}
	}

	// Icons shared by all cards; dropped when the theme or configuration changes.
	private static Drawable ratingIcon;
	private static Drawable photoPlaceholder;

	private final ImageView photoView;
	private final TextView nameText;
	private final TextView carText;
	private final TextView numberText;
	private final TextView ratingText;
	private final TextView offerText;

	@Nullable
	private CrewInfo crew;
	private SelectionListener listener;
	/**
	 * Read both by updateView, for the offer line, and by onCardClick. Setting it does not redraw
	 * the card, so the offer line changes only at the next updateView.
	 */
	private boolean auctionMode;
	private boolean driverChooseMode;
	private boolean clickAcceptable = true;
	// Owned by the caller: subscriptions of the list the card belongs to.
	@Nullable
	private CompositeDisposable disposables;
	/**
	 * Replaced only while it is empty or already disposed (see setDialog). On release it is
	 * cleared but kept.
	 */
	@Nullable
	private CompositeDisposable dialog;
	@Nullable
	private CompositeDisposable subscriptionGroup;

	public CrewInfoView(Context context) {
		this(context, null);
	}

	public CrewInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.crew_info_view, this, true);
		photoView = findViewById(R.id.crew_info_photo);
		nameText = findViewById(R.id.crew_info_name);
		carText = findViewById(R.id.crew_info_car);
		numberText = findViewById(R.id.crew_info_number);
		ratingText = findViewById(R.id.crew_info_rating);
		offerText = findViewById(R.id.crew_info_offer);
		setOnClickListener(v -> onCardClick());
	}

	/**
	 * The static icons are tinted with the context of whichever card first asks for them. After
	 * clearing, the next card to draw tints them again.
	 */
	public static void clearIconCache() {
		ratingIcon = null;
		photoPlaceholder = null;
	}

	/**
	 * Has the same effect as clearIconCache.
	 */
	public static void clearBitmapData() {
		clearIconCache();
	}

	/**
	 * Has the same effect as clearIconCache.
	 */
	public static void clearCache() {
		clearIconCache();
	}

	private void onCardClick() {
		// All four checks must pass: a crew is bound, a listener is set, clicks are accepted, and
		// choose or auction mode is on. For example, in auction mode with clickAcceptable false
		// the tap is ignored.
		if (crew != null && listener != null && clickAcceptable && (driverChooseMode || auctionMode)) {
			listener.onCrewSelected(crew);
		}
	}

	public void setAvailableCrew(@Nullable CrewInfo crew) {
		this.crew = crew;
		updateView();
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setAuctionMode(boolean auctionMode) {
		this.auctionMode = auctionMode;
	}

	public void setDriverChooseMode(boolean driverChooseMode) {
		this.driverChooseMode = driverChooseMode;
	}

	public void setClickAcceptable(boolean clickAcceptable) {
		this.clickAcceptable = clickAcceptable;
		// Also makes the view itself non-clickable, so the card stops taking taps as clicks, not
		// only onCardClick's check.
		setClickable(clickAcceptable);
	}

	public void setDisposables(@Nullable CompositeDisposable disposables) {
		this.disposables = disposables;
	}

	/** The holder's subscriptions; a newer one replaces it only once the held one is disposed. */
	public void setDialog(@Nullable CompositeDisposable dialog) {
		// If the held group is still live, the new one is ignored. If the held group was disposed,
		// the new one takes its place.
		if (this.dialog == null || this.dialog.isDisposed()) {
			this.dialog = dialog;
		}
	}

	public void setSubscriptionGroup(@Nullable CompositeDisposable subscriptionGroup) {
		this.subscriptionGroup = subscriptionGroup;
	}

	@Override
	public void updateView() {
		// Reads the field once into a local, so the whole bind works on one crew.
		CrewInfo shown = crew;
		if (shown == null) {
			nameText.setText(null);
			carText.setText(null);
			numberText.setText(null);
			ratingText.setVisibility(GONE);
			offerText.setVisibility(GONE);
			// Clearing Glide's request first keeps a load that is still on its way from later
			// replacing the placeholder.
			Glide.with(this).clear(photoView);
			photoView.setImageDrawable(placeholder());
			return;
		}
		nameText.setText(shown.getDriverNameIfExists());
		// With mark "Kia" and model "Rio" this gives "Kia Rio". With only a mark it gives "Kia ",
		// which trim turns into "Kia". With neither it gives an empty string.
		String car = (TextUtils.isEmpty(shown.getCarMark()) ? "" : shown.getCarMark() + " ")
				+ (TextUtils.isEmpty(shown.getCarModel()) ? "" : shown.getCarModel());
		carText.setText(car.trim());
		numberText.setText(shown.getCarNumber());
		if (shown.shouldShowRating()) {
			ratingText.setVisibility(VISIBLE);
			ratingText.setText(shown.getFormattedRating());
			ratingText.setCompoundDrawablesWithIntrinsicBounds(rating(), null, null, null);
		} else {
			ratingText.setVisibility(GONE);
		}
		// The offer line is visible only in auction mode and when the time is not empty. Its text
		// is set either way.
		offerText.setVisibility(auctionMode && !TextUtils.isEmpty(shown.getOfferTime()) ? VISIBLE : GONE);
		offerText.setText(shown.getOfferTime());
		if (TextUtils.isEmpty(shown.getDriverPhoto())) {
			// An empty photo URL gets the same handling as a missing crew: any pending load is
			// cleared and the placeholder is shown.
			Glide.with(this).clear(photoView);
			photoView.setImageDrawable(placeholder());
		} else {
			// Glide shows the placeholder until the photo arrives.
			Glide.with(this).load(shown.getDriverPhoto()).placeholder(placeholder()).into(photoView);
		}
	}

	private Drawable rating() {
		// Tinted once on first use. Every later call, from any card, returns the same Drawable.
		if (ratingIcon == null) {
			ratingIcon = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_star, R.color.accent);
		}
		return ratingIcon;
	}

	private Drawable placeholder() {
		if (photoPlaceholder == null) {
			photoPlaceholder = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_driver, R.color.placeholder_color);
		}
		return photoPlaceholder;
	}

	@Override
	protected void onRelease() {
		// CompositeDisposable.clear disposes the subscriptions it holds but leaves the group
		// usable for new ones.
		if (subscriptionGroup != null) {
			subscriptionGroup.clear();
		}
		if (dialog != null) {
			dialog.clear();
		}
		// Only the reference is dropped. The views keep their old texts until the next updateView.
		crew = null;
	}
}
