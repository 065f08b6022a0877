package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 * SeekBar drawn and touched vertically: the top end is the maximum. Touches are handled here and
 * reach the listener directly (start, every change, stop), since the framework's own touch code
 * works on the unrotated bar.
 */
public class VerticalSeekBar extends SeekBar
{
	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private OnSeekBarChangeListener listener = null;

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Places the thumb for the rotated size.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (listener != null)
					listener.onStartTrackingTouch(this);
				SetFromY(event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				SetFromY(event.getY());
				break;
			case MotionEvent.ACTION_UP:
				SetFromY(event.getY());
				setPressed(false);
				if (listener != null)
					listener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (listener != null)
					listener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}

	// The unrotated bar's left padding lies at the bottom, its right padding at the top.
	private void SetFromY(float y) {
		float track = getHeight() - getPaddingLeft() - getPaddingRight();
		int progress = Math.round(getMax() * (getHeight() - getPaddingLeft() - y) / track);
		progress = Math.max(0, Math.min(getMax(), progress));
		if (progress != getProgress()) {
			setProgress(progress);
			if (listener != null)
				listener.onProgressChanged(this, progress, true);
		}
	}
}
