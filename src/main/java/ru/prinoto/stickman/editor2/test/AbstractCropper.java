package ru.prinoto.stickman.editor2.test;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view whose move follows the fingers: one finger drags it, two pinch its scale and turn it.
 * Subclasses draw with mMove.
 */
public abstract class AbstractCropper extends View {

  public static class BgMove {
    public float[] translate = new float[2];
    /** The point the move is made about: the view's centre until a subclass sets another. */
    public float[] center = new float[2];
    public float scale = 1;
    /** In degrees. */
    public float rotate;
  }

  protected BgMove mMove = new BgMove();
  protected float mCenterX;
  protected float mCenterY;

  // the fingers as the last event left them
  private int mLastCount;
  private float mLastX, mLastY, mLastSpan, mLastAngle;

  public AbstractCropper(Context context) {
    super(context);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    mCenterX = w / 2f;
    mCenterY = h / 2f;
    mMove.center[0] = mCenterX;
    mMove.center[1] = mCenterY;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // the first two fingers that stay down after this event
    float[] p = new float[4];
    int count = 0;
    for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
      if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) {
        continue;
      }
      p[2 * count] = event.getX(i);
      p[2 * count + 1] = event.getY(i);
      count++;
    }
    float x = count > 1 ? (p[0] + p[2]) / 2 : p[0];
    float y = count > 1 ? (p[1] + p[3]) / 2 : p[1];
    float span = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
    float angle = (float) Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]));

    if (action == MotionEvent.ACTION_MOVE && count == mLastCount) {
      mMove.translate[0] += x - mLastX;
      mMove.translate[1] += y - mLastY;
      if (count > 1) {
        mMove.scale *= span / mLastSpan;
        float turn = angle - mLastAngle;
        mMove.rotate += turn > 180 ? turn - 360 : turn < -180 ? turn + 360 : turn;
      }
      invalidate();
    }
    mLastCount = count;
    mLastX = x;
    mLastY = y;
    mLastSpan = span;
    mLastAngle = angle;
    return true;
  }
}
