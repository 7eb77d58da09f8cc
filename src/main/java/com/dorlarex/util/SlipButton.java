package com.dorlarex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关：触摸一次切换 IsOpen 并通知 OnChangedListener；打开为绿色，关闭为灰色
 */
public class SlipButton extends View {
	/**
	 * Writing this field directly neither redraws nor calls the listener.
	 */
	public boolean IsOpen = false;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		paint.setColor(IsOpen ? 0xff4cd964 : 0xffb0b0b0);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		paint.setColor(Color.WHITE);
		// Radius r-2 leaves a 2 px border of track colour. The knob sits at the right end when
		// open.
		canvas.drawCircle(IsOpen ? w - r : r, r, r - 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every release toggles, even after a drag. Returning true for all events keeps the
		// gesture here so ACTION_UP arrives.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			IsOpen = !IsOpen;
			invalidate();
			if (listener != null) {
				listener.OnChanged(IsOpen);
			}
		}
		return true;
	}
}
