package ru.prinoto.stickman.editor2.skeleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.prinoto.stickman.editor2.utils.ScrProps;

/**
 * A stickman unit: its points, the edges between them in draw order, and the free edges not yet
 * joined to it.
 */
public class EditUnit {

    public String mName = "";
    public UnitMeta mMeta = new UnitMeta();
    public List<EditPoint> mPoints = new ArrayList<EditPoint>();
    public List<EditEdge> mEdges = new ArrayList<EditEdge>();
    public List<FreeEdge> mFreeEdges = new ArrayList<FreeEdge>();

    /**
     * A unit with its base point alone, at the screen's centre or at the origin.
     */
    public static EditUnit makeInitUnit(boolean centered) {
        EditUnit unit = new EditUnit();
        unit.reset();
        if (centered) {
            unit.getBasePoint().x = ScrProps.screenWidth / 2f;
            unit.getBasePoint().y = ScrProps.screenHeight / 2f;
        }
        return unit;
    }

    /**
     * Back to the initial unit: the base point alone, no name, default meta.
     */
    public void reset() {
        clear();
        mName = "";
        mMeta.set(new UnitMeta());
        EditPoint base = new EditPoint(0, 0);
        base.setBase(true);
        base.setOwnUnit(this);
        mPoints.add(base);
    }

    public void clear() {
        mPoints.clear();
        mEdges.clear();
        mFreeEdges.clear();
    }

    /**
     * Rebuilds the edges from each point's parent, with no pictures; weights follow the points'
     * order.
     */
    public void updateInternalState() {
        mEdges.clear();
        for (EditPoint p : mPoints) {
            p.setOwnUnit(this);
            if (!p.isBase()) {
                mEdges.add(new EditEdge(findPoint(p.mParentId), p));
            }
        }
        autoAssignWeights();
    }

    /**
     * Takes each edge's picture anew from the scene, after pictures were added or changed.
     */
    public void updateAssets() {
        for (EditEdge e : mEdges) {
            e.setPictureId(e.getPictureId());
        }
    }

    public EditPoint getBasePoint() {
        for (EditPoint p : mPoints) {
            if (p.isBase()) {
                return p;
            }
        }
        return null;
    }

    private EditPoint findPoint(int id) {
        for (EditPoint p : mPoints) {
            if (p.mId == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * The edge ending at the point; null for the base.
     */
    public EditEdge getUpperEdgeOf(EditPoint point) {
        for (EditEdge e : mEdges) {
            if (e.mEnd == point) {
                return e;
            }
        }
        return null;
    }

    public EditEdge findEdgeByPointsId(int startId, int endId) {
        for (EditEdge e : mEdges) {
            if (e.mStart.mId == startId && e.mEnd.mId == endId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Up draws the edge later, over its neighbour; an edge at that end of the order, or none,
     * can't move.
     */
    public boolean canMoveOrder(EditEdge edge, boolean up) {
        if (edge == null) {
            return false;
        }
        int i = mEdges.indexOf(edge);
        return up ? i < mEdges.size() - 1 : i > 0;
    }

    public boolean doMoveOrder(EditEdge edge, boolean up) {
        if (!canMoveOrder(edge, up)) {
            return false;
        }
        int i = mEdges.indexOf(edge);
        Collections.swap(mEdges, i, up ? i + 1 : i - 1);
        autoAssignWeights();
        return true;
    }

    public void sortEdgesByWeights() {
        Collections.sort(mEdges, new Comparator<EditEdge>() {
            @Override
            public int compare(EditEdge a, EditEdge b) {
                return Integer.compare(a.mWeight, b.mWeight);
            }
        });
    }

    /**
     * Weights become the edges' places in the draw order.
     */
    public void autoAssignWeights() {
        for (int i = 0; i < mEdges.size(); i++) {
            mEdges.get(i).mWeight = i;
        }
    }

    /**
     * A new point, with a new id, joined to parent by a new edge drawn over the others.
     */
    public EditPoint addPointWithEdge(EditPoint parent) {
        int id = 0;
        for (EditPoint p : mPoints) {
            id = Math.max(id, p.mId);
        }
        EditPoint point = new EditPoint(parent.x + BonePicture.DEFAULT_LEN, parent.y);
        point.mId = id + 1;
        point.mParentId = parent.mId;
        point.setOwnUnit(this);
        mPoints.add(point);
        mEdges.add(new EditEdge(parent, point));
        autoAssignWeights();
        return point;
    }

    /**
     * Makes this unit a copy of src, with points of its own (undo keeps such copies).
     */
    void set(EditUnit src) {
        clear();
        mName = src.mName;
        mMeta.set(src.mMeta);
        for (EditPoint p : src.mPoints) {
            mPoints.add(copy(p));
        }
        updateInternalState();
        for (EditEdge e : src.mEdges) {
            EditEdge mine = findEdgeByPointsId(e.mStart.mId, e.mEnd.mId);
            mine.mWeight = e.mWeight;
            mine.mPictureId = e.mPictureId;
            mine.mPicture = e.mPicture;
        }
        sortEdgesByWeights();
        for (FreeEdge f : src.mFreeEdges) {
            FreeEdge free = new FreeEdge();
            free.setPoints(copy(f.mStart), copy(f.mEnd));
            mFreeEdges.add(free);
        }
    }

    private static EditPoint copy(EditPoint p) {
        EditPoint c = new EditPoint(p.x, p.y);
        c.mId = p.mId;
        c.mFixed = p.mFixed;
        c.mAttachable = p.mAttachable;
        c.setBase(p.isBase());
        c.mParentId = p.mParentId;
        return c;
    }
}
