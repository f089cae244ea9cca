package ru.prinoto.stickman.editor2.skeleton;

/**
 * A bone from a parent point (mStart) to its child (mEnd), carrying a picture. Edges are drawn in
 * the order of their weights.
 */
public class EditEdge {

    public EditPoint mStart;
    public EditPoint mEnd;
    public int mWeight;
    int mPictureId;
    /**
     * The picture of mPictureId as the scene holds it, the empty one when there is none.
     */
    BonePicture mPicture = BonePicture.empty();

    EditEdge() {
    }

    EditEdge(EditPoint start, EditPoint end) {
        mStart = start;
        mEnd = end;
    }

    public int getPictureId() {
        return mPictureId;
    }

    public void setPictureId(int id) {
        mPictureId = id;
        mPicture = UnitDrawingScene.getInstance().getPictureById(id, true);
    }

    public int getLength() {
        return (int) Math.hypot(mEnd.x - mStart.x, mEnd.y - mStart.y);
    }

    /**
     * Moves the end along the edge, so that it lies length away from the start.
     */
    public void setLength(int length) {
        float factor = length / (float) Math.hypot(mEnd.x - mStart.x, mEnd.y - mStart.y);
        mEnd.x = mStart.x + (mEnd.x - mStart.x) * factor;
        mEnd.y = mStart.y + (mEnd.y - mStart.y) * factor;
    }
}
