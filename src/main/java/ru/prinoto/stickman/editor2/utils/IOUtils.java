/*
 * Stream helpers: copy drains one stream into another, and copyFromAssets uses it to write an
 * asset to a file path, then closes both streams.
 */
package ru.prinoto.stickman.editor2.utils;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Closes, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // A close failure is printed, not thrown, so calling this from a finally block cannot
            // replace the exception already in flight.
            e.printStackTrace();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Loops until read reports end of stream, moving at most 8192 bytes per pass; neither
        // stream is closed here.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    public static void copyFromAssets(AssetManager assets, String asset, String destPath) throws IOException {
        InputStream in = assets.open(asset);
        OutputStream out = new FileOutputStream(destPath);
        try {
            copy(in, out);
        } finally {
            // Both calls are quiet, so a failure closing the input does not stop the output from
            // being closed.
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
