package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

/**
 * The crop screen's picture on a plain background, with the committed outlines over it. A tap lays
 * a point of the current tool's outline.
 */
public class DrawingSurface extends View {

	/**
	 * While the canvas is being moved, touches lay no points.
	 */
	public boolean mMovingCanvas;
	/**
	 * When set, only the first finger lays a point.
	 */
	public boolean mNoMultitouch;
	public int mBgColor;
	/**
	 * Set to draw the picture elsewhere, as a crop does. It is left on the canvas, so what the
	 * caller draws next lies under the same shift.
	 */
	public Matrix mAdditMat;

	// the picture, and the layer of outlines over it
	private Bitmap mPrimary;
	private Bitmap mSecondary;
	private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DrawingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3);
		mOutlinePaint.setColor(Color.parseColor("#00b2ff"));
	}

	public void resetBitmaps(Bitmap primary, Bitmap secondary) {
		mPrimary = primary;
		mSecondary = secondary;
		invalidate();
	}

	/**
	 * Puts bm in the middle of the picture; null leaves it empty.
	 */
	public void setImageBitmap(Bitmap bm) {
		mPrimary.eraseColor(Color.TRANSPARENT);
		if (bm != null) {
			new Canvas(mPrimary).drawBitmap(bm, (mPrimary.getWidth() - bm.getWidth()) / 2,
					(mPrimary.getHeight() - bm.getHeight()) / 2, null);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (!mMovingCanvas && (action == MotionEvent.ACTION_DOWN
				|| (action == MotionEvent.ACTION_POINTER_DOWN && !mNoMultitouch))) {
			int i = event.getActionIndex();
			ToolsManager.getCurrentTool().mCommand.mCurve.mPoints.add(new PointF(event.getX(i), event.getY(i)));
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBgColor);
		if (mAdditMat != null) {
			canvas.concat(mAdditMat);
		}
		canvas.drawBitmap(mPrimary, 0, 0, null);

		// a crop takes the picture without the outlines
		if (mAdditMat == null) {
			mSecondary.eraseColor(Color.TRANSPARENT);
			Canvas layer = new Canvas(mSecondary);
			for (BezierCommand comm : CommandManagerImplementation.sInstance.mCommands) {
				layer.drawPath(comm.mCurve.getPath(), mOutlinePaint);
				for (PointF p : comm.mCurve.mPoints) {
					layer.drawCircle(p.x, p.y, 6, mOutlinePaint);
				}
			}
			canvas.drawBitmap(mSecondary, 0, 0, null);
		}
	}
}
