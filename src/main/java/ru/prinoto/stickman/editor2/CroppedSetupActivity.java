package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.skeleton.BitmapUtils;
import ru.prinoto.stickman.editor2.test.BgCropper2;
import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.utils.UIUtils;

/**
 * Places the last vector crop against the bone: a drag moves it, two fingers scale and turn it.
 * Apply hands the placed crop to FingerPaint with the bone's start inside it as its pads.
 */
public class CroppedSetupActivity extends Activity {

	private Bundle mEdgeBundle;
	private Placer mPlacer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.cropped_setup);

		// a trivial outline leaves no crop
		if (StubApp.sResult == null) {
			finish();
			return;
		}

		mEdgeBundle = getIntent().getBundleExtra(FingerPaint.EXTRA_EDGE_BUNDLE);
		if (mEdgeBundle == null) {
			mEdgeBundle = new Bundle();
		}
		mPlacer = new Placer(this, mEdgeBundle.getInt(FingerPaint.EXTRA_EDGE_LENGTH, 0));
		((FrameLayout) findViewById(R.id.setup_frame)).addView(mPlacer, 0);

		findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doApply();
			}
		});
	}

	private void doApply() {
		Matrix matrix = mPlacer.placement();
		RectF bounds = new RectF(0, 0, StubApp.sResult.getWidth(), StubApp.sResult.getHeight());
		matrix.mapRect(bounds);
		int left = (int) Math.floor(bounds.left);
		int top = (int) Math.floor(bounds.top);

		Bitmap placed = Bitmap.createBitmap((int) Math.ceil(bounds.right) - left,
				(int) Math.ceil(bounds.bottom) - top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(placed);
		canvas.translate(-left, -top);
		canvas.drawBitmap(StubApp.sResult, matrix, mPlacer.mBitmapPaint);

		// edge_length and edge_id go back as they came
		Bundle xtrs = new Bundle(mEdgeBundle);
		xtrs.putString(FingerPaint.EXTRA_BM_PATH, BitmapUtils.saveTo(placed, BitmapUtils.sUtilDir, "vector_cut.png"));
		xtrs.putInt(FingerPaint.EXTRA_XPAD, mPlacer.boneX() - left);
		xtrs.putInt(FingerPaint.EXTRA_YPAD, mPlacer.boneY() - top);

		Intent intent = new Intent(FingerPaint.ACTION_VECTOR_CUT);
		intent.putExtra(FingerPaint.EXTRA_EDGE_BUNDLE, xtrs);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	/**
	 * Shows the crop, its outline and the bone, whose start is where FingerDrawView puts it: the
	 * bone of mLength view pixels lies across the middle of the screen.
	 */
	private static class Placer extends BgCropper2 {

		private final int mLength;
		private final Paint mBonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		Placer(Context context, int length) {
			super(context);
			mLength = length;
			mBonePaint.setStrokeWidth(6);
			mBonePaint.setColor(0x8800b2ff);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setColor(Color.WHITE);
		}

		int boneX() {
			return (ScrProps.screenWidth - mLength) / 2;
		}

		int boneY() {
			return ScrProps.screenHeight / 2;
		}

		/**
		 * The crop's middle at the move's centre, shifted by its translation, scaled and turned
		 * about it.
		 */
		Matrix placement() {
			Matrix matrix = new Matrix();
			matrix.setTranslate(-StubApp.sResult.getWidth() / 2f, -StubApp.sResult.getHeight() / 2f);
			matrix.postScale(mMove.scale, mMove.scale);
			matrix.postRotate(mMove.rotate);
			matrix.postTranslate(mMove.center[0] + mMove.translate[0], mMove.center[1] + mMove.translate[1]);
			return matrix;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.parseColor("#2f3234"));
			Matrix matrix = placement();
			canvas.drawBitmap(StubApp.sResult, matrix, mBitmapPaint);
			if (StubApp.sResultBorder != null) {
				Path border = new Path(StubApp.sResultBorder);
				border.transform(matrix);
				canvas.drawPath(border, mBorderPaint);
			}
			canvas.drawLine(boneX(), boneY(), boneX() + mLength, boneY(), mBonePaint);
			canvas.drawCircle(boneX(), boneY(), 6, mBonePaint);
		}
	}
}
