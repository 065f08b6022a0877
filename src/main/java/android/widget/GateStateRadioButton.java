/*
 * A radio button whose button graphic is tinted with a chosen colour and which, while its state is
 * on, draws a filled circle of the same colour in its top-right corner on top of the normal
 * drawing.
 */
package android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/*
 * Button of a gate or DAC curve: drawn in its colour, with a lamp that lights while the gate
 * holds a signal.
 */
public class GateStateRadioButton extends RadioButton
{
	public GateStateRadioButton(Context context) {
		super(context);
	}

	public GateStateRadioButton(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	public GateStateRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts as grey until SetCurrentColor is called; the same value tints the button and fills
	 * the lamp.
	 */
	private int curr_color = 0xFF808080;
	private boolean curr_state = false;
	private final Paint lamp_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void SetCurrentColor(int color) {
		curr_color = color;
		setButtonTintList(ColorStateList.valueOf(color));
		invalidate();
	}

	public void SetState(boolean state) {
		// The view is redrawn only on a real change, so repeating the same state costs no redraw.
		if (state != curr_state) {
			curr_state = state;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The base is drawn first so the lamp lies on top of the button and its text.
		super.onDraw(canvas);
		if (curr_state) {
			// The lamp radius is an eighth of the shorter side, and its centre sits 1.5 radii in
			// from the right and top edges; e.g. a 48x40 button gives r=5 and a centre at (40.5,
			// 7.5).
			float r = Math.min(getWidth(), getHeight()) / 8.0f;
			lamp_paint.setColor(curr_color);
			canvas.drawCircle(getWidth() - 1.5f * r, 1.5f * r, r, lamp_paint);
		}
	}
}
