package com.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * The chosen address of the favourite-address screen, read-only: a title with a subtitle, or the
 * hint while no address is set. A tap on clickableView opens the search.
 */
public class FavoriteAddressTextView extends LinearLayout {

    private final TextView hintText;
    private final TextView titleText;
    private final TextView subtitleText;
    @Nullable
    private String title;
    @Nullable
    private String subtitle;

    public FavoriteAddressTextView(Context context) {
        this(context, null);
    }

    public FavoriteAddressTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        hintText = new TextView(context);
        titleText = new TextView(context);
        subtitleText = new TextView(context);
        addView(hintText);
        addView(titleText);
        addView(subtitleText);
        refresh();
    }

    /** The whole view takes the tap. */
    public View getClickableView() {
        return this;
    }

    public void setHint(@Nullable CharSequence hint) {
        hintText.setText(hint);
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    public void setSubtitle(@Nullable String subtitle) {
        this.subtitle = subtitle;
    }

    /** Shows what was set; the hint takes the title's place while there is none. */
    public void refresh() {
        boolean hasTitle = !TextUtils.isEmpty(title);
        titleText.setText(title);
        titleText.setVisibility(hasTitle ? VISIBLE : GONE);
        hintText.setVisibility(hasTitle ? GONE : VISIBLE);
        subtitleText.setText(subtitle);
        subtitleText.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }
}
