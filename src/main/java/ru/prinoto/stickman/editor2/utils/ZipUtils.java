/*
 * Reads entries out of zip archives. fetch scans a stream entry by entry and buffers the first
 * entry whose name matches. The getBitmap overloads narrow a path or File down to a stream and
 * decode those bytes. findWithExtension lists matching entry names through ZipFile.
 */
package ru.prinoto.stickman.editor2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Throws FileNotFoundException when the archive has no such entry.
     */
    public static ByteArrayOutputStream fetchFileAsByteArray(String zip, String entry) throws IOException {
        return fetch(new FileInputStream(zip), entry);
    }

    /**
     * Takes ownership of zip: closing the ZipInputStream also closes it, whether the entry is
     * found, missed or the read fails.
     */
    private static ByteArrayOutputStream fetch(InputStream zip, String entry) throws IOException {
        ZipInputStream zis = new ZipInputStream(zip);
        try {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                // The match is exact on the full name inside the archive, so "img/a.png" does not
                // match "a.png". Only the first matching entry is read.
                if (e.getName().equals(entry)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    IOUtils.copy(zis, bos);
                    return bos;
                }
            }
        } finally {
            // The finally block runs before the throw below, so a miss still closes the stream.
            zis.close();
        }
        throw new FileNotFoundException("No " + entry + " in the archive");
    }

    public static Bitmap getBitmap(String zip, String entry) throws IOException {
        return getBitmap(new File(zip), entry);
    }

    public static Bitmap getBitmap(File zip, String entry) throws IOException {
        return getBitmap(new FileInputStream(zip), entry);
    }

    public static Bitmap getBitmap(InputStream zip, String entry) throws IOException {
        byte[] data = fetch(zip, entry).toByteArray();
        // decodeByteArray returns null when the bytes are not a decodable image, instead of
        // throwing.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Set<String> findWithExtension(String zip, String ext) throws IOException {
        Set<String> names = new HashSet<String>();
        ZipFile zf = new ZipFile(zip);
        try {
            // A case-sensitive suffix test on every entry name, directories included: ".png" does
            // not match "A.PNG". The set collapses duplicate names.
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (e.getName().endsWith(ext)) {
                    names.add(e.getName());
                }
            }
        } finally {
            zf.close();
        }
        return names;
    }
}
