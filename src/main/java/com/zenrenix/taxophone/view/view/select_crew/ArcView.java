/*
 * Draws an open ring segment in the accent colour with a 3 dp stroke, starting at startAngle and
 * sweeping arcAngle degrees; each setter redraws the view. ArcAnimation calls setArcAngle on every
 * animation frame, and AnimationEndListener gives callers an empty listener so they override only
 * the callbacks they need.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

/**
 * Ring that fills clockwise from a start angle, e.g. the time left on an auction offer. The arc
 * angle grows to a target with ArcAnimation.
 */
public class ArcView extends View {

	/** Grows the view's arc from its current angle to the target angle. */
	public static class ArcAnimation extends Animation {
		private final ArcView arcView;
		private final float fromAngle;
		private final float toAngle;

		public ArcAnimation(ArcView arcView, float toAngle) {
			this.arcView = arcView;
			// The start angle is read when the animation is built, so an animation built while
			// another is still running starts from the angle at that moment.
			this.fromAngle = arcView.getArcAngle();
			this.toAngle = toAngle;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The angle is linear in interpolatedTime: going from 90 to 360, the halfway point
			// gives 225.
			arcView.setArcAngle(fromAngle + (toAngle - fromAngle) * interpolatedTime);
		}
	}

	/** Animation listener whose callbacks do nothing unless overridden. */
	public static class AnimationEndListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float startAngle;
	private float arcAngle;

	public ArcView(Context context) {
		this(context, null);
	}

	public ArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
		paint.setColor(ContextCompat.getColor(context, R.color.accent));
	}

	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle;
		invalidate();
	}

	public float getArcAngle() {
		return arcAngle;
	}

	public void setArcAngle(float arcAngle) {
		this.arcAngle = arcAngle;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half of the stroke lies outside the path, so the oval is inset by half the stroke width
		// to keep the ring inside the view.
		float inset = paint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// useCenter is false, so only the outline is drawn, with no wedge to the centre.
		canvas.drawArc(bounds, startAngle, arcAngle, false, paint);
	}
}
