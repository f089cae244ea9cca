/*
 * Holds a bone's bitmap, thumbnail and padding under an id from a static counter that each
 * construction bumps.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.graphics.Bitmap;

public class BonePicture {

    private static int BONE_PIC_GLOBAL_ID = 0;

    public static final int DEFAULT_LEN = 100;
    private static BonePicture sEmpty = new BonePicture();
    public int mId = ++BONE_PIC_GLOBAL_ID;
    Bitmap mBitmap;
    Bitmap mThumb;
    int mXPad;
    int mYPad;

    static {
        // sEmpty took id 1 when it was built; resetting it to 0 marks the empty picture, so real
        // pictures get ids from 2.
        sEmpty.mId = 0;
    }

    BonePicture() {
    }

    public void scaleBy(float s) {
        mXPad *= s;
        mYPad *= s;
        mBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (mBitmap.getWidth() * s), (int) (mBitmap.getHeight() * s), true);
    }

    public static int nextId() {
        // Peeks at the id the next construction will take, without consuming it.
        return BONE_PIC_GLOBAL_ID + 1;
    }

    public static BonePicture empty() {
        return sEmpty;
    }

    public String makeFilename() {
        return "bm_" + mId + ".png";
    }
}
