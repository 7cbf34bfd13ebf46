/*
 * Single-line address field that shows a chosen suggestion or geocoded address and publishes
 * through three relays: text content, submission on the keyboard's done action, and clearing.
 * Programmatic text writes go through setTitle, which tags the view so the shared TextWatcher can
 * tell them apart from typing via isUserEditing. refreshView is the full entry point. It rebuilds
 * the header label, text, delete icon and hint, schedules a delayed focus, sets the icon and
 * attaches the watcher once. A pending focus task is held in handler and focusRunnable and is
 * cancelled on detach.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.internal.GeocodingFacade;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ScreenUtils;
import com.zenrenix.taxophone.view.view.base.BasicCharsInputFilter;

import java.util.ArrayList;
import java.util.Arrays;

import app.analytics.Analytics;

import app.geo.FeatureFlags;

import app.favorite.model.DisplayingAddress;

import storage.ClientInfoStorage;

import relay.AddressRelay;

public class AddressEditView extends AddressPresentationView {



	//region Listener
	public interface EditCallback {

		/**
		 * Invoked for user edits only, from both beforeTextChanged and afterTextChanged, so one
		 * user change calls it twice.
		 */
		void onBeforeEdit();
	}
	//endregion

	//region Views
	private EditText nameInput;
	private ProgressBar progressBar;
	private ImageView deleteIcon;
	//endregion

	//region Listeners
	private EditCallback listener;
	/**
	 * Non-null together with focusRunnable only while a delayed focus request is pending; getFocus
	 * relies on this to allow one request at a time.
	 */
	private Handler handler;
	private Runnable focusRunnable;
	//endregion

	//region Properties
	private ClientInfoStorage<String> contentRelay;
	private AddressRelay<SuggestedAddress> submitRelay;
	private AddressRelay<SuggestedAddress> clearRelay;
	/**
	 * Set only by a non-done editor action during user editing; it is cleared only through
	 * setEditedByUser.
	 */
	private boolean editedByUser;
	private TextWatcher addressTitleWatcher;
	//endregion

	public AddressEditView(Context context) {
		super(context);
		initView();
	}

	//region Initialization
	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_edit_text_view, this, true);

		findViews();
		setupFilters();
		setupDeleteIcon();
		setupDeleteClick();
		initRelays();
	}

	private void initRelays() {
		contentRelay = ClientInfoStorage.create();
		submitRelay = AddressRelay.create();
		clearRelay = AddressRelay.create();
	}

	private void findViews() {
		nameInput = findViewById(R.id.address_name);
		titleView = findViewById(R.id.address_name_sup);
		subtitleView = findViewById(R.id.address_name_sub);
		iconView = findViewById(R.id.address_icon);
		progressBar = findViewById(R.id.progress_icon);
		deleteIcon = findViewById(R.id.icon_delete_address);
		clickableView = findViewById(R.id.root_view);

		titleView.setVisibility(GONE);
		subtitleView.setVisibility(GONE);
	}
	//endregion

	//region Private methods
	private boolean isUserEditing() {
		// A null tag means typing. setTitle sets a tag for the span of its setText, and watcher
		// callbacks run synchronously inside setText, so programmatic writes read as non-user.
		return getTag() == null;
	}

	private boolean isVisibleOnScreen(View view) {
		if (view == null) {
			return false;
		}
		if (!view.isShown()) {
			return false;
		}
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		// The view counts as visible only if its global visible rectangle overlaps the screen
		// bounds; a view scrolled fully off screen gives no overlap.
		return rect.intersect(new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()));
	}

	private TextWatcher getAddressTitleWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Runs for every change, programmatic ones included, so any pending search is
				// cancelled before the text moves.
				FeatureFlags.getInstance().cancelSearch();

				if (isUserEditing()) {
					if (listener != null) {
						listener.onBeforeEdit();
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String editableText = editable.toString();
				// Programmatic writes publish content only for a street suggestion that still
				// needs a house number. They return before the delete icon, subtitle and header
				// label are touched.
				if (!isUserEditing()) {
					if (selectedAddress != null && selectedAddress.isStreetAddress() && selectedAddress.isNeedToSearchHouses()) {
						if (selectedAddress.getGeocodingType().equals(GeocodingFacade.GeocodingSource.DOUBLE_GIS)) {
							contentRelay.accept(nameInput.getText().toString());
						} else {
							contentRelay.accept(editableText);
						}
					}
					return;
				}

				if (listener != null) {
					listener.onBeforeEdit();
				}

				if (selectedAddress != null && selectedAddress.getGeocodingType().equals(GeocodingFacade.GeocodingSource.DOUBLE_GIS)) {
					// Removes the city marker before publishing: with city "Springfield", the text
					// "Oak Rd 3 (Springfield" splits into ["Oak Rd 3 "] and is published as "Oak
					// Rd 3 ".
					if (editableText.contains("(" + selectedAddress.getCity())) {
						final String[] split = editableText.split("\\(" + selectedAddress.getCity());
						final String join = TextUtils.join(" ", split);

						contentRelay.accept(join);
					} else {
						contentRelay.accept(editableText);
					}

				} else {
					contentRelay.accept(editableText);
				}
				// Emptying the text also hides the subtitle, but only when one is showing.
				if (TextUtils.isEmpty(editableText) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
					subtitleView.setText(null);
					subtitleView.setVisibility(View.GONE);
				}

				setDeleteVisible(!TextUtils.isEmpty(editableText));
				FeatureFlags.getInstance().setCityName(editableText);

				// An emptied field emits an empty suggestion on the clear relay, the same signal
				// the delete icon sends.
				if (TextUtils.isEmpty(editableText)) {
					clearRelay.accept(SuggestedAddress.getEmpty());
					clearSupText();
				} else {
					refreshSupText();
				}
			}
		};
	}

	private TextView.OnEditorActionListener getOnEditorActionListener() {
		return this::onSubmitAddress;
	}
	//endregion

	//region Handlers for views
	private void onClearAddress(View v) {
		// Order matters here. The clear and empty-content signals go out first, and both models
		// are nulled before setTitle, so the watcher's programmatic branch finds no selected
		// address and publishes nothing more.
		clearRelay.accept(SuggestedAddress.getEmpty());

		contentRelay.accept("");
		address = null;
		selectedAddress = null;

		setTitle(null);
		setSubtitle(null);
		refreshAddressState();

		Analytics.getInstance().logEventWithParams("on_address_remove_by_x", new Bundle());
	}

	private boolean onSubmitAddress(TextView view, int actionId, final KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// Submission priority: first the current address when its title matches the input
			// ignoring case, then the trimmed raw input, then the trimmed title, and finally an
			// empty suggestion.
			if (address != null && address.getTitle().equalsIgnoreCase(nameInput.getText().toString())) {
				submitRelay.accept(new SuggestedAddress(address));
			} else if (!TextUtils.isEmpty(nameInput.getText())) {

				// В поле ввода может содержаться неизвестный адрес. Отправим его
				String inputNameText = nameInput.getText().toString().trim();
				SuggestedAddress suggestedOutputAddress = new SuggestedAddress(inputNameText);
				submitRelay.accept(suggestedOutputAddress);

			} else if (getAddressTitle() != null && !getAddressTitle().isEmpty()) {
				String title = getAddressTitle().trim();
				SuggestedAddress suggestedDefaultAddress = new SuggestedAddress(title);
				submitRelay.accept(suggestedDefaultAddress);

			} else {
				SuggestedAddress suggestedEmptyAddress = new SuggestedAddress("");
				submitRelay.accept(suggestedEmptyAddress);
			}
		} else {
			// Any other editor action counts as a user edit unless a programmatic write is in
			// progress.
			if (isUserEditing()) {
				editedByUser = true;
			}
		}

		// Returning false leaves the action unconsumed, so the keyboard's default handling still
		// runs.
		return false;
	}
	//endregion

	//region Refresh methods
	private void updateAddressDisplay() {
		updateHint();

		// A chosen suggestion takes precedence over the geocoded address; with neither, the field
		// is emptied.
		if (selectedAddress != null) {
			updateFromSuggestion();
		} else if (address != null) {
			showGeocodedState();
		} else {
			showEmptyState();
		}

		updateSupText();
	}

	private void showEmptyState() {
		setTitle(null);
		setDeleteVisible(false);
		subtitleView.setText(null);
	}

	private void showGeocodedState() {
		if (address == null) return;

		// Clean POIs that are not entrances show their name, falling back to the title when the
		// name is empty.
		if (address.isCleanPoi() && address.getAddressType() != DisplayingAddress.DisplayingAddressType.ENTRANCE) {
			setTitle(TextUtils.isEmpty(address.getName()) ? address.getTitle() : address.getName());
		} else if (address.isCleanPoi() && address.getTitle() != null) {
			// Entrance POIs keep only the text before the first "*": a title "Mall * Gate 2" shows
			// as "Mall".
			int index = address.getTitle().indexOf("*");
			if (index != -1) {
				setTitle(address.getTitle()
						 .substring(0, index).trim());
			} else {
				setTitle(address.getTitle());
			}
		} else {
			String subtitle = address.getSubtitle();
			String textOnlyCoordinates = TaxophoneApplication.instance()
															 .getString(R.string.address_view_only_coordinates);
			// A title equal to the coordinates-only placeholder string is replaced by the
			// subtitle.
			if (address.getTitle() != null && address.getTitle().equalsIgnoreCase(textOnlyCoordinates)) {
				setTitle(subtitle);
			} else {
				setTitle(address.getTitle());
			}
		}

		setDeleteVisible(!TextUtils.isEmpty(address.getTitle()));
		subtitleView.setText(address.getSubtitle());
		// INVISIBLE rather than GONE keeps the subtitle's space in the layout when it is empty.
		subtitleView.setVisibility(TextUtils.isEmpty(address.getSubtitle())
				? INVISIBLE
				: VISIBLE);
	}

	private void updateFromSuggestion() {
		// Only suggestions that still need a house number rewrite the field; others keep the
		// current text and only update the delete icon and subtitle.
		if (selectedAddress != null && selectedAddress.isNeedToSearchHouses()) {
			// Appends a separator so the house can be typed next: "Oak Rd" with no house becomes
			// "Oak Rd, ", while "Oak Rd, 3" is kept as is.
			if (TextUtils.isEmpty(selectedAddress.getHouse()) && !selectedAddress.getTitle().contains(", ")) {
				setTitle(selectedAddress.getTitle() + ", ");
			} else {
				setTitle(selectedAddress.getTitle());
			}
		}

		if (selectedAddress != null) {
			setDeleteVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));
			subtitleView.setText(selectedAddress.getSubtitle());
			subtitleView.setVisibility(TextUtils.isEmpty(selectedAddress.getSubtitle())
					? INVISIBLE
					: VISIBLE);
		}
	}

	private void setupDeleteIcon() {
		deleteIcon.setImageDrawable(BitmapUtils.getColoredStateDrawable(getContext(),
				R.drawable.ic_delete_addr,
				R.color.auth_view_toolbar_action_color,
				R.color.attrs_divider_color));
	}

	protected void updateIcon() {
		// NONE keeps whatever icon is already set. STOP gets zero padding, while departure and
		// arrival get the micro margin.
		if (addressType == AddressType.NONE) {
			return;
		}

		Drawable d = null;
		int padding = 0;

		switch (addressType) {
			case DEPARTURE:
				d = BitmapUtils.getDrawable(getContext(), R.drawable.ic_departure);
				padding = (int) getResources().getDimension(R.dimen.micro_margin);
				break;
			case ARRIVAL:
				d = BitmapUtils.getDrawable(getContext(), R.drawable.ic_arrival);
				padding = (int) getResources().getDimension(R.dimen.micro_margin);
				break;
			case STOP:
				d = BitmapUtils.getDrawable(getContext(), R.drawable.ic_stop);
				break;
		}

		if (d != null) {

			iconView.setImageDrawable(d);
			iconView.setPadding(padding, padding, padding, padding);
		}
	}

	private void setupDeleteClick() {
		deleteIcon.setOnClickListener(this::onClearAddress);
	}

	private void cancelFocusTask() {
		// Drops the pending focus request so it cannot fire after the view leaves the window.
		if (handler != null && focusRunnable != null) {
			handler.removeCallbacks(focusRunnable);
			handler = null;
			focusRunnable = null;
		}
	}

	private void setupInput() {
		// The watcher is added only once across repeated refreshView calls, while the editor
		// listener is replaced each time. Because refreshView calls this last, text written during
		// the first refresh reaches no watcher.
		if (addressTitleWatcher == null) {
			addressTitleWatcher = getAddressTitleWatcher();
			nameInput.addTextChangedListener(addressTitleWatcher);
		}
		nameInput.setOnEditorActionListener(getOnEditorActionListener());
	}

	private void setupFilters() {
		// Keeps the filters already on the field and appends the character filter instead of
		// replacing them.
		ArrayList<InputFilter> filtersArray = new ArrayList<>(Arrays.asList(nameInput.getFilters()));
		filtersArray.add(new BasicCharsInputFilter());
		InputFilter[] filters = new InputFilter[filtersArray.size()];
		filtersArray.toArray(filters);
		nameInput.setFilters(filters);
	}

	private void focusAndSelectText() {
		// Runs only while the view is on screen and still focusable. focusable is then cleared, so
		// later calls do nothing until it is set again.
		if (!isVisibleOnScreen(this) || !focusable) {
			return;
		}
		if (nameInput != null) {
			nameInput.requestFocus();
			nameInput.setSelection(nameInput.getText().length());

			showKeyboard();
			focusable = false;
		}
	}

	private void updateHint() {
		if (addressType == AddressType.DEPARTURE) {

			// The delivery wording takes precedence over the feature-specific departure hint; NONE
			// leaves the hint unchanged.
			if (isDeliveryAvailable()) {
				nameInput.setHint(R.string.delivery_addr_label);
			} else if (isFeatureEnabled()) {
				nameInput.setHint(R.string.departure_address_lable_for_sp_trans);
			} else {
				nameInput.setHint(R.string.departure_address_lable);
			}

		} else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
			nameInput.setHint(R.string.arrival_address_lable);
		}
	}

	/**
	 * Сброс состояния адреса. Вызывается:
	 * 1. после очистки адреса по кнопке "x"
	 * 2. при обновлении вида
	 */
	private void refreshAddressState() {
		if (address == null && selectedAddress == null) {
			clearSupText();
		} else {
			refreshSupText();
		}
	}

	/**
	 * Обновление текста заголовка. Вызывается:
	 * 1. при каждом изменении текста поля ввода
	 * 2. при сбросе состояния адреса
	 */
	private void refreshSupText() {
		updateSupText();
	}

	/**
	 * Обновление текста заголовка адреса. Устанавливаем новое значение на titleView
	 * {@link #addressType} - тип адреса ( отправление, прибытие, остановка)
	 */
	private void updateSupText() {
		// The header label appears only while the field has text; empty text hides it as
		// INVISIBLE, keeping its space.
		if (!TextUtils.isEmpty(nameInput.getText())) {
			if (addressType == AddressType.DEPARTURE) {

				if (isDeliveryAvailable()) {
					titleView.setText(R.string.delivery_addr_label);

				} else {
					titleView.setText(R.string.departure_address_label);
				}

			} else if (addressType == AddressType.ARRIVAL) {
				titleView.setText(R.string.arrival_address_label);

			} else if (addressType == AddressType.STOP) {
				titleView.setText(getStopTypeString());

			} else {
				titleView.setText(null);
			}

			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setText(null);
			titleView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Очистка заголовка адреса
	 */
	private void clearSupText() {
		// Only the text is cleared; visibility stays as updateSupText last left it.
		titleView.setText(null);
	}
	//endregion

	//region Setters
	private void setTitle(String title) {
		// The tag is set before setText and cleared after it, so only the watcher calls made
		// inside this write take the non-user path.
		setTag("TAG_NON_USER_EDITING");
		nameInput.setText(title);
		setTag(null);
	}

	public void setDeleteVisible(boolean value) {
		deleteIcon.setVisibility(value ? VISIBLE : GONE);
	}

	public void setLoading(boolean value) {
		// Progress bar and icon swap places, each hidden as INVISIBLE rather than GONE so the
		// layout does not shift.
		if (value) {
			iconView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
			iconView.setVisibility(View.VISIBLE);
		}
	}
	//endregion

	//region Getters
	public AddressRelay<SuggestedAddress> getAddressClearObservable() {
		return clearRelay;
	}

	public AddressRelay<SuggestedAddress> getAddressSubmitObservable() {
		return submitRelay;
	}

	public ClientInfoStorage<String> getContentChangeObservable() {
		return contentRelay;
	}

	@Override
	public String getAddressTitle() {
		// Trimmed, so input made only of whitespace reads as an empty title.
		return nameInput.getText()
						.toString()
						.trim();
	}

	public void getFocus() {
		// At most one focus request can be pending; further calls are ignored until it runs or is
		// cancelled.
		if (handler != null || focusRunnable != null) {
			return;
		}

		if (focusable) {
			handler = new Handler();
			focusRunnable = () -> {
				// The fields are cleared before focusing, so getFocus can schedule again once this
				// request has run.
				handler = null;
				focusRunnable = null;
				focusAndSelectText();
			};
			// Focus is attempted 500 ms later, and the on-screen and focusable checks in
			// focusAndSelectText are made then, not now.
			handler.postDelayed(focusRunnable, 500);
		}
	}
	//endregion

	//region View flow
	@Override
	protected void onInteractableChanged() {
		if (interactable) {
			clickableView.setBackgroundResource(R.drawable.edited_address_background);
		} else {
			clickableView.setBackgroundResource(R.drawable.edited_address_background_disabled);
		}
	}

	@Override
	public void updateDisplay() {
	}

	@Override
	public void onAddressChanged() {
		// put cursor at the end
		 nameInput.setSelection(nameInput.getText()
		 									  .length());
	}

	// The shown text and icon follow the current address; focus and input are left alone.
	@Override
	public void updateView() {
		updateAddressDisplay();
		updateIcon();
	}

	@Override
	public void refreshView() {
		// The header label is set first, then updateAddressDisplay writes the text and sets the
		// label again from the new text.
		refreshAddressState();
		updateAddressDisplay();
		getFocus();
		updateIcon();
		setupInput();
	}
	//endregion

	public void setListener(EditCallback listener) {
		this.listener = listener;
	}

	public boolean isEditedByUser() {
		return editedByUser;
	}

	public void setEditedByUser(boolean editedByUser) {
		this.editedByUser = editedByUser;
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelFocusTask();
		super.onDetachedFromWindow();
	}
}
