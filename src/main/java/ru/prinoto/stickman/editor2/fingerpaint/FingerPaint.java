/*
 * An Android activity for finger drawing that sets up its canvas in one of several modes, chosen
 * by which launch intent extra is present: editing a rigid item bitmap, editing a background,
 * editing a skeleton edge bitmap, or drawing a new background. It places a FingerDrawView in the
 * layout and sets that view's mode, brush color, width and opacity from the controls widget, seek
 * bars and color fragments. The last color, width and opacity are kept in the default shared
 * preferences. Color fragments and the vector crop screen report back through local broadcasts:
 * one receiver lives from onCreate to onDestroy, the other from onStart to onStop. onClickApply
 * picks a saving routine from the result type and the same extras.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalivka.fingerpaint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.editor2.StubApp;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.utils.Analytics;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.utils.UIUtils;

public class FingerPaint extends Activity {
	
	
	/**
	 * EXTRA_PATH and EXTRA_BM_PATH share the key "path": the first names the saved file in the
	 * result intent, the second is read from inside the edge bundle.
	 */
	public static final String EXTRA_PATH = "path";
	/**
	 * Key of the Bundle holding edge id, edge length, bitmap path and paddings; it is read from
	 * the launch intent and from ACTION_VECTOR_CUT broadcasts, and onClickCut sends it to
	 * VectorCropActivity.
	 */
	public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";
	/**
	 * Only the presence of EXTRA_EDIT_RIGID_ITEM, EXTRA_EDIT_BG, EXTRA_EDGE_BUNDLE or EXTRA_BG
	 * matters to onCreate's mode choice; the first two also carry the path of the bitmap to edit.
	 */
	public static final String EXTRA_EDIT_RIGID_ITEM = "edit_item";
	public static final String EXTRA_EDIT_BG = "edit_bg";
	public static final String EXTRA_BG = "draw_bg";
	public static final String EXTRA_META = "meta";
	
	public static final String EXTRA_EDGE_ID = "edge_id";
	public static final String EXTRA_EDGE_LENGTH = "edge_length";
	
	public static final String EXTRA_BM_PATH = "path";
	/**
	 * Paddings read from the edge bundle and negated into the offset at which the loaded bitmap is
	 * placed.
	 */
	public static final String EXTRA_XPAD = "xpad";
	public static final String EXTRA_YPAD = "ypad";

	public static final String EXTRA_TEMP_DIR = "temp_dir";

	/**
	 * Directory used by doSaveBg, read only when the host app is RIGID.
	 */
	public static final String EXTRA_BG_DIR = "save_dir";	
	
	public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
	public static final String EXTRA_BG_COLOR = "bg_color_extra";
	
	/**
	 * The first two actions are handled by mFragmentsReceiver, the last two by mMessageReceiver.
	 */
	public static final String ACTION_PICK_NEW_COLOR = "new_color";
	public static final String ACTION_COLOR_CHANGED = "color_changed";	
	public static final String ACTION_VECTOR_CUT = "vector_cut";
	public static final String ACTION_BG_COLOR = "bg_color";	
	
	/**
	 * Values stored in FingerDrawView.mMode by the onClick handlers; ERASE hides palette and
	 * opacity in updateBrushPanel, and picking a color while in MOVE switches back to BRUSH.
	 */
	public static enum DRAW_MODE {
		BRUSH, FILL, ERASE, SQUARE, CIRCLE, MOVE, BITMAP
	};
	
	/**
	 * EDGE is set only by processEditEdge; in every other case onClickApply falls through to the
	 * checks on intent extras.
	 */
	public static enum RESULT_TYPE {
		RIGID_ITEM, EDGE
	};
	    
    // consts
    private static final String CURRENT_COLOR_PREFS = "last_color";
    /**
     * Width and opacity keys store raw seek bar progress, not the derived stroke width or alpha.
     */
    private static final String CURRENT_WIDTH_PREFS = "last_width";
    private static final String CURRENT_OPACITY_PREFS = "last_opacity";
    
    private FingerDrawView mDrawView;
    private SharedPreferences mPrefs;
			
	private ControlsWidget mControls;
	
	private RESULT_TYPE mResultType = RESULT_TYPE.RIGID_ITEM;
	
	private ImageButton mOpenBrushSettings;
	private ImageButton mCloseBrushSettings;
	
	// bottom part
	private SeekBar mSeekOpacity;
	private SeekBar mSeekBorder;
	private LinearLayout mPaletteContainer;
	private RelativeLayout mColorContainer;
	private FullscreenHint mHint;
	
	private PaletteFragment mPaletteFragment;
	private PickerFragment mPickerFragment;
	private String mMeta;
	private int mEdgeId;
	boolean mBackground;
	
	/**
	 * Registered in onCreate and removed in onDestroy, so it also receives vector cut results and
	 * background colors while the activity is stopped, for example while VectorCropActivity is in
	 * front.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    if (ACTION_VECTOR_CUT.equals(intent.getAction())) {    	
		      Bundle xtrs = intent.getBundleExtra(EXTRA_EDGE_BUNDLE);

		      // Adds the cut bitmap to the canvas, then re-initialises the controls widget.
		      processVectorCut(xtrs);
		      mControls.init();

		      Analytics.event("ui", "vector_cut", "");		      		      
		    } else if (ACTION_BG_COLOR.equals(intent.getAction())) {
              // Falls back to opaque black when the broadcast carries no color.
              final int color = intent.getIntExtra(EXTRA_BG_COLOR, 0xff000000);
              mDrawView.updateBgColor(color);

              Analytics.event("ui", "bg_color", Integer.toHexString(color));		    	
		    }
		  };
	};	
	
	
	/**
	 * Registered only between onStart and onStop, so color broadcasts sent while the activity is
	 * not started are not received.
	 */
	private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if (ACTION_COLOR_CHANGED.equals(intent.getAction())) {
	    		// Falls back to opaque red when the broadcast carries no color.
	    		final int color = intent.getIntExtra(EXTRA_COLOR_CHANGED, 0xffff0000);

                // update controls
                onColorChanged(color);

                // switch brush
                if (mDrawView.mMode == DRAW_MODE.MOVE) {
                    // A color pick made in MOVE mode puts both the controls widget and the draw
                    // view back into brush mode.
                    mControls.setBrushMode();
                    onClickBrush();
                }
	    		
	    		Analytics.event("ui", "brush_color", Integer.toHexString(color));	    		

	    	} else if (ACTION_PICK_NEW_COLOR.equals(intent.getAction())) {
	    		// false means the picker edits the brush color, not the background.
	    		openColorPickerDialog(false);
	    	}           
	    }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    ScrProps.initialize(this);
	    
	    // set fullscreen etc
	    UIUtils.basicWindowSetup(this);
	    
	    
	    setContentView(R.layout.fingerpaint);

	    // register receiver for vector cut results and background color
        IntentFilter filter = new IntentFilter();
	    filter.addAction(ACTION_BG_COLOR);
	    filter.addAction(ACTION_VECTOR_CUT);	    
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	    
        // drawing area
	    mDrawView = new FingerDrawView(this);    
	    FrameLayout frame = (FrameLayout) findViewById(R.id.raster_frame);
	    FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.MATCH_PARENT,
	            FrameLayout.LayoutParams.MATCH_PARENT);
	    frame.addView(mDrawView, pars);
	    
	    
	    // controls
	    mControls = (ControlsWidget) findViewById(R.id.finger_controls);
	    mControls.mFingerpaint = this;
	    
	    
	    
	    mColorContainer = (RelativeLayout) findViewById(R.id.color_container);
	    mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);
	    
	    mOpenBrushSettings = (ImageButton) findViewById(R.id.open_brush_sett);
	    mOpenBrushSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openBrushPanel();
                // After opening, palette and opacity visibility are synced with the current mode.
                updateBrushPanel();
			}
		});
	    
	    mCloseBrushSettings = (ImageButton) findViewById(R.id.close_brush_sett);
	    mCloseBrushSettings.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				closeBrushPanel();				
			}
		});

	    mHint = (FullscreenHint) findViewById(R.id.fs_hint);
	    
	    // Checked in this order, so when several extras are present the first match wins; with
	    // none of them the screen is set up the same way as a new background.
	    if (getIntent().hasExtra(EXTRA_EDIT_RIGID_ITEM)) {	    	
	    	processEditItem();
	    } else if (getIntent().hasExtra(EXTRA_EDIT_BG)) {	    	
	    	processEditBg();
	    } else if (getIntent().hasExtra(EXTRA_EDGE_BUNDLE)) {	    	
	    	processEditEdge(getIntent().getBundleExtra(EXTRA_EDGE_BUNDLE));
	    } else if (getIntent().hasExtra(EXTRA_BG)) {	    	
	    	processNewBg();
	    } else {
	    	processPlainDrawing();
	    }
	    
	    if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
	    	BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
	    }
	    
	    mMeta = getIntent().getStringExtra(EXTRA_META);
	    
	    // Fragments
	    mPaletteFragment = new PaletteFragment();
	    mPickerFragment = new PickerFragment();
	    // Only the palette is attached here; the picker is shown later as a dialog by
	    // openColorPickerDialog.
	    getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();
	      
	
	    
	    
	    // Seek bars
	    mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);
	    mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	
	    	
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDrawView.mDrawDemoLine = false;								
				mDrawView.invalidate();

				// Width is persisted only when the drag ends, not on every progress step.
				mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While dragging, the draw view shows a demo line labelled with this text.
				mDrawView.mDemoText = getString(R.string.brush_size);				
				mDrawView.mDrawDemoLine = true;
				mDrawView.invalidate();				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Also fires for setProgress calls made in code, such as the initial one in
				// onCreate.
				onWidthChanged(progress);
			}
		});
	    
	    mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);
	    mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {	    	
	    	
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDrawView.mDemoText = getString(R.string.brush_opacity);				
				mDrawView.mDrawDemoLine = true;
				mDrawView.invalidate();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onOpacityChanged(progress);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDrawView.mDrawDemoLine = false;
				mDrawView.invalidate();

				mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).commit();
			}
		});

	    // set initial values
	    mControls.init();

	    // last colors
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(StubApp.sInstance);	    
	    
	    // Orange is the default when no color is stored; onColorChanged then writes the color back
	    // to preferences.
	    int color = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
	    mPaletteFragment.setCurrentColor(color);
	    onColorChanged(color);
	    
	    // Default width is a third of the seek maximum: with a maximum of 30 the progress is 10,
	    // which onWidthChanged turns into (10+2)*1.2 = 14.4, truncated to 14.
	    int brushWidth = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3);
    	mSeekBorder.setProgress(brushWidth);
    	onWidthChanged(brushWidth);         		    

    	// Default opacity is the seek maximum, and the progress goes unchanged to Paint.setAlpha,
    	// which accepts 0 to 255.
    	int brushOpacity = mPrefs.getInt(CURRENT_OPACITY_PREFS, mSeekOpacity.getMax());
    	mSeekOpacity.setProgress(brushOpacity);
    	onOpacityChanged(brushOpacity);      
	    	    
    	// The brush panel starts hidden once its values are set.
    	closeBrushPanel();
    	
    	Analytics.screenView("fingerpaint");
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// needed only for controls and color fragments
	    IntentFilter filter = new IntentFilter();    
	    filter.addAction(ACTION_COLOR_CHANGED);
	    filter.addAction(ACTION_PICK_NEW_COLOR);	    
	    
	    LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, filter);
	} 
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
	}
	    
    /**
     * Marks both the activity and the draw view as background, starts from no initial bitmap and
     * leaves the background visible in the controls.
     */
    private void processNewBg() {
    	mBackground = true;
    	mDrawView.mBackground = true;
    	mDrawView.setFullInitialBitmap(null);
    	mControls.mHideBg = false;
    }
    
    /**
     * Set up identically to a new background; onClickApply tells the two apart through the intent
     * extras.
     */
    private void processPlainDrawing() {
        processNewBg();
    }
    
    /**
     * On a decode failure only a toast is shown and the activity stays open; mHideBg is set either
     * way.
     */
    private void processEditItem() {
    	String bmpath = getIntent().getStringExtra(EXTRA_EDIT_RIGID_ITEM);
    	Bitmap bm = BitmapFactory.decodeFile(bmpath);
    	
    	if (bm == null) {
    		Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
    	} else {
    		mDrawView.setFullInitialBitmap(bm);
    	}
    	
    	mControls.mHideBg = true;
    }
    
    /**
     * Unlike processEditItem, mHideBg is changed only when the bitmap decodes.
     */
    private void processEditBg() {
        mBackground = true;
        mDrawView.mBackground = true;
    	
    	String bmpath = getIntent().getStringExtra(EXTRA_EDIT_BG);
    	Bitmap toEdit = BitmapFactory.decodeFile(bmpath);
    	
    	if (toEdit == null) {
    		Toast.makeText(this, "cannot read bitmap", Toast.LENGTH_SHORT).show();
    	} else {    		
    		mDrawView.setFullInitialBitmap(toEdit);
    		mControls.mHideBg = true;
    	}
    }    
    
    private void processEditEdge(Bundle xtrs) {
    	// The incoming length, 100 when absent, is multiplied by FingerDrawView.SCALE before use.
    	mDrawView.mEdgeLength = (int) (xtrs.getInt(EXTRA_EDGE_LENGTH, 100) * FingerDrawView.SCALE);
    	mEdgeId = xtrs.getInt(EXTRA_EDGE_ID, 0);
    	mResultType = RESULT_TYPE.EDGE;
    	
    	// add existing bitmap data
    	
    	// clear!
        mDrawView.clearWorkingBitmap();

    	String path = xtrs.getString(EXTRA_BM_PATH);
    	if (!TextUtils.isEmpty(path)) {
    		Bitmap bm = BitmapFactory.decodeFile(path);
    		// Paddings are negated: an xpad of 12 places the bitmap at x offset -12, up and to the
    		// left by the padding.
    		int xoffset = -xtrs.getInt(EXTRA_XPAD, 0);
    		int yoffset = -xtrs.getInt(EXTRA_YPAD, 0);        		    		
    		mDrawView.setEdgeInitialBitmap(bm, xoffset, yoffset);
    	}
    	
    	mControls.mHideBg = true;
    }
    
    private void processVectorCut(Bundle xtrs) {    	    	    	
    	// Unlike processEditEdge, the broadcast length is stored without SCALE, and the result
    	// type is left as it was.
    	mDrawView.mEdgeLength = xtrs.getInt(EXTRA_EDGE_LENGTH, 100);
    	mEdgeId = xtrs.getInt(EXTRA_EDGE_ID, 0);
    	

    	String path = xtrs.getString(EXTRA_BM_PATH);
    	if (!TextUtils.isEmpty(path)) {
    		Bitmap bm = BitmapFactory.decodeFile(path);
    		int xoffset = -xtrs.getInt(EXTRA_XPAD, 0);
    		int yoffset = -xtrs.getInt(EXTRA_YPAD, 0);
    		// The bitmap is added as a draw command instead of replacing the working bitmap.
    		mDrawView.addBitmapCommand(bm, xoffset, yoffset);
    	}
    }
    
    
    /**
     * Opens the picker in background mode, seeded with the current brush color.
     */
    public void onClickBg() {
        openColorPickerDialog(true);
    }
       
    
    
    private void openColorPickerDialog(final boolean bgMode) {
    	// The tag lookup stops a second picker dialog from being shown while one is already
    	// attached.
    	if (getFragmentManager().findFragmentByTag("picker") == null) {
    		mPickerFragment.mBgMode = bgMode;
    		mPickerFragment.setColor(mDrawView.mBrushColor);    		
    		mPickerFragment.show(getFragmentManager(), "picker");
    	}
    }
        
    public void onClickFill() {
        mDrawView.mMode = DRAW_MODE.FILL;
        // Fill, brush, square and circle all reset the paint color from mBrushColor; erase and
        // move leave it alone.
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);        
        updateBrushPanel();
    }
    
    public void onClickBrush() {
        mDrawView.mMode = DRAW_MODE.BRUSH;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }
    
    public void onClickErase() {
        mDrawView.mMode = DRAW_MODE.ERASE;        
        updateBrushPanel();
    }
    
    public void onClickMove() {
        // Move mode does not refresh the brush panel.
        mDrawView.mMode = DRAW_MODE.MOVE;
    }
    
    public void onClickSquare() {
        mDrawView.mMode = DRAW_MODE.SQUARE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }
    
    public void onClickCircle() {
        mDrawView.mMode = DRAW_MODE.CIRCLE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }
    
    public void onClickApply() {
    	// What apply makes follows the mode that onCreate took from the extras.
    	if (mResultType == RESULT_TYPE.EDGE) {
    		// With a null edge result nothing is saved, but the activity still finishes, without
    		// setting a result.
    		SaveTools.Edge edge = mDrawView.getEdgeResult();
    		if (edge != null) {
    			edge.mEdgeId = mEdgeId;
    			SaveTools.saveStickmanEdge(edge);
    		}
    		finish();
    	} else if (getIntent().hasExtra(EXTRA_EDIT_RIGID_ITEM)) {
    		doCreateStaticRigid();
    	} else if (getIntent().hasExtra(EXTRA_EDIT_BG) || getIntent().hasExtra(EXTRA_BG)) {
    		String path = doCreateBg();
    		// A null path gives RESULT_CANCELED; the data intent is sent either way, then carrying
    		// a null path.
    		setResult(path == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(EXTRA_PATH, path));
    		finish();
    	} else {
    		// Plain drawing only saves; it neither sets a result nor finishes.
    		doCreate();
    	}
    }
    
    public void onClickUndo() {
    	mDrawView.undo();
    }    
    
    public void onClickCut() {      
        Intent intent = new Intent(this, VectorCropActivity.class);

        Bundle xtrs = new Bundle();
        xtrs.putInt(EXTRA_EDGE_LENGTH, mDrawView.mEdgeLength);
        xtrs.putInt(EXTRA_EDGE_ID, mEdgeId);
        intent.putExtra(EXTRA_EDGE_BUNDLE, xtrs);
        
        startActivity(intent);
    }
        
    private void doCreate() {
    	try {
    		// A null bitmap skips saving without any message.
    		Bitmap bm = mDrawView.getBitmapResult();
    		if (bm != null) {
    			SaveTools.savePlain(this, bm);
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Rigid item mode
     */
    private void doCreateStaticRigid() {
    	String path = null;
    	try {
    		// On IOException the method returns without a toast, a result or finish; a null path
    		// gives a toast and RESULT_CANCELED.
    		path = SaveTools.saveRigidItem(mDrawView.getBitmapResult());
    	} catch (IOException e) {
    		e.printStackTrace();
    		return;
    	}

    	if (path == null) {
    		Toast.makeText(this, R.string.cannot_item, Toast.LENGTH_SHORT).show();
    		setResult(RESULT_CANCELED);
    	} else {
    		Intent data = new Intent();
    		data.putExtra(EXTRA_PATH, path);
    		setResult(RESULT_OK, data);
    	}
    	finish();    	
    }
    
    
    /**
     * Background drawing mode
     */
    private String doCreateBg() {
        String path = null;

    	// The RIGID host saves a PNG pair into the directory from the intent; other hosts save
    	// through SaveTools.saveStickmanBg.
    	if (Constants.sHostApp == Constants.HOST_APP.RIGID) {
    		final String saveDir = getIntent().getStringExtra(EXTRA_BG_DIR);
    		if (!TextUtils.isEmpty(saveDir)) {
	    		try {
					// A FileNotFoundException is only printed, so path stays null and onClickApply
					// reports RESULT_CANCELED.
					path = doSaveBg(saveDir, mDrawView.getBitmapResult());
				} catch (FileNotFoundException e) {            		
					e.printStackTrace();
				}
    		}
    	} else {
    		final SaveTools.Bg bg = mDrawView.getBgResult();

            try {
                path = SaveTools.saveStickmanBg(bg);
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
    	}
        return path;
    }        
    
    /**
     * Rigid bg
     */
    private String doSaveBg(String dir, Bitmap bitmap) throws FileNotFoundException {
    	// The thumbnail is cut before the source bitmap is recycled below.
    	Bitmap thumb = makeThumb(bitmap);
    	
    	// Files are named bg<millis>.png and thumb_bg<millis>.png; the bare name without extension
    	// is returned.
    	String name = "bg" + System.currentTimeMillis();
    	File cf = new File(dir, name + ".png");
    	File ct = new File(dir, "thumb_" + name + ".png");

    	FileOutputStream out = new FileOutputStream(cf);
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    	IOUtils.closeQuietly(out);
    	// Recycles the bitmap passed in, so the caller must not use it afterwards.
    	bitmap.recycle();

    	out = new FileOutputStream(ct);
    	thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
    	IOUtils.closeQuietly(out);
    	thumb.recycle();
    	
    	return name;
    }
    
    /**
     * Cuts an unscaled 256x256 square from the centre: a 1024x768 source gives x=384 and y=256.
     * Both sides must be at least 256, otherwise x or y is negative and createBitmap throws.
     */
    private static Bitmap makeThumb(Bitmap src) {
    	int THUMB_SIZE = 256;
    	int x = (src.getWidth() - THUMB_SIZE) / 2;
    	int y = (src.getHeight() - THUMB_SIZE) / 2;

    	return Bitmap.createBitmap(src, x, y, THUMB_SIZE, THUMB_SIZE);
    }
    
    public void onOpacityChanged(int opacity) {    	        
    	// Stores the opacity on the view and applies it as the paint alpha.
    	mDrawView.mBrushOpacity = opacity;
    	mDrawView.mPaint.setAlpha(opacity);
        mDrawView.invalidate();
    }
    
    public void onWidthChanged(int width) {                
        // Maps progress to stroke width with truncation: progress 0 gives 2.4, stored as 2;
        // progress 10 gives 14.4, stored as 14.
        mDrawView.mBrushWidth = (int)((width+2)*1.2);
        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
        mDrawView.invalidate();
    }
    
    public void onColorChanged(int color) {
        mDrawView.mBrushColor = color;
        mDrawView.mPaint.setColor(color);
        mDrawView.invalidate();
        
        // Every color change is persisted, including the one replayed from preferences in
        // onCreate.
        mPrefs.edit().putInt(CURRENT_COLOR_PREFS, color).commit();
    }
    
    public void updateBrushPanel() {
    	// In erase mode palette and opacity are hidden; every other mode shows them.
    	if (mDrawView.mMode == DRAW_MODE.ERASE) {
    		mPaletteContainer.setVisibility(View.GONE);
            mSeekOpacity.setVisibility(View.GONE);	    			
    	} else {
    		mPaletteContainer.setVisibility(View.VISIBLE);
            mSeekOpacity.setVisibility(View.VISIBLE);
    	}
    }    
    
    public void openBrushPanel() {
    	mColorContainer.setVisibility(View.VISIBLE);
    }
    
    public void closeBrushPanel() {
    	mColorContainer.setVisibility(View.GONE);
    }
        
    
	@Override
	public void onBackPressed() {
		// Back closes overlays one at a time, first the hint, then the brush panel, then the
		// controls; only when none is open does it leave the screen.
		if (mHint.getVisibility() == View.VISIBLE) {
			mHint.hide();
		} else if (mColorContainer.getVisibility() == View.VISIBLE) {
			closeBrushPanel();
		} else if (mControls.isOpen()) {
			mControls.close();
		} else {			
			super.onBackPressed();
		}
	}
		
	/**
	 * Saves nothing; after recreation onCreate rebuilds everything from the intent and
	 * preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {     
	}	

	
	@Override
	protected void onDestroy() {
		// mFragmentsReceiver is already removed in onStop, so only this receiver is left to
		// unregister.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	// colorpicker

    public static void broadcastColorCreated(int color) {
        // These static helpers send local broadcasts through the application instance and need no
        // activity reference; this one goes to PaletteFragment's own action, not to this activity.
        Intent intent = new Intent(PaletteFragment.ACTION_COLOR_CREATED);
        intent.putExtra(PaletteFragment.COLOR_CREATED_EXTRA, color);
        LocalBroadcastManager.getInstance(StubApp.sInstance).sendBroadcast(intent);
    }

	public static void broadcastColorSelected(int color) {
		Intent intent = new Intent(ACTION_COLOR_CHANGED);
		intent.putExtra(EXTRA_COLOR_CHANGED, color);
		LocalBroadcastManager.getInstance(StubApp.sInstance).sendBroadcast(intent);
	}
	
	public static void broadcastOpenColorPicker() {
		Intent intent = new Intent(ACTION_PICK_NEW_COLOR);
		LocalBroadcastManager.getInstance(StubApp.sInstance).sendBroadcast(intent);		
	}	
	
    public static void broadcastBgColor(int color) {
        Intent intent = new Intent(ACTION_BG_COLOR);
        intent.putExtra(EXTRA_BG_COLOR, color);
        LocalBroadcastManager.getInstance(StubApp.sInstance).sendBroadcast(intent);
    }
		
	public void triggerHint() {
		// Places the hint at the tools_string view's screen position shifted by half its height on
		// both axes: a view at (100,40) with height 60 gives (130,70). Before layout the height is
		// 0 and no shift is applied.
		int[] loc = new int[2];
		View v = mControls.findViewById(R.id.tools_string);				
		int size = v.getHeight() / 2;				
		v.getLocationOnScreen(loc);
		
		loc[0] += size;
		loc[1] += size;
		mHint.show(loc);
	}
}
