/*
 * One row of the payment options list. It inflates list_item_payment_options into itself, keeps
 * references to the child views, and its setters change those children. Setting an icon also
 * resizes it and moves the title's start margin, with a separate, 15% larger layout for the GPay
 * case. Several public methods are other names for setAddItemStyle or setIconDrawable, so each
 * screen can call its own name.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

public class PaymentOptionItemView extends ConstraintLayout {
    /**
     * The row body that holds the click listener and the clickable state, rather than this layout.
     */
    private View container;
    private ImageView icon;
    private TextView title;
    /**
     * Protected so subclasses can reach the comment text directly.
     */
    protected TextView comment;
    private TextView amount;
    private ImageView checkIcon;
    private ProgressBar cardProgress;
    private ImageView removeCardIcon;

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public PaymentOptionItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the layout becomes this view's child and the findViewById calls
        // below search it; every setter relies on these fields being filled here by the only
        // constructor.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);

        container = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        title = findViewById(R.id.item_payment_options_title);
        comment = findViewById(R.id.item_payment_options_comment);
        amount = findViewById(R.id.item_payment_options_amount);
        checkIcon = findViewById(R.id.item_payment_options_check);
        cardProgress = findViewById(R.id.item_payment_options_cards_progress);
        removeCardIcon = findViewById(R.id.item_payment_card_remove);
    }

    private void updateIconLayout(boolean isGPay, boolean needScaling) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        // Width and height are scaled by 1.15 in the GPay case; example: a 40 px dimension gives
        // 46 px, and the int cast truncates any fraction.
        params.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * (isGPay ? 1.15F : 1.0F));
        params.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * (isGPay ? 1.15F : 1.0F));

        // GPay gets no padding and its own start margin; other icons get nano_margin padding on
        // every side.
        if (isGPay) {
            icon.setPadding(0, 0, 0, 0);
            params.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int border = (int) getResources().getDimension(R.dimen.nano_margin);
            icon.setPadding(border, border, border, border);
            params.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        // true selects CENTER, which draws the image at its own size; false selects CENTER_INSIDE,
        // which shrinks it to fit if it is larger.
        ImageView.ScaleType scaleType = needScaling ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE;
        icon.setScaleType(scaleType);
        icon.setLayoutParams(params);
        icon.requestLayout();
    }

    private void updateBottomMargin() {
        // The cast expects a LinearLayout parent; the params are null until the row has a parent,
        // hence the check.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(params);
            requestLayout();
        }
    }

    private void updateTitleBottomMargin(String comment) {
        // Without a comment the title keeps small_margin below it; with one the margin is 0, so
        // the comment sits directly under the title.
        if (comment == null || comment.isEmpty()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
            title.setLayoutParams(params);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            params.bottomMargin = 0;
            title.setLayoutParams(params);
        }
    }

    private void setTitleLayout(boolean isGPay) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        int margin = isGPay ? (int) getResources().getDimension(R.dimen.gpay_options_title_start_margin)
                : (int) getResources().getDimension(R.dimen.normal_margin);
        params.leftMargin = margin;
        title.setLayoutParams(params);
        title.requestLayout();
    }

    /** An "add ..." row: only its icon, title and check icon, no amount, comment or progress. */
    public void setAddItemStyle() {
        amount.setVisibility(GONE);
        comment.setVisibility(GONE);
        cardProgress.setVisibility(GONE);
    }

    /** The family screen's name for setAddItemStyle. */
    public void setActionItemStyle() {
        setAddItemStyle();
    }

    /** The payment list's and the tips panel's names for setAddItemStyle. */
    public void init() {
        setAddItemStyle();
    }

    public void showAsAddOption() {
        setAddItemStyle();
    }

    /** The payment list's and the tips panel's names for setIconDrawable. */
    public void setIcon(Drawable drawable, boolean isGPay, boolean needScaling) {
        setIconDrawable(drawable, isGPay, needScaling);
    }

    public void setCardImage(Drawable drawable, boolean isGPay, boolean needScaling) {
        setIconDrawable(drawable, isGPay, needScaling);
    }

    /** The family screen's name for setIconDrawable. */
    public void setCardIcon(Drawable drawable, boolean isGPay, boolean needScaling) {
        setIconDrawable(drawable, isGPay, needScaling);
    }

    public void setNoShadowBackground() {
        container.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applied on attach because the parent's layout params exist only once the row is in a
        // parent.
        updateBottomMargin();
    }

    public void setIconDrawable(Drawable drawable, boolean isGPay, boolean needScaling) {
        icon.setImageDrawable(drawable);
        // The icon layout and the title margin are recomputed for each new drawable.
        updateIconLayout(isGPay, needScaling);
        setTitleLayout(isGPay);
    }

    public void setActiveAmount(boolean isActive) {
        if (isActive) {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            amount.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setActiveTitle(boolean isActive) {
        if (isActive) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
        } else {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        }
    }

    public void setAmount(String amountString) {
        amount.setText(amountString);
    }

    public void setCardProgress(boolean isVisible) {
        cardProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkIcon.setImageDrawable(drawable);
    }

    public void setClickListener(OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Overridden so the flag reaches container, which holds the listener; this layout's own
        // clickable state is left unchanged.
        container.setFocusable(clickable);
        container.setClickable(clickable);
    }

    public void setComment(String commentText) {
        comment.setText(commentText);
        // Shows the comment even for null or empty text, undoing setAddItemStyle's hiding; the
        // title margin then follows the text.
        comment.setVisibility(VISIBLE);
        updateTitleBottomMargin(commentText);
    }

    public void setIcon(int resId) {
        // Sets only the image: size, padding, scale type and title margin keep whatever the last
        // setIconDrawable applied.
        icon.setImageResource(resId);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardIcon.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean isVisible) {
        removeCardIcon.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
