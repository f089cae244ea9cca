/*
 * All drawing and editing go through the unit held by UnitDrawingScene, so changes made here show
 * wherever that unit is read. A touch-down chooses a target, either a free edge, a free edge's end
 * or the nearest unit point, which also becomes the selection and is reported to the callback.
 * Each move shifts that target by the distance since the last event, and a lift may join a dragged
 * free edge onto the unit. A gesture writes at most one undo snapshot, before its first real
 * movement. Centring the unit waits for layout when the view has no size yet.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the scene's unit: each edge with its picture laid along it, the points, the selection and
 * the free edges. A touch selects the nearest point and a drag moves it; a free edge is dragged by
 * its start (whole) or its end, and its start dropped on a point of the unit joins it there.
 */
public class EditView extends View {

    public interface SelectedCallback {
        void onUnselected();

        void onSelected(EditPoint point);
    }

    private SelectedCallback mCallback;
    private EditPoint mSelected;
    private FreeEdge mDraggedFree;
    /**
     * Either a unit point or the end of a free edge; ACTION_MOVE shifts only this point.
     */
    private EditPoint mDragged;
    /**
     * Reset on each touch-down, so a gesture stores at most one undo snapshot.
     */
    private boolean mUndoWritten;
    private boolean mShowVacant;
    private boolean mCenterOnLayout;
    /**
     * The position of the previous event; moves are applied as the difference from it.
     */
    private float mLastX, mLastY;
    private final float mTouchRadius;
    private final Paint mBonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 30 dp in pixels, e.g. 60 px at density 2; it is both the reach of a touch and the radius
        // of the selection highlight.
        mTouchRadius = 30 * getResources().getDisplayMetrics().density;
        mBonePaint.setStrokeWidth(4);
    }

    public void setOnSelectedCallback(SelectedCallback callback) {
        mCallback = callback;
    }

    public EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }

    public EditPoint getSelectedPoint() {
        return mSelected;
    }

    public void resetSelection() {
        mSelected = null;
        if (mCallback != null) {
            mCallback.onUnselected();
        }
        invalidate();
    }

    /**
     * The edge ending at the selected point; null with no selection or the base selected.
     */
    public EditEdge getActiveEdge() {
        return mSelected == null ? null : unit().getUpperEdgeOf(mSelected);
    }

    /**
     * Removes the selected point and every point and edge that hangs from it. The base stays.
     */
    public void deleteSelected() {
        if (mSelected == null || mSelected.isBase()) {
            return;
        }
        // The snapshot is taken before anything is removed, so undo brings the whole branch back.
        writeUndo();
        removeBranch(mSelected);
        resetSelection();
    }

    private void removeBranch(EditPoint point) {
        EditUnit unit = unit();
        unit.mEdges.remove(unit.getUpperEdgeOf(point));
        unit.mPoints.remove(point);
        // Iterates over a copy because the recursive calls remove points from mPoints, which would
        // break an iterator over that list.
        for (EditPoint p : new ArrayList<EditPoint>(unit.mPoints)) {
            if (!p.isBase() && p.mParentId == point.getId()) {
                removeBranch(p);
            }
        }
    }

    public void writeUndo() {
        UnitDrawingScene.getInstance().writeUndo();
    }

    public void reset() {
        mDragged = null;
        mDraggedFree = null;
        resetSelection();
    }

    /**
     * Moves the unit so that its points' bounds are centred in the view; before the view has a
     * size, this happens once it is laid out.
     */
    public void moveUnitToCenter() {
        // A view has a zero size until it is laid out; onSizeChanged finishes the job then.
        if (getWidth() == 0 || getHeight() == 0) {
            mCenterOnLayout = true;
            return;
        }
        RectF bounds = pointsBounds();
        offsetUnit(getWidth() / 2f - bounds.centerX(), getHeight() / 2f - bounds.centerY());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mCenterOnLayout) {
            // The flag is cleared first, so the deferred centring runs only once.
            mCenterOnLayout = false;
            moveUnitToCenter();
        }
    }

    private RectF pointsBounds() {
        EditPoint base = unit().getBasePoint();
        // Starts from the base point rather than an empty rect, so the union only ever grows
        // around real points.
        RectF bounds = new RectF(base.x, base.y, base.x, base.y);
        for (EditPoint p : unit().mPoints) {
            bounds.union(p.x, p.y);
        }
        return bounds;
    }

    private void offsetUnit(float dx, float dy) {
        for (EditPoint p : unit().mPoints) {
            offset(p, dx, dy);
        }
        for (FreeEdge f : unit().mFreeEdges) {
            offset(f.mStart, dx, dy);
            offset(f.mEnd, dx, dy);
        }
    }

    private static void offset(EditPoint p, float dx, float dy) {
        p.x += dx;
        p.y += dy;
    }

    /**
     * The unit with its pictures, scaled to fit a size x size square.
     */
    public Bitmap makeThumb(int size) {
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        RectF bounds = pointsBounds();
        // Pictures are mapped the way they are drawn, so a picture that sticks out past the points
        // still fits in the thumb.
        for (EditEdge e : unit().mEdges) {
            if (e.mPicture.mBitmap != null) {
                RectF pic = new RectF(0, 0, e.mPicture.mBitmap.getWidth(), e.mPicture.mBitmap.getHeight());
                pictureMatrix(e).mapRect(pic);
                bounds.union(pic);
            }
        }
        // The 4 px margin on each side keeps the bounds at least 8 wide, so a lone base point
        // gives no division by zero. For bounds of 200x100 the margin makes 208x108, and a size of
        // 104 gives a scale of 0.5.
        bounds.inset(-4, -4);
        float scale = size / Math.max(bounds.width(), bounds.height());
        Canvas canvas = new Canvas(thumb);
        canvas.scale(scale, scale, size / 2f, size / 2f);
        // Canvas operations apply to points in reverse order, so the bounds' centre is first moved
        // to the square's centre and then scaled about it.
        canvas.translate(size / 2f - bounds.centerX(), size / 2f - bounds.centerY());
        drawEdges(canvas);
        return thumb;
    }

    /**
     * Blinks, when asked, the points that nothing hangs from yet.
     */
    public void toggleVacantPoints(boolean show) {
        mShowVacant = show;
        invalidate();
    }

    private static Matrix pictureMatrix(EditEdge edge) {
        Matrix m = new Matrix();
        // Puts the picture's pad point at the origin, turns the picture to the edge's angle and
        // places it at the start. For an edge from (0, 0) to (0, 10), atan2 gives 90 degrees, so
        // the picture's x axis runs along the bone.
        m.setTranslate(-edge.mPicture.mXPad, -edge.mPicture.mYPad);
        m.postRotate((float) Math.toDegrees(Math.atan2(edge.mEnd.y - edge.mStart.y, edge.mEnd.x - edge.mStart.x)));
        m.postTranslate(edge.mStart.x, edge.mStart.y);
        return m;
    }

    private void drawEdges(Canvas canvas) {
        // Edges are drawn in list order, so later edges cover earlier ones, and each grey bone
        // line lies over its own picture.
        for (EditEdge e : unit().mEdges) {
            if (e.mPicture.mBitmap != null) {
                canvas.drawBitmap(e.mPicture.mBitmap, pictureMatrix(e), null);
            }
            mBonePaint.setColor(Color.GRAY);
            canvas.drawLine(e.mStart.x, e.mStart.y, e.mEnd.x, e.mEnd.y, mBonePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawEdges(canvas);
        for (EditPoint p : unit().mPoints) {
            mPointPaint.setColor(p.isBase() ? Color.RED : p.mFixed ? Color.BLUE : Color.DKGRAY);
            canvas.drawCircle(p.x, p.y, p.isBase() ? 12 : 8, mPointPaint);
            if (mShowVacant && isVacant(p)) {
                mPointPaint.setColor(Color.GREEN);
                canvas.drawCircle(p.x, p.y, 16, mPointPaint);
            }
        }
        if (mSelected != null) {
            mPointPaint.setColor(0x88ffaa00);
            canvas.drawCircle(mSelected.x, mSelected.y, mTouchRadius, mPointPaint);
        }
        mBonePaint.setColor(0xff00b2ff);
        for (FreeEdge f : unit().mFreeEdges) {
            canvas.drawLine(f.mStart.x, f.mStart.y, f.mEnd.x, f.mEnd.y, mBonePaint);
            mPointPaint.setColor(0xff00b2ff);
            canvas.drawCircle(f.mStart.x, f.mStart.y, 12, mPointPaint);
            canvas.drawCircle(f.mEnd.x, f.mEnd.y, 8, mPointPaint);
        }
    }

    private boolean isVacant(EditPoint point) {
        for (EditEdge e : unit().mEdges) {
            // A point is vacant when no edge starts at it, that is, it has no child.
            if (e.mStart == point) {
                return false;
            }
        }
        return true;
    }

    private EditPoint nearestPoint(float x, float y) {
        EditPoint nearest = null;
        // The best distance starts at the touch radius, so points farther away are never chosen;
        // because the test is <=, a tie goes to the later point in the list.
        float best = mTouchRadius;
        for (EditPoint p : unit().mPoints) {
            float d = (float) Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // The action is not masked, so events from a second finger match no case and only update
        // the last position.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mUndoWritten = false;
                mDraggedFree = null;
                mDragged = null;
                // The loop does not stop at the first hit, so later free edges overwrite earlier
                // ones. If both fields end up set, ACTION_MOVE drags the whole free edge.
                for (FreeEdge f : unit().mFreeEdges) {
                    if (Math.hypot(f.mStart.x - x, f.mStart.y - y) <= mTouchRadius) {
                        mDraggedFree = f;
                    } else if (Math.hypot(f.mEnd.x - x, f.mEnd.y - y) <= mTouchRadius) {
                        mDragged = f.mEnd;
                    }
                }
                // The selection changes only when no free edge is grabbed; a touch on empty space
                // clears it and notifies the callback.
                if (mDraggedFree == null && mDragged == null) {
                    mSelected = nearestPoint(x, y);
                    mDragged = mSelected;
                    if (mCallback != null) {
                        if (mSelected == null) {
                            mCallback.onUnselected();
                        } else {
                            mCallback.onSelected(mSelected);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // mLastX and mLastY are set at the end of every event, so on the first move they
                // still hold the touch-down position.
                boolean moved = x != mLastX || y != mLastY;
                // A tap with no movement writes no undo snapshot.
                if ((mDragged != null || mDraggedFree != null) && moved && !mUndoWritten) {
                    writeUndo();
                    mUndoWritten = true;
                }
                if (mDraggedFree != null) {
                    offset(mDraggedFree.mStart, x - mLastX, y - mLastY);
                    offset(mDraggedFree.mEnd, x - mLastX, y - mLastY);
                } else if (mDragged != null) {
                    offset(mDragged, x - mLastX, y - mLastY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDraggedFree != null) {
                    // The drop uses the same touch radius, measured from the free edge's start to
                    // the nearest unit point.
                    EditPoint target = nearestPoint(mDraggedFree.mStart.x, mDraggedFree.mStart.y);
                    if (target != null) {
                        join(mDraggedFree, target);
                    }
                }
                mDraggedFree = null;
                // The drag ends here but the selection stays.
                mDragged = null;
                break;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    /**
     * The free edge's end becomes a new point of parent, moved with the edge so that its start
     * lies on parent.
     */
    private void join(FreeEdge free, EditPoint parent) {
        EditUnit unit = unit();
        EditPoint end = free.mEnd;
        // The free edge's own end object joins the unit, shifted so that the start would land on
        // parent. For example, with parent at (100, 100), start at (110, 95) and end at (160, 95),
        // the end moves to (150, 100).
        offset(end, parent.x - free.mStart.x, parent.y - free.mStart.y);
        end.mParentId = parent.getId();
        end.setOwnUnit(unit);
        unit.mPoints.add(end);
        unit.mEdges.add(new EditEdge(parent, end));
        // The new edge starts with no picture and is added last; renumbering the weights makes it
        // draw over the others.
        unit.autoAssignWeights();
        unit.mFreeEdges.remove(free);
    }
}
