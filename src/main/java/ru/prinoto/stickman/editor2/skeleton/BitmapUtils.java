package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.prinoto.stickman.editor2.StubApp;
import ru.prinoto.stickman.editor2.utils.IOUtils;

public class BitmapUtils {

    /**
     * Working folder for files handed between screens. Hosts may replace it through
     * EXTRA_TEMP_DIR.
     */
    public static File sUtilDir = StubApp.sInstance.getCacheDir();

    /**
     * Writes a PNG named name into dir and returns its path, or null when it can't be written.
     */
    public static String saveTo(Bitmap bitmap, File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Decodes a picked image (content or file Uri) scaled down to fit maxW x maxH, keeping its
     * proportions. Returns null when it can't be read.
     */
    public static Bitmap getSafeOptimizedBitmap(Context ctx, Uri uri, int maxW, int maxH, boolean mutable) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            decode(ctx, uri, opt);
            // a power of two keeps the decoder fast; the exact fit is scaled below
            opt.inSampleSize = 1;
            while (opt.outWidth / (opt.inSampleSize * 2) >= maxW || opt.outHeight / (opt.inSampleSize * 2) >= maxH) {
                opt.inSampleSize *= 2;
            }
            opt.inJustDecodeBounds = false;
            opt.inMutable = mutable;
            Bitmap bm = decode(ctx, uri, opt);
            if (bm == null) {
                return null;
            }
            float factor = Math.min((float) maxW / bm.getWidth(), (float) maxH / bm.getHeight());
            if (factor < 1) {
                bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * factor), (int) (bm.getHeight() * factor), true);
            }
            return bm;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decode(Context ctx, Uri uri, BitmapFactory.Options opt) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, opt);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
