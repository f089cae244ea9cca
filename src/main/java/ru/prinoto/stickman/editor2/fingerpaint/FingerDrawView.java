package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.utils.ScrProps;

/**
 * The drawing: every touch command lands on a working bitmap the size of the screen, over a
 * background colour. In edge mode the bone of mEdgeLength is shown over it as a guide, from its
 * start at the middle of the screen to the right; it is not part of the drawing.
 */
public class FingerDrawView extends View {

	/**
	 * Paint-view pixels per unit of the edge: a bone picture is drawn here this much larger, and
	 * results go back in units.
	 */
	public static final float SCALE = 2f;

	private static final int MAX_UNDO = 5;

	public DRAW_MODE mMode = DRAW_MODE.BRUSH;
	public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public int mBrushColor;
	public int mBrushWidth;
	public int mBrushOpacity = 255;
	public boolean mDrawDemoLine;
	public String mDemoText;
	/**
	 * The drawing is a whole picture over its background colour; otherwise it is an item, cut to
	 * what was drawn.
	 */
	public boolean mBackground;
	/**
	 * In view pixels; 0 outside edge mode.
	 */
	public int mEdgeLength;

	private Bitmap mWorking;
	private Canvas mCanvas;
	private int mBgColor = Color.WHITE;
	// drawings before the last commands, the latest first
	private final LinkedList<Bitmap> mUndo = new LinkedList<Bitmap>();

	private final Path mPath = new Path();
	private final Paint mErasePaint = new Paint();
	private final Paint mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mTouching;
	private float mStartX, mStartY, mX, mY;
	// the drawing as it was when a move began
	private Bitmap mMoved;

	public FingerDrawView(Context context) {
		super(context);
		mWorking = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mWorking);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mGuidePaint.setColor(0x8800b2ff);
		mGuidePaint.setStrokeWidth(6);
		mGuidePaint.setTextSize(24);
	}

	public void updateBgColor(int color) {
		mBgColor = color;
		invalidate();
	}

	/**
	 * Starts the drawing from bm, put in the middle; null starts it empty.
	 */
	public void setFullInitialBitmap(Bitmap bm) {
		clearWorkingBitmap();
		if (bm != null) {
			mCanvas.drawBitmap(bm, (mWorking.getWidth() - bm.getWidth()) / 2,
					(mWorking.getHeight() - bm.getHeight()) / 2, null);
		}
	}

	public void clearWorkingBitmap() {
		mWorking.eraseColor(Color.TRANSPARENT);
		mUndo.clear();
		invalidate();
	}

	/**
	 * bm is a bone picture in edge units, xoff and yoff from the bone's start. It is drawn SCALE
	 * times larger without filtering, so a result made from it unchanged is the same picture.
	 */
	public void setEdgeInitialBitmap(Bitmap bm, int xoff, int yoff) {
		Matrix matrix = new Matrix();
		matrix.setScale(SCALE, SCALE);
		matrix.postTranslate(boneX() + xoff * SCALE, boneY() + yoff * SCALE);
		Paint unfiltered = new Paint();
		unfiltered.setFilterBitmap(false);
		mCanvas.drawBitmap(bm, matrix, unfiltered);
		invalidate();
	}

	/**
	 * bm in view pixels, xoff and yoff from the bone's start; undo takes it back.
	 */
	public void addBitmapCommand(Bitmap bm, int xoff, int yoff) {
		pushUndo();
		mCanvas.drawBitmap(bm, boneX() + xoff, boneY() + yoff, null);
		invalidate();
	}

	public void undo() {
		if (!mUndo.isEmpty()) {
			mWorking = mUndo.pop();
			mCanvas = new Canvas(mWorking);
			invalidate();
		}
	}

	/**
	 * In background mode the whole picture over its colour; otherwise what was drawn, cut to its
	 * bounds, or null when nothing was.
	 */
	public Bitmap getBitmapResult() {
		if (mBackground) {
			Bitmap result = Bitmap.createBitmap(mWorking.getWidth(), mWorking.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawColor(mBgColor);
			canvas.drawBitmap(mWorking, 0, 0, null);
			return result;
		}
		Rect r = drawnBounds();
		return r == null ? null : Bitmap.createBitmap(mWorking, r.left, r.top, r.width(), r.height());
	}

	/**
	 * The picture and a thumb of its middle square.
	 */
	public SaveTools.Bg getBgResult() {
		SaveTools.Bg bg = new SaveTools.Bg();
		bg.mBitmap = getBitmapResult();
		int w = bg.mBitmap.getWidth();
		int h = bg.mBitmap.getHeight();
		int side = Math.min(w, h);
		Bitmap square = Bitmap.createBitmap(bg.mBitmap, (w - side) / 2, (h - side) / 2, side, side);
		bg.mThumb = Bitmap.createScaledBitmap(square, SaveTools.Bg.THUMB_SIZE[0], SaveTools.Bg.THUMB_SIZE[1], true);
		return bg;
	}

	/**
	 * What was drawn, cut to its bounds and brought back to edge units, with the bone's start
	 * inside it as its pads; null when nothing was drawn.
	 */
	public SaveTools.Edge getEdgeResult() {
		Rect r = drawnBounds();
		if (r == null) {
			return null;
		}
		SaveTools.Edge edge = new SaveTools.Edge();
		Bitmap cut = Bitmap.createBitmap(mWorking, r.left, r.top, r.width(), r.height());
		edge.mBitmap = Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(r.width() / SCALE)),
				Math.max(1, Math.round(r.height() / SCALE)), true);
		edge.mXPad = Math.round((boneX() - r.left) / SCALE);
		edge.mYPad = Math.round((boneY() - r.top) / SCALE);
		edge.mLength = Math.round(mEdgeLength / SCALE);
		return edge;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mX = event.getX();
		mY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pushUndo();
			mTouching = true;
			mStartX = mX;
			mStartY = mY;
			mPath.reset();
			mPath.moveTo(mX, mY);
			// setColor takes the colour's own alpha: the opacity goes over it
			mPaint.setAlpha(mBrushOpacity);
			if (mMode == DRAW_MODE.FILL) {
				floodFill((int) mX, (int) mY);
			} else if (mMode == DRAW_MODE.MOVE) {
				mMoved = mWorking.copy(Bitmap.Config.ARGB_8888, false);
			} else if (mMode == DRAW_MODE.ERASE) {
				mErasePaint.set(mPaint);
				mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(mX, mY);
			if (mMode == DRAW_MODE.ERASE) {
				mCanvas.drawPath(mPath, mErasePaint);
			} else if (mMode == DRAW_MODE.MOVE) {
				mWorking.eraseColor(Color.TRANSPARENT);
				mCanvas.drawBitmap(mMoved, mX - mStartX, mY - mStartY, null);
			}
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(mX, mY);
			drawStroke(mCanvas);
			mTouching = false;
			mMoved = null;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBgColor);
		canvas.drawBitmap(mWorking, 0, 0, null);
		if (mTouching) {
			drawStroke(canvas);
		}
		if (mEdgeLength > 0) {
			canvas.drawLine(boneX(), boneY(), boneX() + mEdgeLength, boneY(), mGuidePaint);
			canvas.drawCircle(boneX(), boneY(), 6, mGuidePaint);
		}
		if (mDrawDemoLine) {
			int y = getHeight() / 2;
			canvas.drawLine(getWidth() / 4, y, getWidth() * 3 / 4, y, mPaint);
			canvas.drawText(mDemoText, getWidth() / 4, y - mBrushWidth - 8, mGuidePaint);
		}
	}

	/**
	 * The brush stroke or the shape being dragged.
	 */
	private void drawStroke(Canvas canvas) {
		if (mMode == DRAW_MODE.BRUSH) {
			canvas.drawPath(mPath, mPaint);
		} else if (mMode == DRAW_MODE.SQUARE) {
			RectF rect = new RectF(mStartX, mStartY, mX, mY);
			rect.sort();
			canvas.drawRect(rect, mPaint);
		} else if (mMode == DRAW_MODE.CIRCLE) {
			canvas.drawCircle(mStartX, mStartY, (float) Math.hypot(mX - mStartX, mY - mStartY), mPaint);
		}
	}

	private void pushUndo() {
		mUndo.push(mWorking.copy(Bitmap.Config.ARGB_8888, true));
		if (mUndo.size() > MAX_UNDO) {
			mUndo.removeLast();
		}
	}

	/**
	 * Paints over the area of one colour around (x, y), up to wherever the colour changes.
	 */
	private void floodFill(int x, int y) {
		int w = mWorking.getWidth();
		int h = mWorking.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h) {
			return;
		}
		int[] px = new int[w * h];
		mWorking.getPixels(px, 0, w, 0, 0, w, h);
		int target = px[y * w + x];
		int color = mPaint.getColor();
		if (target == color) {
			return;
		}
		LinkedList<Integer> stack = new LinkedList<Integer>();
		stack.push(y * w + x);
		while (!stack.isEmpty()) {
			int p = stack.pop();
			if (px[p] != target) {
				continue;
			}
			// the run of the target colour along this row, then the rows above and below it
			int rowStart = p - p % w;
			int l = p;
			int r = p;
			while (l > rowStart && px[l - 1] == target) {
				l--;
			}
			while (r < rowStart + w - 1 && px[r + 1] == target) {
				r++;
			}
			for (int i = l; i <= r; i++) {
				px[i] = color;
				if (i >= w && px[i - w] == target) {
					stack.push(i - w);
				}
				if (i + w < px.length && px[i + w] == target) {
					stack.push(i + w);
				}
			}
		}
		mWorking.setPixels(px, 0, w, 0, 0, w, h);
	}

	/**
	 * The bounds of every pixel drawn, or null when there is none.
	 */
	private Rect drawnBounds() {
		int w = mWorking.getWidth();
		int h = mWorking.getHeight();
		int[] px = new int[w * h];
		mWorking.getPixels(px, 0, w, 0, 0, w, h);
		Rect r = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (Color.alpha(px[y * w + x]) != 0) {
					if (r == null) {
						r = new Rect(x, y, x + 1, y + 1);
					}
					r.union(x, y, x + 1, y + 1);
				}
			}
		}
		return r;
	}

	// the bone lies across the middle of the drawing
	private int boneX() {
		return (mWorking.getWidth() - mEdgeLength) / 2;
	}

	private int boneY() {
		return mWorking.getHeight() / 2;
	}
}
