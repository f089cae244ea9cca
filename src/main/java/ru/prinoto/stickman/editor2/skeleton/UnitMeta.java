/*
 * Stores a unit's scale and name and converts them to and from JSON with the app's shared Gson;
 * fromJson never returns null and falls back to scale 1 and an empty name.
 */
package ru.prinoto.stickman.editor2.skeleton;

import ru.prinoto.stickman.editor2.StubApp;

public class UnitMeta {

    public float scale = 1f;
    public String name = "";

    public String toJson() {
        return StubApp.sGson.toJson(this);
    }

    public static UnitMeta fromJson(String src) {
        UnitMeta meta = null;
        try {
            meta = StubApp.sGson.fromJson(src, UnitMeta.class);
        } catch(Exception ex) {
            ex.printStackTrace();
            meta = new UnitMeta();
        }
        // an empty or null source parses to null
        return meta != null ? meta : new UnitMeta();
    }

    /**
     * Copies the fields into this instance, so holders of it see the new values.
     */
    public void set(UnitMeta src) {
        scale = src.scale;
        name = src.name;
    }
}
