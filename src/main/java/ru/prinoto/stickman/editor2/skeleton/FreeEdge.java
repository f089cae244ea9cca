package ru.prinoto.stickman.editor2.skeleton;

/**
 * An edge not yet joined to the unit. Dropping its start on a point of the unit joins it there,
 * its end becoming a new point of that parent.
 */
public class FreeEdge extends EditEdge {

    public void setPoints(EditPoint start, EditPoint end) {
        mStart = start;
        mEnd = end;
    }
}
