/*
 * Builds a footer button from an inflated layout that holds a background, an error background,
 * title and secondary texts, a struck-through price, two progress indicators and a click-blocking
 * overlay. Text changes go through setTexts, which picks one of five layout types; each type sets
 * the title's line count, text size and start constraint, and decides whether the secondary text
 * shows. When the view is shown and the type changes, the swap is animated through ViewLayoutUtils
 * callbacks that apply the new texts mid-animation. Clicks reach the caller's listener only
 * through handleClick, and setInProgress saves text visibilities while a spinner replaces them.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import com.zenrenix.taxophone.utils.animation_utils.ViewLayoutUtils;

public class FooterButtonView extends FrameLayout {

    /**
     * setEnabled(false) and setInProgress(true) clear enabled, while setBusyState and
     * setButtonDisabled both write disabled, so either flag alone blocks clicks.
     */
    private boolean enabled = true;
    private boolean disabled;

    /**
     * Starts null, so the first shown setTexts call with any type counts as a type change and
     * animates.
     */
    private TextLayoutType textType;

    /**
     * Kept so setErrorState(false) can put back a caller-set background; while null, that method
     * falls back to selector_accent_button.
     */
    private Drawable backgroundDrawable;

    public enum TextLayoutType {
        SINGLE, DOUBLE_WORD, DOUBLE_LINE, SHORT_DOUBLE_LINE, LONG_DOUBLE_LINE
    }

    /**
     * blockClickableView is shown by setBusyState, setButtonDisabled and setEnabled(false).
     */
    private View backgroundView, errorBackgroundView, blockClickableView;

    private TextView titleText, secondaryText, discountPriceText;

    private ProgressBar progressBar, waitProgress;

    private ConstraintLayout contentLayout;

    /**
     * Non-null only between setInProgress(true) and setInProgress(false); it holds the
     * visibilities from before the first true call.
     */
    private VisibilityState visibilityState;

    /**
     * Resolves the string through setTextFromResource with no secondary text and the SINGLE
     * layout.
     */
    public void setText(int resId) {
        setTextFromResource(null, resId, TextLayoutType.SINGLE);
    }

    public void setText(String text) {
        setTexts(null, text, TextLayoutType.SINGLE);
    }

    public FooterButtonView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated with attachToRoot false and then added explicitly, so contentLayout is the
        // inflated root rather than this frame.
        contentLayout = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_button, this, false);
        addView(contentLayout);
        backgroundView = contentLayout.findViewById(R.id.footer_button_background);
        errorBackgroundView = contentLayout.findViewById(R.id.footer_button_error_background);
        titleText = contentLayout.findViewById(R.id.footer_button_text_1);
        secondaryText = contentLayout.findViewById(R.id.footer_button_text_0);
        progressBar = contentLayout.findViewById(R.id.footer_button_progress);

        discountPriceText = contentLayout.findViewById(R.id.footer_button_text_0_0);
        // ORs in the strike-through flag so the other paint flags already set stay in place.
        discountPriceText.setPaintFlags(discountPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        waitProgress = contentLayout.findViewById(R.id.wait_progress);
        blockClickableView = contentLayout.findViewById(R.id.block_clickable);
    }

    private void handleClick(View.OnClickListener clickListener, View view) {
        // All four checks must pass, so a null listener, a disabled background,
        // setInProgress(true), setEnabled(false), setBusyState(true) or setButtonDisabled(true)
        // each swallow the click.
        if (backgroundView != null && backgroundView.isEnabled() && enabled && !disabled && clickListener != null) {
            clickListener.onClick(view);
        }
    }

    // Text visibilities saved while the progress indicator is shown
    private static class VisibilityState {
        private int mainVisibility;
        private int secondaryVisibility;
        private int priceVisibility;
        private int backgroundVisibility;
    }

    /**
     * Runs as the fade callback; it only ever shows the secondary text, because the layout methods
     * for the other types have already hidden it.
     */
    private void updateSecondaryVisibility(TextLayoutType type) {
        if (type == TextLayoutType.DOUBLE_WORD || type == TextLayoutType.LONG_DOUBLE_LINE) {
            secondaryText.setVisibility(View.VISIBLE);
        }
    }

    private void applyTextsAnimated(String secondary, String title, TextLayoutType type, AnimationCallbacks.Callback callback) {
        // Passes false so setDoubleWordType does not show the secondary text yet; that is deferred
        // to the callback after the fade.
        applyTextsAndLayout(secondary, title, type, false);
        ViewLayoutUtils.animateTextFade(titleText, secondaryText, callback, 100);
    }

    /**
     * DOUBLE_LINE differs from SHORT_DOUBLE_LINE only in the text-size dimension it reads.
     */
    private void applyDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.secondary_text_size));

        // Cloning the current constraints means only the title's start anchor changes; every other
        // constraint stays as inflated.
        ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        set.applyTo(contentLayout);
        secondaryText.setVisibility(View.GONE);
    }

    /**
     * Unlike the other two-line layouts this leaves the secondary text's visibility alone and
     * anchors the title at guideline_middle, leaving room for the secondary text.
     */
    private void applyLongDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.short_double_text_size));

        ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        set.applyTo(contentLayout);
    }

    private void applyShortDoubleLineLayout() {
        titleText.setMaxLines(2);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.short_double_text_size));

        ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        set.applyTo(contentLayout);
        secondaryText.setVisibility(View.GONE);
    }

    private void applySingleLineLayout() {
        secondaryText.setVisibility(View.GONE);
        titleText.setMaxLines(1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));

        ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start, ConstraintSet.START);
        set.applyTo(contentLayout);
    }

    private void setWaitVisible(boolean visible) {
        waitProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Layout is applied before the texts, and the type is recorded last, so the next setTexts call
     * compares against what is on screen; SINGLE falls to the default branch.
     */
    private void applyTextsAndLayout(String secondary, String title, TextLayoutType type, boolean animation) {
        switch (type) {
            case DOUBLE_WORD:
                setDoubleWordType(animation);
                break;
            case DOUBLE_LINE:
                applyDoubleLineLayout();
                break;
            case SHORT_DOUBLE_LINE:
                applyShortDoubleLineLayout();
                break;
            case LONG_DOUBLE_LINE:
                applyLongDoubleLineLayout();
                break;
            default:
                applySingleLineLayout();
                break;
        }
        secondaryText.setText(secondary);
        titleText.setText(title);
        requestLayout();
        this.textType = type;
    }

    /**
     * With animation false the secondary text keeps its current visibility and
     * updateSecondaryVisibility shows it later.
     */
    private void setDoubleWordType(boolean animation) {
        titleText.setMaxLines(1);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_medium_large_text_size));

        ConstraintSet set = new ConstraintSet();
        set.clone(contentLayout);
        set.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle, ConstraintSet.START);
        set.applyTo(contentLayout);
        if (animation) {
            secondaryText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports the background's state, which setInProgress also changes, not the enabled field
        // or the frame's own state.
        return backgroundView.isEnabled();
    }

    public void setTextWithType(int resId, TextLayoutType type) {
        setTextFromResource(null, resId, type);
    }

    public void setTextFromResource(String secondary, int titleResId, TextLayoutType type) {
        setTexts(secondary, getContext().getString(titleResId), type);
    }

    /**
     * Resource and plain-string setters all end here, with no secondary text and the SINGLE type
     * unless a type is given.
     */
    public void setTexts(String secondary, String title, TextLayoutType type) {
        // A call with both texts null or empty changes nothing, not even the layout type.
        if (TextUtils.isEmpty(secondary) && TextUtils.isEmpty(title)) {
            return;
        }
        // Skips a repeat of the same type and texts; since equals(null) is false, a call with a
        // null secondary is never skipped here.
        if (type == textType && secondaryText.getText().equals(secondary) && titleText.getText().equals(title)) {
            return;
        }
        // Animated path: animateTextSwap calls applyTextsAnimated, whose fade then calls
        // updateSecondaryVisibility, so the secondary text appears only at the end.
        if (isShown() && type != textType) {
            AnimationCallbacks.Callback secondaryAnimationCallback = () -> updateSecondaryVisibility(type);
            AnimationCallbacks.Callback textsAnimationCallback = () -> applyTextsAnimated(secondary, title, type, secondaryAnimationCallback);
            ViewLayoutUtils.animateTextSwap(titleText, secondaryText, textsAnimationCallback, 100);
        } else {
            // Direct path: the secondary text is shown up front only when it has content; SINGLE,
            // DOUBLE_LINE and SHORT_DOUBLE_LINE hide it again in their layout methods.
            if ((type == TextLayoutType.DOUBLE_WORD || type == TextLayoutType.LONG_DOUBLE_LINE) && secondary != null && !secondary.isEmpty()) {
                secondaryText.setVisibility(View.VISIBLE);
            }
            applyTextsAndLayout(secondary, title, type, true);
        }
        // Queued on both paths, once for each call that is not skipped.
        postDelayed(this::requestLayout, 400L);
    }

    /**
     * Does not touch enabled or the background, so isEnabled stays unchanged while busy.
     */
    public void setBusyState(boolean isBusy) {
        disabled = isBusy;
        setWaitVisible(isBusy);
        blockClickableView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        backgroundView.setBackgroundColor(backgroundColor);
        backgroundDrawable = backgroundView.getBackground();
        if (backgroundView.getVisibility() != View.VISIBLE) {
            backgroundView.setVisibility(View.VISIBLE);
        }
        errorBackgroundView.setVisibility(View.GONE);
    }

    public void setBackgroundRes(int resId) {
        backgroundView.setBackgroundResource(resId);
        backgroundDrawable = backgroundView.getBackground();
        if (backgroundView.getVisibility() != View.VISIBLE) {
            backgroundView.setVisibility(View.VISIBLE);
        }
        errorBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Shares disabled with setBusyState, so whichever is called last decides; it does not change
     * the wait spinner.
     */
    public void setButtonDisabled(boolean disable) {
        disabled = disable;
        blockClickableView.setVisibility(disabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call replaces the previous listener on contentLayout, wrapped so handleClick applies
     * its checks.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        if (contentLayout != null) {
            contentLayout.setOnClickListener(view -> this.handleClick(clickListener, view));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The overlay is shown, clickable and focusable only while disabled, taking touches before
        // they reach the content.
        blockClickableView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        blockClickableView.setClickable(!enabled);
        blockClickableView.setFocusable(!enabled);
        blockClickableView.setEnabled(!enabled);
        // Also forces the background and title visible and hides the progress bar, undoing
        // setInProgress visuals without clearing visibilityState.
        backgroundView.setVisibility(View.VISIBLE);
        this.enabled = enabled;
        backgroundView.setEnabled(enabled);
        titleText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        if (enabled) {
            setTextColor(R.color.accent_button_text_color);
        } else {
            setTextColor(R.color.accent_button_disabled_text_color);
        }
        super.setEnabled(enabled);
    }

    public void setErrorState(boolean isError) {
        // Leaving error mode restores the saved drawable, or the default selector if none was ever
        // set.
        if (!isError) {
            if (backgroundDrawable != null) {
                backgroundView.setBackground(backgroundDrawable);
            } else {
                backgroundView.setBackgroundResource(R.drawable.selector_accent_button);
            }
            backgroundView.setVisibility(View.VISIBLE);
            errorBackgroundView.setVisibility(View.GONE);
        } else {
            errorBackgroundView.setBackgroundResource(R.drawable.selector_error_state_button);
            // INVISIBLE keeps the background's space in the layout while the error background
            // shows in its place.
            backgroundView.setVisibility(View.INVISIBLE);
            errorBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    public void setInProgress(boolean inProgress) {
        backgroundView.setEnabled(!inProgress);
        // setInProgress(false) sets enabled back to true even after an earlier setEnabled(false).
        enabled = !inProgress;
        if (inProgress) {
            // Only the first true call takes the snapshot, so a second true call cannot save the
            // already-hidden GONE states.
            if (visibilityState == null) {
                visibilityState = new VisibilityState();
                visibilityState.secondaryVisibility = secondaryText.getVisibility();
                visibilityState.mainVisibility = titleText.getVisibility();
                visibilityState.priceVisibility = discountPriceText.getVisibility();
                visibilityState.backgroundVisibility = backgroundView.getVisibility();
            }
            backgroundView.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            secondaryText.setVisibility(View.GONE);
            discountPriceText.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (visibilityState != null) {
                secondaryText.setVisibility(visibilityState.secondaryVisibility);
                // If both texts were hidden before, the title is forced visible so the button does
                // not come back empty; saved GONE and GONE gives a visible title.
                if (visibilityState.mainVisibility == View.GONE && visibilityState.secondaryVisibility == View.GONE) {
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    titleText.setVisibility(visibilityState.mainVisibility);
                }
                discountPriceText.setVisibility(visibilityState.priceVisibility);
                backgroundView.setVisibility(visibilityState.backgroundVisibility);
            }
            visibilityState = null;
            secondaryText.requestLayout();
            titleText.requestLayout();
            discountPriceText.requestLayout();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        if (contentLayout != null) {
            setClickListener(l);
        }
    }

    /**
     * Takes a color resource id, not a color value.
     */
    public void setTextColor(int id) {
        titleText.setTextColor(ContextCompat.getColor(getContext(), id));
    }

    public void setWithoutDiscountPrice(String price) {
        // A null or empty price hides the view, but the text is still set.
        discountPriceText.setVisibility(price == null || price.isEmpty() ? View.GONE : View.VISIBLE);
        discountPriceText.setText(price);
    }
}
