package ru.prinoto.stickman.editor2.commands;

import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * The outline laid on the crop screen.
 */
public class BezierCommand {

	public BezierCurve mCurve = new BezierCurve();

	/**
	 * Fewer than three points, or points on one line, enclose nothing to cut.
	 */
	public boolean isTrivial() {
		RectF bb = mCurve.getBb().update();
		return mCurve.mPoints.size() < 3 || bb.width() < 1 || bb.height() < 1;
	}
}
