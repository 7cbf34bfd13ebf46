/*
 * Shows an achievements card with an icon and two subtitles: one formatted with the available
 * count and one with the total count. In each subtitle the text from the first appearance of the
 * number to the end is coloured. The setters only store the counts, so the text changes only when
 * updateView runs. getClickableView gives the host the view to attach a click handler to.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.StringUtils;
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView;

public class AchievementView extends OverScrollBaseView {

    private TextView subtitle0View;
    private TextView subtitle1View;
    private ImageView iconView;
    private View clickableView;
    private int total;
    private int available;

    public AchievementView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_achievement_view, this, true);
        bindViews();
    }

    private void bindViews() {
        TextView titleView = findViewById(R.id.achievements_view_title);
        titleView.setText(R.string.achievements_view_title);

        iconView = findViewById(R.id.achievements_view_icon);
        subtitle0View = findViewById(R.id.achievements_view_subtitle_0);
        subtitle1View = findViewById(R.id.achievements_view_subtitle_1);
        clickableView = findViewById(R.id.achievements_view_clickable);
    }

    public void setAvailable(int available) {
        // Negative input is clamped, so -3 is stored as 0; total is stored as given.
        this.available = Math.max(0, available);
    }

    public void setTotal(int total) {
        this.total = total;
    }

    private SpannableStringBuilder getSubtitle0() {
        String string = String.format(getContext().getString(R.string.achievements_view_subtitle_0), available);
        int color = ContextCompat.getColor(getContext(), R.color.achievements_view_comment_color);
        // indexOf finds the first place the number's digits appear in the formatted text. If the
        // template itself has those digits earlier, the colour starts there instead.
        return StringUtils.getColoredSpan(string, string.indexOf(String.valueOf(available)), string.length(), color);
    }

    private SpannableStringBuilder getSubtitle1() {
        String string = String.format(getContext().getString(R.string.achievements_view_subtitle_1), total);
        int color = ContextCompat.getColor(getContext(), R.color.achievements_view_comment_color);
        return StringUtils.getColoredSpan(string, string.indexOf(String.valueOf(total)), string.length(), color);
    }

    public View getClickableView() {
        return clickableView;
    }

    @Override
    public void updateView() {
        // The icon is loaded again on every refresh; the views used here are bound in the
        // constructor, so the method is ready to call once the view exists.
        iconView.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.ic_achievement));
        subtitle0View.setText(getSubtitle0());
        subtitle1View.setText(getSubtitle1());
    }

}
