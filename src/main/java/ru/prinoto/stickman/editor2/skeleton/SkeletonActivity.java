/*
 * Runs the skeleton editor screen. It wires an EditView, a BonesGalleryFragment and a drawer of
 * buttons to the shared UnitDrawingScene singleton. Button clicks go through onClick, which
 * changes the scene's unit directly or through the editor, then redraws and recomputes which
 * buttons are enabled. Local broadcasts bring in new bone pictures, read from a file path in a
 * bundle built by packEdgeData, and load requests. onCreate must set BitmapUtils.sUtilDir before
 * any load so templates are copied there. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.mrengineer13.snackbar.SnackBar;
import com.zalivka.fingerpaint.R;

import java.io.File;
import java.util.Random;

import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.SaveDialog;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.utils.UIUtils;

public class SkeletonActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Both action strings serve as Intent actions: ACTION_LOAD when launching this activity, and
     * both as local broadcast actions matched by the receiver's filter.
     */
    public static final String ACTION_NEW_BONEPIC   = "bonepic";
    public static final String ACTION_LOAD          = "load";
    /**
     * For ACTION_LOAD, a load path takes precedence over a template name (see processLoad).
     */
    public static final String EXTRA_LOAD_PATH      = "load_path";
    public static final String EXTRA_LOAD_TEMPLATE  = "load_template";
    public static final String EXTRA_TEMP_DIR       = "temp_dir";

    /**
     * Side length in pixels of the square thumbnails passed to CustomUnitIO.save by save, preview
     * and regret.
     */
    public static final int THUMB_SIZE = 90;

    /**
     * Package of the external app that preview starts; the target class name is this package plus
     * ".ItemPreview".
     */
    private static String STICKMAN_PACKAGE = "ru.prinoto.stickman";

    /**
     * Captured once at construction; it is the same singleton that the other methods fetch through
     * getInstance().
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    private EditView mEditor;

    // buttons
    private Button mAdd;
    private Button mReset;
    private Button mLoad;
    private Button mSave;
    private Button mPreview;
    private ImageButton mOpenSidebar;
    private ImageButton mUndo;
    private ImageButton mUp;
    private ImageButton mDown;
    private ImageButton mDelete;
    private ImageButton mProps;

    private DrawerLayout mDrawerLayout;

    /**
     * Handles the two local broadcasts. A new bone picture is decoded from disk and stored in the
     * scene; a load request goes through the same processLoad as the launching intent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_NEW_BONEPIC.equals(intent.getAction())) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inMutable = true;
                // Expects an "edge_bundle" extra with the keys packEdgeData writes; missing pads
                // default to 0 and a missing edge id to -1.
                Bundle xtrs = intent.getBundleExtra("edge_bundle");
                String path = xtrs.getString("path");
                Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
                int ypad = xtrs.getInt("ypad", 0);
                int xpad = xtrs.getInt("xpad", 0);
                int edgeId = xtrs.getInt("edge_id", -1);

                // Inserts or replaces the scene's picture with this id, so a repeated broadcast
                // for one edge replaces its bitmap instead of adding a second picture.
                UnitDrawingScene.getInstance().updateBonePicture(SkeletonActivity.this, edgeId, bitmap, xpad, ypad);

                // Order matters: the gallery is refreshed, then the unit re-reads its assets so
                // edges use the new bitmap, then the view redraws.
                mBonesFragment.update();
                UnitDrawingScene.getInstance().unit().updateAssets();
                mEditor.invalidate();

            } else if (ACTION_LOAD.equals(intent.getAction())) {
                processLoad(intent);
            }
        }
    };

    /**
     * Set in onCreate; the receiver and the selection callback use it and assume onCreate has run.
     */
    private BonesGalleryFragment mBonesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);

        setContentView(R.layout.skeleton);

        mEditor       = (EditView) findViewById(R.id.editor_view);
        mAdd          = (Button) findViewById(R.id.add_edge);
        mOpenSidebar  = (ImageButton) findViewById(R.id.open_sidebar);
        mUndo         = (ImageButton) findViewById(R.id.editor_undo);
        mUp           = (ImageButton) findViewById(R.id.editor_move_up);
        mDown         = (ImageButton) findViewById(R.id.editor_move_down);
        mReset        = (Button) findViewById(R.id.editor_reset);
        mDelete       = (ImageButton) findViewById(R.id.editor_delete_node);
        mSave         = (Button) findViewById(R.id.editor_save);
        mLoad         = (Button) findViewById(R.id.editor_load);
        mPreview      = (Button) findViewById(R.id.editor_preview);
        mProps        = (ImageButton) findViewById(R.id.editor_node_props);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.editor_drawer_layout);

        mAdd.setOnClickListener(this);
        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mLoad.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mReset.setOnClickListener(this);

        // Keeps the gallery highlight in step with the selection: a non-base point highlights the
        // picture of its upper edge, while the base point or no selection clears it with -1.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {
            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1);
                updateButtons();
            }

            @Override
            public void onSelected(EditPoint sp) {

                if (sp.isBase()) {
                    mBonesFragment.highlight(-1);
                } else {
                    mBonesFragment.highlight(
                            mEditor.unit().getUpperEdgeOf(sp).getPictureId());
                }

                updateButtons();
            }
        });

        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        mBonesFragment.init(mEditor);

        // Before processLoad, so that a template is copied into this "invis" directory.
        if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
            BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
        }

        // A launch with ACTION_LOAD loads immediately, after the gallery fragment is initialised,
        // because doLoad calls mBonesFragment.update().
        if (ACTION_LOAD.equals(getIntent().getAction())) {
            processLoad(getIntent());
        }

        // Centering failures are only logged, so the screen still opens.
        try {
            mEditor.moveUnitToCenter();
            mEditor.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning true consumes every touch on the button panel, so the touches do not fall
        // through to the views behind it.
        findViewById(R.id.editor_main_btns)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
        updateButtons();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_BONEPIC);
        filter.addAction(ACTION_LOAD);

        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mMessageReceiver, filter);

    }

    /**
     * A path is loaded if present, otherwise a template; with neither extra, nothing happens.
     */
    private void processLoad(Intent intent) {
        if (intent.hasExtra(EXTRA_LOAD_PATH)) {
            doLoad(intent.getStringExtra(EXTRA_LOAD_PATH));
        } else if (intent.hasExtra(EXTRA_LOAD_TEMPLATE)) {
            doLoadTemplate(intent.getStringExtra(EXTRA_LOAD_TEMPLATE));
        }
    }

    /**
     * Up, down, delete and properties need a selected point; undo depends only on the scene's
     * history.
     */
    private void updateButtons() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        EditPoint selected = mEditor.getSelectedPoint();
        if (selected == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {

            // Reordering works on the edge above the selected point; true asks about moving up and
            // false about moving down.
            EditEdge edge = unit.getUpperEdgeOf(selected);

            mUp.setEnabled(unit.canMoveOrder(edge, true));
            mDown.setEnabled(unit.canMoveOrder(edge, false));
            // The base point can never be deleted, but its properties can still be edited.
            mDelete.setEnabled(!selected.isBase());
            mProps.setEnabled(true);
        }

        mUndo.setEnabled(UnitDrawingScene.getInstance().hasUndo());

    }

    @Override
    public void onClick(View v) {

        // Every branch below falls through to the redraw and button refresh at the end.
        EditUnit unit = mEditor.unit();

        if (v.getId() == R.id.add_edge) {
            // The new free edge is a horizontal segment 100 units long, from (50,50) to (150,50);
            // only its end point gets a random id.
            FreeEdge freeEdge = new FreeEdge();
            EditPoint start = new EditPoint(50f, 50f);
            EditPoint end = new EditPoint(150f, 50f);
            end.setId(new Random().nextInt());
            freeEdge.setPoints(start, end);
            // The undo snapshot is taken before the edge is added, so undo returns to the state
            // without it.
            mEditor.writeUndo();
            unit.mFreeEdges.add(freeEdge);
        } else if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (v.getId() == R.id.editor_undo) {
            // The selection is cleared after restoring, so updateButtons at the end sees no
            // selected point.
            mDrawingScene.undo();
            mEditor.resetSelection();
        } else if (v.getId() == R.id.editor_move_up) {
            EditEdge active = mEditor.getActiveEdge();
            unit.doMoveOrder(active, true);
        } else if (v.getId() == R.id.editor_move_down) {
            EditEdge active = mEditor.getActiveEdge();
            unit.doMoveOrder(active, false);
        } else if (v.getId() == R.id.editor_save) {
            // Saving and preview need at least two points (readyToSave); otherwise a long toast
            // asks for more.
            if (readyToSave()) {
                showSaveDialog();
                mDrawerLayout.closeDrawers();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG)
                        .show();
            }

        } else if (v.getId() == R.id.editor_load) {
            Intent i = new Intent(this, OpenItemActivity.class);
            startActivity(i);
            // The drawer is closed 500 ms after OpenItemActivity is started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawers();
                }
            }, 500);

        } else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        } else if (v.getId() == R.id.editor_preview) {
            if (readyToSave()) {
                mDrawerLayout.closeDrawers();
                preview();
            } else {
                Toast.makeText(this, getString(R.string.add_more_points), Toast.LENGTH_LONG)
                        .show();
            }

        } else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_reset) {
            // If the unit has two or more points, regret first saves it as "~undo" so it can be
            // restored. The scene reset then clears the unit, the undo history and all pictures
            // before the editor and gallery are refreshed.
            if (readyToSave()) regret();
            UnitDrawingScene.getInstance().reset();
            mEditor.reset();
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
            mDrawerLayout.closeDrawers();
        }

        mEditor.invalidate();
        updateButtons();
    }

    /**
     * Offers a one-tap undo of a reset by saving the current unit and then showing a snackbar that
     * can reload it.
     */
    private void regret() {
        final String path;
        try {
            // Saved with a blank RGB_565 thumbnail instead of a rendered one. If saving throws, no
            // snackbar appears and the caller's reset still goes ahead.
            path = CustomUnitIO.save(this, "~undo",
                    Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The snackbar stays for 5000 ms; tapping its action reloads the "~undo" file through
        // doLoad.
        new SnackBar.Builder(this)
                .withMessage(getString(R.string.was_reset))
                .withBackgroundColorId(com.github.mrengineer13.snackbar.R.color.sb__snack_bkgnd)
                .withActionMessage(getString(R.string.undo).toUpperCase())
                .withDuration((short) 5000)
                .withOnClickListener(new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable token) {
                        if (path != null) {
                            doLoad(path);
                        }
                    }
                })
                .withVisibilityChangeListener(new SnackBar.OnVisibilityChangeListener() {
                    @Override
                    public void onShow(int stackSize) {

                    }

                    @Override
                    public void onHide(int stackSize) {

                    }
                })
                .withStyle(SnackBar.Style.CONFIRM)
                .show();
    }

    /**
     * Clears the editor before loading into the scene, then refreshes the gallery and re-centres.
     * On any exception a short "error" toast is shown, and the editor stays reset.
     */
    private void doLoad(String loadPath) {
        try {
            mEditor.reset();
            CustomUnitIO.loadItemFromPath(loadPath);
            mBonesFragment.update();
            mEditor.moveUnitToCenter();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the asset "templates/<name>" into sUtilDir/invis/<name> and loads that copy like a
     * saved file. It relies on sUtilDir having been set, and copy failures are only logged.
     */
    private void doLoadTemplate(String name) {
        try {
            File invisDir = new File(BitmapUtils.sUtilDir, "invis");
            invisDir.mkdirs();
            String path = new File(invisDir, name).getAbsolutePath();
            IOUtils.copyFromAssets(getAssets(), "templates/" + name, path);
            doLoad(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The save dialog starts at the external storage root. The chosen name is saved with a
     * THUMB_SIZE thumbnail rendered by the editor, and either success or failure is reported by
     * toast.
     */
    private void showSaveDialog() {
        SaveDialog.show(this, Environment.getExternalStorageDirectory(),
                new SaveDialog.OnNameSelected() {
                    @Override
                    public void onNameSelected(String name) {
                        try {
                            CustomUnitIO.save(SkeletonActivity.this, name,
                                    mEditor.makeThumb(THUMB_SIZE));
                            Toast.makeText(SkeletonActivity.this,
                                    getString(R.string.item_saved) + " " + name,
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SkeletonActivity.this,
                                    R.string.save_error, Toast.LENGTH_LONG).show();

                        }
                    }
                }, null);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate, so no broadcast reaches this activity once it
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Builds the bundle the receiver reads under "edge_bundle". The bitmap is written to a file
     * named "edge_data" in sUtilDir, and only its path travels in the bundle.
     */
    public static Bundle packEdgeData(Bitmap bitmap, int xpad, int ypad, int id, int length) {
        Bundle xtrs = new Bundle();

        String path = BitmapUtils.saveTo(bitmap, BitmapUtils.sUtilDir, "edge_data");
        xtrs.putString("path", path);
        xtrs.putInt("edge_length", length);
        xtrs.putInt("xpad", xpad);
        xtrs.putInt("ypad", ypad);
        xtrs.putInt("edge_id", id);

        return xtrs;
    }

    /**
     * Saves the unit as "~preview" and opens it in the other app by explicit class name. If that
     * activity is missing, the ActivityNotFoundException from startActivity is caught and logged.
     */
    private void preview() {
        try {
            String path = CustomUnitIO.save(this, "~preview", mEditor.makeThumb(THUMB_SIZE));
            Intent i = new Intent();
            i.setClassName(STICKMAN_PACKAGE, STICKMAN_PACKAGE + ".ItemPreview");
            i.putExtra("path", path);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a selection; the editor redraws when the dialog is dismissed so any
     * property changes show.
     */
    private void editSelectedPoint() {
        EditPoint sel = mEditor.getSelectedPoint();
        if (sel != null) {
            EditPointDialog dial = new EditPointDialog(this, sel);
            dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mEditor.invalidate();
                }
            });
            dial.show();
        }
    }

    /**
     * Ready means at least two points: a unit with only one point returns false.
     */
    private boolean readyToSave() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        return unit.mPoints.size() >= 2;
    }

}
