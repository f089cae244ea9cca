/*
 * Shows a dimmed overlay with a ring and a hint at a point given in screen coordinates. show()
 * turns that point into the view's own coordinates, makes the view visible and redraws it, and
 * onDraw paints from the stored point.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalivka.fingerpaint.R;

/**
 * Dims the screen but for a ring round a point, with the hint on long presses under it. A touch
 * hides it.
 */
public class FullscreenHint extends View {

	private static final int RADIUS = 40;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mX, mY;

	public FullscreenHint(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(4);
		mPaint.setTextSize(24);
	}

	/**
	 * screenLoc is in screen coordinates: for (300, 500), with this view placed at (0, 100) on
	 * screen, the ring is drawn at (300, 400).
	 */
	public void show(int[] screenLoc) {
		int[] own = new int[2];
		getLocationOnScreen(own);
		mX = screenLoc[0] - own[0];
		mY = screenLoc[1] - own[1];
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed while the overlay is visible, so the views underneath get no
		// touches until a finger lifts and hides it.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			hide();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xaa000000);
		// One paint serves both the ring (stroke) and the text (fill), so its style is set before
		// each use; the text baseline sits 2 * RADIUS, or 80 px, below the ring's centre.
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mX, mY, RADIUS, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(getContext().getString(R.string.more_tools_hint), 16, mY + 2 * RADIUS, mPaint);
	}
}
