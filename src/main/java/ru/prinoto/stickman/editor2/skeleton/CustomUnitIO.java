/*
 * Saves the scene's edited unit to a zip archive and loads one back into the shared
 * UnitDrawingScene. Saving writes model.xml first, with point positions relative to the base
 * point. After it come one PNG per used picture, assets.xml linking each pictured edge to its PNG
 * with offsets and weight, a thumbnail, an empty entry named after the unit, and meta.txt. Loading
 * resets the scene and rebuilds the points from model.xml. It then reads assets.xml, making one
 * picture per distinct PNG and attaching it to the edge found by its end-point ids. getName
 * recovers the unit name from the empty entry, or falls back to the file name.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.utils.FileUtils;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

public class CustomUnitIO {

    private static final float DEFAULT_SCALE = 0.5f;

    public static final String NAME_UNDO = "~undo";
    public static final String NAME_PREVIEW = "~preview";


    public static String save(Context ctx, String filename, Bitmap thumb) throws Exception {
        // Spaces become underscores before the name is used as the file name and as the unit name
        // inside the archive.
        return write(ctx, filename.replace(' ', '_'), thumb);
    }

    public static EditUnit loadItemFromPath(String path) throws Exception {
        // The path is checked before the scene is reset, so a missing file leaves the current
        // scene untouched.
        if (!FileUtils.exists(path)) {
            throw new FileNotFoundException("There is no " + path);
        }
        // Loading fills the scene's own unit and pictures, so the scene is reset first.
        UnitDrawingScene.getInstance().reset();

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "model.xml");
        // The model must load before the assets, since asset entries find edges by the point ids
        // the model defines.
        loadModel(new ByteArrayInputStream(bos.toByteArray()));

        loadAssets(path);

        return UnitDrawingScene.getInstance().unit();
    }

    private static EditUnit loadModel(InputStream in) throws Exception {
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(in, null);

        EditUnit unit = UnitDrawingScene.getInstance().unit();
        // The unit is reset and cleared so the parsed points replace the old ones rather than
        // joining them.
        unit.reset();
        unit.clear();

        int eventType = pullParser.getEventType();

        // Walks every parse event; only unit and point start tags matter, and the unit's name
        // comes from its name attribute.
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = pullParser.getName();
                    if (name.equalsIgnoreCase("unit")){
                        unit.mName = pullParser.getAttributeValue("", "name");
                    } else if (name.equalsIgnoreCase("point")) {
                        EditPoint point = parsePointData(pullParser, unit);
                        unit.mPoints.add(point);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                        break;
            }
            eventType = pullParser.next();
        }

        // Runs after the last point is parsed, so it sees every point and parent id together.
        unit.updateInternalState();

        return unit;
    }

    private static EditPoint parsePointData(XmlPullParser pp, EditUnit ownUnit){
        // x, y and id must be present integers; parseInt throws on a missing or malformed value
        // and the whole load fails.
        int x = Integer.parseInt(pp.getAttributeValue("", "x"));
        int y = Integer.parseInt(pp.getAttributeValue("", "y"));
        int id = Integer.parseInt(pp.getAttributeValue("", "id"));
        EditPoint ep = new EditPoint(x, y);
        ep.setId(id);
        ep.setOwnUnit(ownUnit);
        // parseBoolean turns a missing attribute into false.
        ep.mFixed = Boolean.parseBoolean(pp.getAttributeValue("", "fixed"));
        String attachable = pp.getAttributeValue("", "attachable");
        // A missing or empty attachable leaves the field as it is; any value other than master
        // counts as slave (2).
        if (!TextUtils.isEmpty(attachable)) {
            // 1 = master, 2 = slave
            if (attachable.equals("master")) {
                ep.mAttachable = 1;
            } else {
                ep.mAttachable = 2;
            }
        }

        // A point that is not the base needs a par attribute holding its parent's id.
        boolean isBase = Boolean.parseBoolean(pp.getAttributeValue("", "base"));
        if (isBase) {
            ep.setBase(isBase);
        } else {
            ep.mParentId = Integer.parseInt(pp.getAttributeValue("", "par"));
        }

        return ep;
    }

    private static void loadAssets(String path) throws Exception {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        // Maps each PNG entry name to the picture made from it, so edges sharing a PNG share one
        // picture.
        Map<String, BonePicture> bmNamesToPics = new HashMap<String, BonePicture>();

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(path, "assets.xml");

        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(new ByteArrayInputStream(bos.toByteArray()), null);
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = pullParser.getName();
                    if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("edgeAsset")){
                        int startId = Integer.parseInt(pullParser.getAttributeValue("", "start"));
                        int endId = Integer.parseInt(pullParser.getAttributeValue("", "end"));
                        // An edge must exist for the start and end ids; its weight changes only
                        // when a weight attribute is present.
                        EditEdge edge = unit.findEdgeByPointsId(startId, endId);
                        int x_offset = Integer.parseInt(pullParser.getAttributeValue("", "x_offset"));
                        int y_offset = Integer.parseInt(pullParser.getAttributeValue("", "y_offset"));
                        String sweight = pullParser.getAttributeValue("", "weight");
                        if (!TextUtils.isEmpty(sweight)) {
                            edge.mWeight = Integer.parseInt(sweight);
                        }

                        String bmName = pullParser.getAttributeValue("", "bm");
                        Bitmap bm = ZipUtils.getBitmap(path, bmName);
                        BonePicture pic;
                        if (!bmNamesToPics.containsKey(bmName)) {
                            // Offsets were written as the negated padding, so negating them
                            // restores it: an x_offset of -12 is passed on as 12.
                            pic = UnitDrawingScene.getInstance().createPicture(bm, -x_offset, -y_offset);

                            bmNamesToPics.put(bmName, pic);
                        } else {
                            pic = bmNamesToPics.get(bmName);
                        }

                        edge.setPictureId(pic.mId);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = pullParser.next();
        }

        // Edges are sorted by the weights just read before autoAssignWeights runs.
        unit.sortEdgesByWeights();
        unit.autoAssignWeights();
    }

    private static String write(Context ctx, String filename, Bitmap thumb) throws Exception {

        EditUnit unit = UnitDrawingScene.getInstance().unit();

        // prepare the boring stuff
        File file = new File(Environment.getExternalStorageDirectory(), filename + ".ati");
        if(file.exists()){
            Log.i("Items editor", "Warning: overriding");
            file.delete();
        }
        file.createNewFile();

        // start the party
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        // The finally block closes the zip even when a step throws, which can leave a partial
        // archive on disk.
        try {
            // write the model first
            ZipEntry model = new ZipEntry("model.xml");
            zos.putNextEntry(model);

            // The writer is flushed but not closed, because closing it would close the zip stream
            // too.
            OutputStreamWriter osw = new OutputStreamWriter(zos);
            osw.write(makeModel(filename, unit));
            osw.flush();

            zos.closeEntry();

            // write bitmaps
            UnitDrawingScene pc = UnitDrawingScene.getInstance();
            // Only pictures in use are written, one PNG entry each, named from the picture id.
            Set<BonePicture> bitmaps = pc.getUsedPictures();

            for (BonePicture pic : bitmaps) {
                ZipEntry entry = new ZipEntry(pic.makeFilename());
                zos.putNextEntry(entry);
                // PNG is lossless, so the quality argument 100 has no effect.
                pic.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, zos);
                zos.closeEntry();
            }

            // write the assets then
            ZipEntry assets = new ZipEntry("assets.xml");
            zos.putNextEntry(assets);
            OutputStreamWriter osw_assets = new OutputStreamWriter(zos);
            // Asset entries refer to the PNG entry names written just above.
            osw_assets.write(makeAssets(unit, filename));
            osw_assets.flush();
            zos.closeEntry();


            // write the thumb then
            ZipEntry thumbE = new ZipEntry("thumb.png");
            zos.putNextEntry(thumbE);
            thumb.compress(Bitmap.CompressFormat.PNG, 100, zos);
            zos.closeEntry();

            // An empty entry whose name carries the unit name; getName reads it back.
            ZipEntry nameE = new ZipEntry(filename + ".name");
            zos.putNextEntry(nameE);
            zos.closeEntry();

            ZipEntry metaE = new ZipEntry("meta.txt");
            zos.putNextEntry(metaE);
            // Left open, since closing the PrintStream would close the zip stream.
            PrintStream ps = new PrintStream(zos);
            // Each save overwrites the metadata scale with 0.5 before it is serialized.
            unit.mMeta.scale = DEFAULT_SCALE;
            ps.print(unit.mMeta.toJson());
            zos.closeEntry();
        } finally {
            zos.close();
        }

        return file.getAbsolutePath();
    }

    private static String makeAssets(EditUnit unit, String filename) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        // The name here gets an @: prefix, whereas model.xml stores the plain name.
        serializer.attribute("", "name", "@:" + filename);

        for (EditEdge edge : unit.mEdges) {
            // Edges whose picture lookup returns null are left out of assets.xml.
            BonePicture pic = UnitDrawingScene.getInstance().getPictureById(edge.getPictureId(), false);
            if(pic != null){
                serializer.startTag("", "edgeAsset");
                serializer.attribute("", "start", "" + edge.mStart.mId);
                serializer.attribute("", "end", "" + edge.mEnd.mId);
                serializer.attribute("", "bm", pic.makeFilename());
                // Offsets are the negated padding, matching the negation undone in loadAssets.
                serializer.attribute("", "x_offset", "" + (-pic.mXPad));
                serializer.attribute("", "y_offset", "" + (-pic.mYPad));
                serializer.attribute("", "weight", "" + edge.mWeight);
                serializer.endTag("", "edgeAsset");
            }
        }

        serializer.endTag("", "unit");
        serializer.endDocument();

        return writer.toString();
    }

    private static String makeModel(String unitName, EditUnit unit) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        serializer.attribute("", "name", unitName);

        // A base point must exist, since its position is read for every point.
        EditPoint base = unit.getBasePoint();
        for (EditPoint ep: unit.mPoints) {
            serializePoint(serializer, ep, base.x, base.y);
        }

        serializer.endTag("", "unit");
        serializer.endDocument();

        return writer.toString();
    }

    private static void serializePoint(XmlSerializer ser, EditPoint ep, float base_x, float base_y) throws Exception {
        ser.startTag("", "point");
        ser.attribute("", "id", "" + ep.getId());
        // Coordinates are stored relative to the base point and truncated: a point at x 130.7 with
        // base x 100 is written as 30.
        ser.attribute("", "x", "" + ((int) (ep.x - base_x)));
        ser.attribute("", "y", "" + ((int) (ep.y - base_y)));
        // Exactly one of base or par is written, which is the pair parsePointData expects.
        if (ep.isBase()) {
            ser.attribute("", "base", "true");
        } else {
            ser.attribute("", "par", "" + ep.mParentId);
        }
        if (ep.mFixed) {
            ser.attribute("", "fixed", "true");
        }
        // 2 = slave, 1 = master
        if (ep.mAttachable == 2) {
            ser.attribute("", "attachable", "slave");
        } else if (ep.mAttachable == 1) {
            ser.attribute("", "attachable", "master");
        }

        ser.endTag("", "point");
    }

    public static String getName(String fullpath) {
        Set<String> names;
        try {
            // Looks for an entry ending in .name, the kind write adds.
            names = ZipUtils.findWithExtension(fullpath, ".name");
        } catch (IOException e) {
            e.printStackTrace();
            // An I/O failure returns the placeholder <error> instead of throwing.
            return "<error>";
        }

        if (names.size() == 0) {
            // Without such an entry, the file name up to its first dot is used: stick.man.ati
            // gives stick.
            return new File(fullpath).getName().split("\\.")[0];
        }
        // With several matches, whichever the set yields first wins, and the .name suffix is
        // stripped.
        return names.iterator().next().replace(".name", "");
    }
}
