/*
 * Loads an SVG from the app's assets and rasterises it into an ARGB_8888 bitmap filled with a
 * background color. The bitmap is sized to cover the requested width and height with 20% to spare.
 * It returns null if the asset fails to parse or load, or if the document declares no width.
 */
package ru.prinoto.stickman.editor2.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

import ru.prinoto.stickman.editor2.StubApp;

public class SVGUtils {

    public static Bitmap rasterSVG(int bmWidth, int bmHeight, String path, int bgColor) {
        SVG svg = null;
        try {
            svg = SVG.getFromAsset(StubApp.sInstance.getAssets(), path);
        } catch (SVGParseException e) {
            // Parse and I/O errors are printed and reported as a null result rather than thrown.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Bitmap renderedBitmap = null;
        // -1 means the document declares no width
        if (svg.getDocumentWidth() != -1) {
            float oversize = 1.2f;
            int sourceWidth = (int) svg.getDocumentWidth();
            int sourceHeight = (int) svg.getDocumentHeight();
            // The larger ratio makes the bitmap cover both requested sides. For a 100x200 request
            // and a 50x50 document the ratios are 2 and 4, so the factor is 4 x 1.2 = 4.8 and the
            // bitmap is 240x240.
            float sizeFactor = oversize * Math.max((float) bmWidth / sourceWidth, (float) bmHeight / sourceHeight);
            renderedBitmap = Bitmap.createBitmap((int) (sourceWidth * sizeFactor), (int) (sourceHeight * sizeFactor),
                    Bitmap.Config.ARGB_8888);
            // The fill goes in before rendering, so transparent parts of the SVG show bgColor.
            renderedBitmap.eraseColor(bgColor);
            Canvas bmcanvas = new Canvas(renderedBitmap);
            svg.setDocumentViewBox(0, 0, sourceWidth / sizeFactor, sourceHeight / sizeFactor);
            svg.renderToCanvas(bmcanvas);
        }

        return renderedBitmap;
    }
}
