/*
 * Writes editor bitmaps out of the app in four ways: a background and its thumbnail packed into
 * one zip, a single bitmap packed into a zip at the external storage root, an edge image saved to
 * a file and announced by local broadcast, and a plain PNG under Pictures/zalivka once the user
 * picks a name. The two zip methods write one PNG per entry and return the archive's absolute
 * path. The edge and plain saves return nothing; their results reach the rest of the app through a
 * broadcast, or through a toast and the file itself.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zalivka.fingerpaint.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.editor2.StubApp;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.utils.Analytics;
import ru.prinoto.stickman.editor2.utils.EnvUtils;
import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.SaveDialog;

public class SaveTools {

    /**
     * Both bitmaps must be set before saveStickmanBg, which writes mBitmap as bg.png and mThumb as
     * thumb.png.
     */
    public static class Bg {
        public static final int[] THUMB_SIZE = new int[]{196, 196};

        public Bitmap mBitmap;
        public Bitmap mThumb;
    }

    /**
     * saveStickmanEdge copies the pads and length into the broadcast bundle, and mEdgeId only when
     * it is nonzero.
     */
    public static class Edge {
        public Bitmap mBitmap;
        public int mXPad;
        public int mYPad;
        public int mLength;
        public int mEdgeId;

        @Override
        public String toString() {
            return "xpad: " + mXPad + " ypad: " + mYPad + " len: " + mLength;
        }
    }

    /**
     * packages the background image in zip 
     * and returns path to the archive
     */
    public static String saveStickmanBg(Bg bg) throws IOException {
        // Declared outside the try so the finally block can close whatever stream was opened,
        // whichever step throws.
        ZipOutputStream zos = null;
        try {
            File f = new File(BitmapUtils.sUtilDir, "bg.zip");
            // Every call rebuilds the archive at the same path in BitmapUtils.sUtilDir, so a path
            // returned earlier now points at the new content.
            if (f.exists()) {
                f.delete();
            }
            
            /**
             * bg.png — fullsized bg
             * thumb.png — thumbnail
             */
            f.createNewFile();
            zos = new ZipOutputStream(
                    new FileOutputStream(f));
            ZipEntry entry = new ZipEntry("bg.png");
            zos.putNextEntry(entry);
            // Compresses straight into the open entry; PNG is lossless, so the quality value 100
            // has no effect on the output.
            bg.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
            // Each entry must be closed before the next putNextEntry, or the two images would not
            // be separate entries.
            zos.closeEntry();
            
            ZipEntry entry2 = new ZipEntry("thumb.png");
            zos.putNextEntry(entry2);
            bg.mThumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            // The finally block runs before the caller gets this path, so the zip is complete by
            // the time the path is used.
            return f.getAbsolutePath();
        } finally {
            IOUtils.closeQuietly(zos);
        }
    }

    /**
     * squeezes out the image of the edge
     */
    public static void saveStickmanEdge(Edge edge) {
        Intent data = new Intent("bonepic");
        Bundle xtrs = new Bundle();

        // The edge is written to a file and only its path travels in the intent, not the bitmap
        // itself.
        String filename = BitmapUtils.saveTo(edge.mBitmap, BitmapUtils.sUtilDir, "edge.png");

        xtrs.putString("path", filename);
        xtrs.putInt("xpad", edge.mXPad);
        xtrs.putInt("ypad", edge.mYPad);
        xtrs.putInt("edge_length", edge.mLength);
        // Zero means no id, and in that case receivers find no edge_id key in the bundle.
        if (edge.mEdgeId != 0) {
            xtrs.putInt("edge_id", edge.mEdgeId);
        }

        data.putExtra("edge_bundle", xtrs);

        // Only receivers registered on LocalBroadcastManager for the action bonepic get this, and
        // delivery happens later on the main thread.
        LocalBroadcastManager.getInstance(StubApp.sInstance).sendBroadcast(data);
    }

    public static String saveRigidItem(Bitmap result) throws IOException {
        ZipOutputStream zos = null;
        // A null bitmap returns null without touching storage.
        if (result == null) {
            return null;
        } else {
            // Fixed name at the external storage root, so each call overwrites the previous item.
            File save = new File(Environment.getExternalStorageDirectory(),
                    "static_item.zip");
            save.createNewFile();

            try {
                // Buffers writes in 32 KB blocks before they reach the file.
                zos = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(save), 32768));
                ZipEntry src = new ZipEntry("src.png");

                zos.putNextEntry(src);
                result.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            } finally {
                IOUtils.closeQuietly(zos);
            }
            // Reached only after the finally block has closed the stream.
            return save.getAbsolutePath();
        }
    }
    
    /**
     * Returns as soon as the name dialog is shown; the file is written later, in the callback, or
     * never if no name is chosen.
     */
    public static void savePlain(final Context ctx, final Bitmap result) throws IOException {
        Analytics.event("io", "save", "plain");
        File picturesDir = new File(Environment.getExternalStorageDirectory(), "Pictures/zalivka");
        picturesDir.mkdirs();
        SaveDialog.show(ctx, picturesDir, new SaveDialog.OnNameSelected() {
            
            @Override
            public void onNameSelected(String name) {
                // Builds the same relative folder that mkdirs created above, so the file lands
                // inside picturesDir.
                String nameOnSd = "Pictures/zalivka/"+name+".png";
                File f = new File(Environment.getExternalStorageDirectory(), nameOnSd);
                try {
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    Toast.makeText(ctx, ctx.getString(R.string.item_saved)+" "+nameOnSd, 
                            Toast.LENGTH_LONG).show();
                    EnvUtils.mediascan(f.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(ctx, ctx.getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, "picture_"+(System.currentTimeMillis() % 1000));
    }

}
