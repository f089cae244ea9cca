package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.RectF;

/**
 * The bounds of a curve; the sizes are those of the last update().
 */
public class BoundingBox {

	private final BezierCurve mCurve;
	private final RectF mRect = new RectF();

	public BoundingBox(BezierCurve curve) {
		mCurve = curve;
	}

	public RectF update() {
		mCurve.getPath().computeBounds(mRect, true);
		return mRect;
	}

	public float getWidth() {
		return mRect.width();
	}

	public float getHeight() {
		return mRect.height();
	}
}
