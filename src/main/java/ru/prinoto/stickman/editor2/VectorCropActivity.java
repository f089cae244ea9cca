/*
 * Lets the user pick a photo from the gallery or camera, trace a closed Bezier outline over it on
 * a DrawingSurface, and cut out the traced area as a bitmap. onCreate and onStart reset the shared
 * command manager and select the Bezier tool, so the current tool holds an empty BezierCommand.
 * The apply button reads that command. doCrop renders the surface into a mask sized to the curve's
 * bounding box and publishes it, with the translated outline, in StubApp static fields.
 * CroppedSetupActivity is then started and this activity finishes. A cancelled pick, or no app to
 * pick from the gallery, also finishes the activity.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.CommandManagerImplementation;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.utils.Analytics;
import ru.prinoto.stickman.editor2.utils.HelpUtils;
import ru.prinoto.stickman.editor2.utils.SVGUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.utils.UIUtils;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;

public class VectorCropActivity extends Activity {

	/**
	 * Request codes let onActivityResult tell a gallery result from a camera result; they only
	 * need to differ.
	 */
	private static final int PICKIMG_REQUEST = 101;
	private static final int REQUEST_IMAGE_CAPTURE = 102;
	private DrawingSurface mDrawingSurface;
	private ImageButton mApply;
	private LinearLayout mMethodCont;
	private Button mPickCameraButton;
	private Button mPickAlbumsButton;
	private boolean mPhotoSelected = false;

	/**
	 * Bundle from the launching intent, passed on unchanged to CroppedSetupActivity; when it is
	 * null nothing is forwarded.
	 */
	private Bundle mEdgeBundle;
	private DemoBezier mDemoBezier;
	
	/**
	 * Shared by the surface and the rasterised tutorial image so both use the same background.
	 */
	private int mBgColor = Color.parseColor("#2f3234");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.cut_item_vector);

		mDrawingSurface = (DrawingSurface) findViewById(R.id.surface);
		mDrawingSurface.mMovingCanvas = false;
		mDrawingSurface.mNoMultitouch = true;
		mDrawingSurface.mBgColor = mBgColor;

		// A fresh command manager replaces any left by another screen before resetVectorCommand
		// clears it and commits the Bezier command, so commands from earlier screens are not kept.
		CommandManagerImplementation.sInstance = new CommandManagerImplementation();

		initialiseNewBitmaps();
		resetVectorCommand();

		mMethodCont = (LinearLayout) findViewById(R.id.cut_methods);

		mApply = (ImageButton) findViewById(R.id.apply);
		mPickCameraButton = (Button) findViewById(R.id.pick_camera);
		mPickAlbumsButton = (Button) findViewById(R.id.pick_albums);
		mDemoBezier = (DemoBezier) findViewById(R.id.demo_bezier);

		mPickAlbumsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickFromAlbums();
			}
		});
		mPickCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickFromCamera();
			}
		});
		mDemoBezier.mOkay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpUtils.commitFirstTime("showCropHint");
				pickFromAlbums();
			}
		});
		mApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BezierCommand comm = ToolsManager.getCurrentTool().mCommand;

				// Fewer than three points cannot enclose an area, so the user is told to add more
				// and stays on this screen; two points, for example, give only a line.
				if (comm.mCurve.mPoints.size() < 3) {
					Toast.makeText(VectorCropActivity.this, R.string.add_more_points, Toast.LENGTH_SHORT).show();
				} else {
					doCrop();
					Intent intent = new Intent(VectorCropActivity.this, CroppedSetupActivity.class);
					if (mEdgeBundle != null) {
						intent.putExtra("edge_bundle", mEdgeBundle);
					}
					startActivity(intent);
					finish();
				}
			}
		});

		mEdgeBundle = getIntent().getBundleExtra("edge_bundle");
		
		// On first use the tutorial image is shown and the gallery waits until the demo's OK
		// button commits the hint flag; later launches open the gallery at once.
		reset(HelpUtils.isFirstTime("showCropHint"));
		mDemoBezier.setVisibility(View.VISIBLE);
		
		Analytics.screenView("vectorcrop");
	}
	
	private void reset(boolean showTutorial) {
		if (showTutorial) {
			// Rasterised at half the screen in each dimension; if rasterising throws, bm is null
			// and the surface gets no image.
			Bitmap bm = getEmbeddedSvgBg("vector_icon.svg", ScrProps.screenWidth / 2, ScrProps.screenHeight / 2, mBgColor);
			mDrawingSurface.setImageBitmap(bm);
			showCropper();
			mApply.setVisibility(View.GONE);
		} else {
			showCropper();
			pickFromAlbums();
		}
	}

	private void showCropper() {
		mDrawingSurface.setVisibility(View.VISIBLE);
		mMethodCont.setVisibility(View.GONE);
		mApply.setVisibility(View.VISIBLE);
	}

	private void showMethods() {
		mDrawingSurface.setVisibility(View.GONE);
		mDrawingSurface.setImageBitmap(null);
		mMethodCont.setVisibility(View.VISIBLE);
		mApply.setVisibility(View.GONE);
		mPhotoSelected = false;
	}

	private void pickFromAlbums() {
		try {
			final Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			startActivityForResult(i, PICKIMG_REQUEST);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			finish();
		}
	}

	private void pickFromCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without a camera app the tap is simply ignored.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	/**
	 * Leaves the current tool holding a fresh, empty BezierCommand, which the apply handler reads.
	 */
	private void resetVectorCommand() {
		// Clearing first drops commands from an earlier reset before the new Bezier command is
		// created and committed.
		CommandManagerImplementation.sInstance.clear();
		ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
		ToolsManager.getCurrentTool().createNewCommand();
		ToolsManager.getCurrentTool().commitNewCommand();
	}

	protected void initialiseNewBitmaps() {
		Bitmap primaryBm = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
		// The secondary bitmap is a mutable copy of the primary, so both start blank at screen
		// size.
		Bitmap secondaryBm = primaryBm.copy(Bitmap.Config.ARGB_8888, true);
		mDrawingSurface.resetBitmaps(primaryBm, secondaryBm);
	}

	private void doCrop() {
		BezierCommand comm = ToolsManager.getCurrentTool().mCommand;
		// A trivial command returns early and leaves StubApp.sResult as onStart set it, null,
		// while the apply handler still starts the next screen.
		if (comm.isTrivial()) {
			return;
		}

		BoundingBox bb = comm.mCurve.getBb();
		RectF bbRect = bb.update();

		// The mask covers only the curve's bounding box, truncated to whole pixels; a box 200.7 by
		// 150.2 gives a 200 by 150 bitmap.
		Bitmap mask = Bitmap.createBitmap((int) bb.getWidth(), (int) bb.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);

		// An offscreen layer holds what the surface draws so the CLEAR pass below can erase part
		// of it before restoreToCount composites the layer onto the mask.
		final int saveCount = canvas.saveLayer(0,0, mask.getWidth(), mask.getHeight(), null, Canvas.ALL_SAVE_FLAG);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Path path = new Path(comm.mCurve.getPath());
		
		Matrix matrix = new Matrix();
		// Shifting by the box's top-left corner maps the curve into mask coordinates; with a box
		// at (100, 50), a point at (150, 80) lands at (50, 30).
		matrix.setTranslate(-bbRect.left, -bbRect.top);
		// The surface applies mAdditMat while drawing, so onDraw renders its content shifted into
		// the mask; it is reset to null after the crop so later draws are not offset.
		mDrawingSurface.mAdditMat = matrix;
		mDrawingSurface.onDraw(canvas);
		// The outline is copied before transforming, so the path used for clearing below keeps its
		// own coordinates.
		StubApp.sResultBorder = new Path(path);
		StubApp.sResultBorder.transform(matrix);

		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// INVERSE_WINDING fills everything outside the path, so with CLEAR those pixels become
		// transparent and only the enclosed area stays opaque.
		path.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(path, paint);
		paint.setXfermode(null);

		// Restore canvas
		canvas.restoreToCount(saveCount);
		
		mDrawingSurface.mAdditMat = null;

		StubApp.sResult = mask;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Results from an earlier visit are dropped, and the curve restarts empty each time the
		// activity becomes visible again.
		StubApp.sResult = null;
		StubApp.sResultBorder = null;
		resetVectorCommand();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICKIMG_REQUEST) {
				final Uri uri = data.getData();
				// Gallery images are decoded with the screen size as bounds, while the camera
				// branch uses the bitmap returned in the result's data extra.
				Bitmap bm = BitmapUtils.getSafeOptimizedBitmap(this, uri, ScrProps.screenWidth, ScrProps.screenHeight, false);
				mDrawingSurface.setImageBitmap(bm);
			} else if (requestCode == REQUEST_IMAGE_CAPTURE) {
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				mDrawingSurface.setImageBitmap(bm);
			}
			// Either source switches to the tracing view, marks a photo as chosen and hides the
			// demo.
			mDrawingSurface.setVisibility(View.VISIBLE);
			mMethodCont.setVisibility(View.GONE);
			mApply.setVisibility(View.VISIBLE);
			mPhotoSelected = true;
			mDemoBezier.setVisibility(View.GONE);
		} else {
			// Any result other than OK, such as a cancelled picker, closes the screen.
			finish();
		}
	}

	private Bitmap getEmbeddedSvgBg(String assetPath, int sceneWidth, int sceneHeight, int bgColor) {
		Bitmap bitmap;
		try {
			bitmap = SVGUtils.rasterSVG(sceneWidth, sceneHeight, assetPath, bgColor);
		} catch (Exception e) {
			e.printStackTrace();
			// Any rasterising failure is swallowed and reported as a null bitmap.
			bitmap = null;
		}
		return bitmap;
	}
}
