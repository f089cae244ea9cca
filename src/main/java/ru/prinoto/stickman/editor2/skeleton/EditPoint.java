package ru.prinoto.stickman.editor2.skeleton;

/**
 * A joint of the unit. Every point but the base hangs from its parent (mParentId) by an edge.
 */
public class EditPoint {

    public float x;
    public float y;
    int mId;
    private EditUnit mOwnUnit;
    public boolean mFixed;
    /**
     * 0 none, 1 master, 2 slave
     */
    public int mAttachable;
    private boolean mBase;
    public int mParentId;

    public EditPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public EditUnit getOwnUnit() {
        return mOwnUnit;
    }

    public void setOwnUnit(EditUnit unit) {
        mOwnUnit = unit;
    }

    public void setFixed(boolean fixed) {
        mFixed = fixed;
    }

    public boolean isBase() {
        return mBase;
    }

    public void setBase(boolean base) {
        mBase = base;
    }
}
