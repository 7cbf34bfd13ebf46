package com.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header of the topmost visible group (e.g. a date) drawn at the top of the list; the
 * next group's header pushes it up when it reaches it.
 */
public class MessagesDecoration extends RecyclerView.ItemDecoration {

	/** The list's adapter says which rows are headers and draws a header for a row. */
	public interface StickyHeaderInterface {
		boolean isHeader(int position);
		int getLayoutId(int position);
		void bindHeaderView(View header, int headerPosition);
		int findHeaderPosition(int itemPosition);
	}

	private final StickyHeaderInterface headers;

	public MessagesDecoration(StickyHeaderInterface headers) {
		this.headers = headers;
	}

	@Override
	public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.onDrawOver(canvas, parent, state);
		View topChild = parent.getChildAt(0);
		if (topChild == null) {
			return;
		}
		int topPosition = parent.getChildAdapterPosition(topChild);
		if (topPosition == RecyclerView.NO_POSITION) {
			return;
		}
		int headerPosition = headers.findHeaderPosition(topPosition);
		View header = LayoutInflater.from(parent.getContext()).inflate(headers.getLayoutId(headerPosition), parent, false);
		headers.bindHeaderView(header, headerPosition);
		measure(parent, header);

		// The next header that touches the sticky one pushes it up.
		float offset = 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position != RecyclerView.NO_POSITION && position != headerPosition && headers.isHeader(position)
					&& child.getTop() > 0 && child.getTop() < header.getHeight()) {
				offset = child.getTop() - header.getHeight();
				break;
			}
		}
		canvas.save();
		canvas.translate(0, offset);
		header.draw(canvas);
		canvas.restore();
	}

	private static void measure(ViewGroup parent, View view) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
		int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
				view.getLayoutParams().width);
		int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
				view.getLayoutParams().height);
		view.measure(childWidth, childHeight);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}
}
