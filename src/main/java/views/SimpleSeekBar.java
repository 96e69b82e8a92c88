/*
 * Holds a progress value clamped to 0 to 100. onDraw maps it to an x position along a track that
 * is inset by the thumb radius at each end, and touches map x back to progress the same way. Only
 * touches notify the listener; setProgress just redraws.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal slider from 0 to 100: a thin bar, the part up to the progress highlighted, and a
 * round thumb.
 */
public class SimpleSeekBar extends View {
	public interface OnSeekBarChangeListener {
		void onProgressChanged(SimpleSeekBar seekBar, int progress);
	}

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final float thumbRadius;
	private int progress;
	private OnSeekBarChangeListener listener;

	public SimpleSeekBar(Context context)
	{
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and scaled by the screen density. The 8dp thumb radius is 16 px at
		// density 2.
		thumbRadius = 8 * density;
		barPaint.setColor(0xFFC0C0C0);
		progressPaint.setColor(0xFF404040);
		barPaint.setStrokeWidth(2 * density);
		progressPaint.setStrokeWidth(2 * density);
	}

	public void setBarColor(int color)
	{
		barPaint.setColor(color);
		invalidate();
	}

	public void setProgressColor(int color)
	{
		progressPaint.setColor(color);
		invalidate();
	}

	public void setProgress(int value)
	{
		// Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0.
		progress = Math.max(0, Math.min(100, value));
		invalidate();
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view asks for 32dp plus vertical padding, and resolveSize honours an exact or
		// at-most height from the parent.
		int height = (int)(32 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float left = getPaddingLeft() + thumbRadius;
		float right = getWidth() - getPaddingRight() - thumbRadius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Example: with left 16, right 216 and progress 25, x = 16 + 200 × 25 / 100 = 66.
		float x = left + (right - left) * progress / 100f;
		canvas.drawLine(left, y, right, y, barPaint);
		canvas.drawLine(left, y, x, y, progressPaint);
		canvas.drawCircle(x, y, thumbRadius, progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
		{
			// The thumb stays inside the view, so the track is the padded width less its radius at each end.
			float left = getPaddingLeft() + thumbRadius;
			float width = getWidth() - getPaddingRight() - thumbRadius - left;
			// This is the inverse of onDraw: a touch at x = 66 on the same track gives (66 − 16) ×
			// 100 / 200 = 25. Touches past either end clamp to 0 or 100. The listener gets the
			// clamped value even when it did not change.
			setProgress(Math.round((event.getX() - left) * 100 / width));
			if(listener != null)
				listener.onProgressChanged(this, progress);
		}
		// Consuming every event keeps the MOVE events coming after the DOWN.
		return true;
	}
}
