package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrenix.taxophone.R;

/**
 * A payment icon drawn for the main menu's payment tab: the icon, and in its top end corner the
 * bonus marker when the payment is made with bonuses. The menu renders it to a bitmap.
 */
public class AnimatorFactory extends FrameLayout {

    private final ImageView iconView;
    private final ImageView bonusView;

    public AnimatorFactory(Context context) {
        super(context);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        bonusView = new ImageView(context);
        bonusView.setImageResource(R.drawable.ic_bonuses_small);
        bonusView.setVisibility(GONE);
        addView(bonusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setIcon(int iconResId) {
        iconView.setImageResource(iconResId);
    }

    public void showBonus() {
        bonusView.setVisibility(VISIBLE);
    }
}
