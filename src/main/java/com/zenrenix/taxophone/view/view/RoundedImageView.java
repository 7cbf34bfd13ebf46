/*
 * Draws its drawable clipped to an oval or to a rounded rectangle. onDraw replaces the image
 * view's own drawing: it rebuilds the clip path from the current size, clips, then places the
 * drawable by scale type. CENTER draws at intrinsic size in the middle, CENTER_CROP and
 * CENTER_INSIDE use a computed matrix, and every other type stretches to the view bounds. Views
 * start in CENTER_CROP and become ovals when no corner radius is given.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.zenrenix.taxophone.R;

public class RoundedImageView extends AppCompatImageView {

    // for clipping section
    private final Path clipPath = new Path();
    /**
     * Reused for the clip bounds on every draw to avoid allocations.
     */
    private final RectF rect = new RectF();

    /**
     * Reset and refilled by computeMatrix before each concat.
     */
    private final Matrix matrix = new Matrix();

    private boolean oval = false;
    private float cornerRadius = 0.0f;

    /**
     * The scale type is set before the attributes are read; the attributes only affect clipping.
     */
    public RoundedImageView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        setCenterCropScale();
        readAttributes(context, attrs);
    }

    //region Работа с изображениями

    private void drawImage(Canvas canvas, Drawable drawable) {
        ScaleType scaleType = getScaleType();
        if (scaleType == ScaleType.CENTER) {
            // A 60 px drawable in a 100 px view starts at 20, so it is centred with no scaling.
            int left = (getWidth() - drawable.getIntrinsicWidth()) / 2;
            int top = (getHeight() - drawable.getIntrinsicHeight()) / 2;
            drawable.setBounds(left, top,
                    left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return;
        }

        if (scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.CENTER_INSIDE) {
            computeMatrix(drawable);
            canvas.concat(matrix);

            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
        }
    }

    private void setCenterCropScale() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {

        if (attributeSet != null) {
            TypedArray typedArray =
                    context.obtainStyledAttributes(attributeSet, R.styleable.RoundedImageView);
            try {
                cornerRadius = typedArray.getDimension(R.styleable.RoundedImageView_cornerRadius,
                        0.0f);
                oval = typedArray.getBoolean(R.styleable.RoundedImageView_oval, false);
            } finally {
                typedArray.recycle();
            }
        }

        // With neither a radius nor oval set, e.g. no attributes at all, the view clips to an
        // oval.
        if (cornerRadius == 0 && !oval) {
            oval = true;
        }
    }

    private void updateClipPath() {
        clipPath.reset();
        rect.set(0f, 0f, getWidth(), getHeight());

        if (oval) {
            clipPath.addOval(rect, Path.Direction.CW);
        } else {
            // A zero radius outside oval mode (after setCornerRadius(0)) falls back to half the
            // shorter side, e.g. 50 for a 200x100 view.
            float radius = cornerRadius > 0 ? cornerRadius : Math.min(getWidth(), getHeight()) / 2f;
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
    }

    private void computeMatrix(@NonNull Drawable drawable) {
        matrix.reset();
        float dWidth = drawable.getIntrinsicWidth();
        float dHeight = drawable.getIntrinsicHeight();
        float vWidth = getWidth();
        float vHeight = getHeight();

        // Drawables without an intrinsic size, which report -1, keep the identity matrix.
        if (dWidth <= 0 || dHeight <= 0) return;

        final float scale;

        if (getScaleType() == ScaleType.CENTER_CROP) {
            // For a 100x100 drawable in a 200x100 view, crop gives scale 2 and dy -50; the min
            // branch gives scale 1 and dx 50.
            scale = Math.max(vWidth / dWidth, vHeight / dHeight);
        } else {
            scale = Math.min(vWidth / dWidth, vHeight / dHeight);
        }

        float dx = (vWidth - dWidth * scale) * 0.5f;
        float dy = (vHeight - dHeight * scale) * 0.5f;

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    //endregion Работа с изображениями

    //region Обработка состояния жизненного цикла View

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Nothing is drawn without a drawable or before the view has a size; super.onDraw is never
        // called.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        int saveCount = canvas.save();
        try {
            updateClipPath();
            canvas.clipPath(clipPath);
            drawImage(canvas, drawable);
        } finally {
            // Restoring to the saved count drops both the clip and the matrix concat.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces a redraw so the clip path is rebuilt for the new size.
        invalidate();
    }

    public void setCornerRadius(float cornerRadius) {
        // Any call switches to rounded-rectangle mode, even with a radius of 0.
        this.cornerRadius = cornerRadius;
        this.oval = false;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        // Turning oval off keeps the current radius; if that radius is 0, updateClipPath falls
        // back to half the shorter side.
        if (oval) {
            this.cornerRadius = 0f;
        }
        invalidate();
    }

    //endregion Обработка состояния жизненного цикла View
}
