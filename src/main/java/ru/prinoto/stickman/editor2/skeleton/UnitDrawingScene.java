/*
 * Holds the single shared editing state: the current EditUnit, the bone pictures that edges refer
 * to by id, and the undo history. Only getInstance is synchronized. Pictures are found by a linear
 * search on id; updateBonePicture inserts or replaces, while createPicture and copy always append.
 * reset clears all three but keeps the same EditUnit object.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.zalivka.fingerpaint.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.StubApp;

/**
 * A singleton instance of a current unit with pictures
 *
 */
public class UnitDrawingScene {

    private static UnitDrawingScene sInstance;

    /**
     * Created lazily on first call.
     */
    public static synchronized UnitDrawingScene getInstance() {
        if (sInstance == null) {
            sInstance = new UnitDrawingScene();
        }
        return sInstance;
    }

    private EditUnit mUnit;
    private List<BonePicture> mPictures;
    private UndoEditManager mUndoManager;


    private UnitDrawingScene() {
        super();
        mPictures = new LinkedList<BonePicture>();
        mUndoManager = new UndoEditManager();
        mUnit = EditUnit.makeInitUnit(false);
    }

    /**
     * The unit is reset in place, so any reference to it held elsewhere still points at the
     * current unit.
     */
    public void reset() {
        mUnit.reset();
        mUndoManager.cleanUndo();
        mPictures.clear();
    }

    public EditUnit unit() {
        return mUnit;
    }

    public void writeUndo() {
        if (mUnit != null) mUndoManager.writeUndo(mUnit);
    }

    public void undo() {
        mUndoManager.undo(mUnit);
    }

    /**
     * Returns the live list, so changes made by callers affect the scene.
     */
    public List<BonePicture> getBonesPictures() {
        return mPictures;
    }

    /**
     * Reuses the picture with this id, or adds a new one. Its bitmap, thumbnail and pads are then
     * overwritten.
     */
    public BonePicture updateBonePicture(Context ctx, int edgeId, Bitmap bitmap, int xpad, int ypad) {
        BonePicture bone = getPictureById(edgeId, false);
        if (bone == null) {
            bone = new BonePicture();
            bone.mId = edgeId;
            mPictures.add(bone);
        }
        bone.mBitmap = bitmap;
        bone.mThumb = makeThumb(bitmap, xpad, ypad);
        bone.mXPad = xpad;
        bone.mYPad = ypad;
        return bone;
    }

    /**
     * Makes a thumbnail no taller than the gallery element, with the bone line drawn over it.
     */
    private Bitmap makeThumb(Bitmap bitmap, int xpad, int ypad) {

        // Example: with a gallery height of 100 px and a 400x200 bitmap, factor is 0.5 and the
        // copy is 200x100. A bitmap 100 px tall or less is copied unscaled with factor 1. The
        // width is truncated by the int cast.
        int height = (int) StubApp.sInstance.getResources().getDimension(R.dimen.bones_elem_height);
        float factor = 1;
        Bitmap copy;
        if (bitmap.getHeight() > height) {
            factor = (float)height / bitmap.getHeight();
            copy = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * factor), height, true);
        }  else {
            copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5.f);
        paint.setColor(Color.BLACK);
        // The bone line starts at the scaled pads and is DEFAULT_LEN*factor long. The 8 and 4 dot
        // radii are not scaled.
        canvas.drawLine(xpad * factor, ypad * factor, xpad * factor + BonePicture.DEFAULT_LEN * factor, ypad * factor, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xpad * factor, ypad * factor, 8, paint);
        canvas.drawCircle(xpad * factor + BonePicture.DEFAULT_LEN * factor, ypad * factor, 4, paint);

        return copy;
    }

    /**
     * The first picture with a matching id wins. A miss logs an error and returns
     * BonePicture.empty() when transparentByDefault is set, otherwise null.
     */
    public BonePicture getPictureById(int id, boolean transparentByDefault) {
        for (BonePicture p : mPictures) {
            if (p.mId == id) {
                return p;
            }
        }
        Log.e("Skeleton", "Cannot found bonepicture id" + id + ", returning empty");
        if (transparentByDefault) {
            return BonePicture.empty();
        }

        return null;
    }

    /**
     * Edges whose picture id matches no picture are skipped.
     */
    public Set<BonePicture> getUsedPictures() {
        Set<BonePicture> pics = new HashSet<BonePicture>();
        for (EditEdge e : mUnit.mEdges) {
            BonePicture pic = getPictureById(e.getPictureId(), false);
            if (pic != null) {
                pics.add(pic);
            }
        }

        return pics;

    }

    /**
     * Scales point positions about the base point; for example, factor 2 with base (100,100) moves
     * (110,100) to (120,100). Every picture is scaled by the same factor, then the unit refreshes
     * its assets.
     */
    public void scale(float scaleFactor) {

        Matrix opMatrix = new Matrix();
        opMatrix.setScale(scaleFactor, scaleFactor, mUnit.getBasePoint().x, mUnit.getBasePoint().y);
        for (EditPoint point : mUnit.mPoints) {
            float coord[] = {point.x, point.y};
            opMatrix.mapPoints(coord);
            point.x = coord[0];
            point.y = coord[1];
        }

        for (BonePicture pic : mPictures) {
            pic.scaleBy(scaleFactor);
        }

        mUnit.updateAssets();

    }

    public BonePicture createPicture(Bitmap bitmap, int xpad, int ypad) {
        BonePicture bone = new BonePicture();
        bone.mBitmap = bitmap;
        bone.mThumb = makeThumb(bitmap, xpad, ypad);
        bone.mXPad = xpad;
        bone.mYPad = ypad;
        mPictures.add(bone);
        return bone;
    }

    /**
     * Throws IllegalStateException for an unknown id. The bitmaps are copied into new mutable
     * ARGB_8888 bitmaps, while mId is not copied.
     */
    public BonePicture copy(int boneId) {
        BonePicture src = getPictureById(boneId, false);
        if (src == null) {
            throw new IllegalStateException();
        }

        BonePicture dst = new BonePicture();
        dst.mBitmap = src.mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        dst.mThumb = src.mThumb.copy(Bitmap.Config.ARGB_8888, true);
        dst.mXPad = src.mXPad;
        dst.mYPad = src.mYPad;
        mPictures.add(dst);
        return dst;
    }

    /**
     * Returns the matching edges in the unit's edge order; the list is empty if none use the
     * picture.
     */
    public List<EditEdge> getEdgesUsingPicture(int picId) {
        List<EditEdge> list = new LinkedList<EditEdge>();
        for (EditEdge e : mUnit.mEdges) {
            if (e.getPictureId() == picId)  {
                list.add(e);
            }
        }

        return list;
    }

    public boolean hasUndo() {
        return mUndoManager.isUndoAvailable();
    }
}
