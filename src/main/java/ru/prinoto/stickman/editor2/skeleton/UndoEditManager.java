package ru.prinoto.stickman.editor2.skeleton;

import java.util.LinkedList;

/**
 * A stack of copies of the unit: each undo restores, into that same unit, the copy written last.
 */
public class UndoEditManager {

    private LinkedList<EditUnit> mStates = new LinkedList<EditUnit>();

    public void writeUndo(EditUnit unit) {
        EditUnit copy = new EditUnit();
        copy.set(unit);
        mStates.push(copy);
    }

    public void undo(EditUnit unit) {
        if (isUndoAvailable()) {
            unit.set(mStates.pop());
        }
    }

    public void cleanUndo() {
        mStates.clear();
    }

    public boolean isUndoAvailable() {
        return !mStates.isEmpty();
    }
}
