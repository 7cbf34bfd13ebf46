/*
 * Builds the whole row in code: a vertical pair of a single-line EditText and a hidden subtitle
 * takes the width left over, followed by three equal squares for the progress mark, the clear icon
 * and the map icon. One TextWatcher drives the rest. On each text change it shows the clear icon
 * only while there is text, and it publishes the new text to contentChangeObservable. setText
 * calls reach the same watcher, so setAddressText and the clear button publish too. The map icon
 * gets no click handler here and is reached through getSearchOnMapImageView.
 */
package com.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import storage.ClientInfoStorage;

/**
 * The address search field of the favourite-address screen: the text being typed with a subtitle
 * under it, a progress mark while addresses are searched, a clear button and a button that picks
 * the address on the map. Every change of the text is passed on through contentChangeObservable.
 */
public class FavoriteAddressEditTextView extends LinearLayout {

    /** Told when the user clears the address. */
    public interface AddressRemoveListener {
        void onAddressRemoved();
    }

    private final EditText searchEditText;
    private final TextView subtitleText;
    private final ProgressBar loadingView;
    private final ImageView clearImageView;
    private final ImageView searchOnMapImageView;
    /**
     * Gets the full text after every change. That includes the empty string published when the
     * clear button runs, and text put in through setAddressText, because both change the text
     * through setText.
     */
    private final ClientInfoStorage<String> contentChangeObservable = ClientInfoStorage.create();
    @Nullable
    private AddressRemoveListener addressRemoveListener;

    public FavoriteAddressEditTextView(Context context) {
        this(context, null);
    }

    public FavoriteAddressEditTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        searchEditText = new EditText(context);
        searchEditText.setSingleLine(true);
        searchEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);
        subtitleText = new TextView(context);
        subtitleText.setVisibility(GONE);
        texts.addView(searchEditText);
        texts.addView(subtitleText);
        // Width 0 with weight 1 lets the text column take all space left after the fixed-size
        // icons.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // Icons are squares twice the normal_margin dimension: for example, a 16 px margin gives
        // 32 px icons.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.normal_margin) * 2;
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(iconSize, iconSize));
        clearImageView = new ImageView(context);
        clearImageView.setImageResource(R.drawable.clear_phone);
        clearImageView.setContentDescription("Clear");
        clearImageView.setOnClickListener(v -> onClearClick());
        addView(clearImageView, new LayoutParams(iconSize, iconSize));
        searchOnMapImageView = new ImageView(context);
        searchOnMapImageView.setImageResource(R.drawable.ic_search_on_map);
        searchOnMapImageView.setContentDescription("On the map");
        addView(searchOnMapImageView, new LayoutParams(iconSize, iconSize));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field holds at least one character, so an
                // emptied field hides it again.
                clearImageView.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                contentChangeObservable.accept(s.toString());
            }
        });
        // The watcher fires only on changes and the field starts empty, so the icon must be hidden
        // here by hand.
        clearImageView.setVisibility(GONE);
    }

    private void onClearClick() {
        // Setting empty text runs the watcher first. That hides the clear icon and publishes an
        // empty string before the subtitle is hidden and the remove listener is told.
        searchEditText.setText("");
        setSubtitle(null);
        if (addressRemoveListener != null) {
            addressRemoveListener.onAddressRemoved();
        }
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public ImageView getSearchOnMapImageView() {
        return searchOnMapImageView;
    }

    /** The text typed into the field, as it changes. */
    public ClientInfoStorage<String> getContentChangeObservable() {
        return contentChangeObservable;
    }

    public String getAddressText() {
        return searchEditText.getText().toString();
    }

    /** Puts the address into the field with the cursor at its end. */
    public void setAddressText(@Nullable String address) {
        searchEditText.setText(address == null ? "" : address);
        // The cursor goes after the last character of the new text; a null address becomes empty
        // text with the cursor at 0.
        searchEditText.setSelection(searchEditText.getText().length());
    }

    public void setSubtitle(@Nullable String subtitle) {
        subtitleText.setText(subtitle);
        // A null or empty subtitle is hidden with GONE, so it takes no space under the field.
        subtitleText.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setAddressRemoveListener(@Nullable AddressRemoveListener listener) {
        this.addressRemoveListener = listener;
    }
}
