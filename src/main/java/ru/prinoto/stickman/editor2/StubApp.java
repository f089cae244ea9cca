package ru.prinoto.stickman.editor2;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Path;

import com.google.gson.Gson;

import ru.prinoto.stickman.editor2.utils.ScrProps;

public class StubApp extends Application {

    public static StubApp sInstance;
    public static Gson sGson = new Gson();

    /**
     * The last vector crop and its outline, in the crop's own coordinates: VectorCropActivity
     * writes them, CroppedSetupActivity places them against the bone.
     */
    public static Bitmap sResult;
    public static Path sResultBorder;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        ScrProps.initialize(this);
    }
}
