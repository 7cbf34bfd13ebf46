/*
 * Turns off font padding and measures its height as a throwaway TextView's height minus the gap
 * between a single line's height and the text size, then draws shifted up by one sixth of that
 * gap. onMeasure refreshes the gap before measuring, so onDraw uses the value from the latest
 * measure.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class NoPaddingTextView extends AppCompatTextView {

    /**
     * Keeps the last positive gap measured; stays 0 until one is found.
     */
    private int additionalPadding;

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableFontPadding();
    }

    // Difference between a single measured line's height and the text size
    private int getAdditionalPadding() {
        // With 40px text and a 47px line, the gap is 7; if the line measures no taller than the
        // size, the previous value is kept.
        float originalSize = getTextSize();

        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
        textView.setLines(1);
        textView.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
        );

        float additionalPadding = textView.getMeasuredHeight() - originalSize;

        if (additionalPadding > 0) {
            this.additionalPadding = (int) additionalPadding;
        }

        return this.additionalPadding;
    }

    private void disableFontPadding() {
        setIncludeFontPadding(false);
    }

    /**
     * The probe keeps the default font padding, and that padding is what the gap is subtracted
     * from.
     */
    private int measureTextHeight(String text, int widthMeasureSpec) {
        float originalSize = getTextSize();

        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
        textView.setText(text);

        textView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shift the text up to compensate for the removed font padding
        canvas.translate(0, -(additionalPadding / 6));
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getAdditionalPadding();
        int heightSpec = heightMeasureSpec;
        // An exact parent height is respected; otherwise a probe height of 94, a gap of 7 and
        // padding of 4 and 4 give an exact 95.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int targetHeight = measureTextHeight(getText().toString(), widthMeasureSpec) - additionalPadding + getPaddingTop() + getPaddingBottom();
            heightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
