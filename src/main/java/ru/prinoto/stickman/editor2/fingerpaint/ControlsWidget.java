/*
 * Tool bar for the finger-paint screen: it inflates its button layout, marks which tool is active,
 * and forwards each click to the FingerPaint in mFingerpaint, which must be set before init or any
 * click. The fill, square and circle buttons share one expandable tool string with cut, and with
 * background unless mHideBg is true. When the string is collapsed, only the active shape shows,
 * marked with a triangle. A long click on a shape expands the string, and picking a shape
 * collapses it again. The active tool is the one button left with selected set to false after
 * unselectAllButtons sets every button to true. onDraw paints a dark gray strip behind the
 * buttons, on the right edge on tablets or in landscape and along the top otherwise.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.utils.Analytics;
import ru.prinoto.stickman.editor2.utils.EnvUtils;
import ru.prinoto.stickman.editor2.utils.HelpUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class ControlsWidget extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {

	private ImageButton mDoCreate;
	public FingerPaint mFingerpaint;
	/**
	 * While true, the background button is never added to the tool string or shown on expand.
	 */
	public boolean mHideBg = true;
	
	private Paint mBgPaint;
	private ImageButton mBrush, mEraser, mUndo, mMove;
	
	private ToolStringButton mCircle, mSquare, mFill, mCut, mBg;
	private LinearLayout mToolsString;
	
	public ControlsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.fingerpaint_controls, this);
		
		setupViews();
		
		mBgPaint = new Paint();
		mBgPaint.setColor(Color.DKGRAY);
		
		// A ViewGroup skips onDraw unless this flag is cleared, and the background strip would
		// then not appear.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The strip's thickness comes from the create button: its width for the vertical bar on
		// the right, its height for the horizontal bar on top.
		if (EnvUtils.isTablet(getContext()) || EnvUtils.isLandscape(getContext())) {
			int w = mDoCreate.getWidth();
			canvas.drawRect(ScrProps.screenWidth - w, 0, ScrProps.screenWidth, ScrProps.screenHeight, mBgPaint);
		} else {
			int h = mDoCreate.getHeight();
			canvas.drawRect(0, 0, ScrProps.screenWidth, h, mBgPaint);
		}
	}

	public void init() {
		mFill.mShowTriangle = true;
		// performClick goes through onClick, so brush becomes active and mFingerpaint is notified,
		// which needs mFingerpaint set first.
		mBrush.performClick();
		rearrangeToolsString(DRAW_MODE.FILL);
	}
	
	public boolean isOpen() {
		// Each shape mode setter hides at least one of circle and square, so both being visible
		// means the string is expanded.
		return mCircle.getVisibility() == View.VISIBLE && mSquare.getVisibility() == View.VISIBLE;
	}
	
	public void close() {
		// Collapses back to whichever shape carries the triangle, which rearrangeToolsString gives
		// to the last chosen mode.
		if (mFill.mShowTriangle) {
			setFillMode();
		} else if (mCircle.mShowTriangle) {
			setCircleMode();
		} else if (mSquare.mShowTriangle) {
			setSquareMode();
		}
	}

	public void setBrushMode() {
		unselectAllButtons();
		// Selection is inverted: false marks the active tool, after every button was set to true.
		mBrush.setSelected(false);
	}

	public void setEraseMode() {
		unselectAllButtons();
		mEraser.setSelected(false);
	}

	public void setMoveMode() {
		unselectAllButtons();
		mMove.setSelected(false);
	}

	public void setFillMode() {
		unselectAllButtons();
		// Hiding the other string buttons collapses the tool string down to the fill button.
		mSquare.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mFill.setSelected(false);
	}

	public void setSquareMode() {
		unselectAllButtons();
		mFill.setVisibility(View.GONE);
		mCircle.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mSquare.setSelected(false);
	}

	public void setCircleMode() {
		unselectAllButtons();
		mSquare.setVisibility(View.GONE);
		mFill.setVisibility(View.GONE);
		mCut.setVisibility(View.GONE);
		mBg.setVisibility(View.GONE);
		mCircle.setSelected(false);
	}
	
	private void unselectAllButtons() {
		mBrush.setSelected(true);
		mEraser.setSelected(true);
		mFill.setSelected(true);
		mSquare.setSelected(true);
		mCircle.setSelected(true);
		mMove.setSelected(true);
	}
	
	private void rearrangeToolsString(DRAW_MODE activeMode) {
		// Children are removed and re-added in a new order; visibility is left to the mode
		// setters.
		mToolsString.removeAllViews();
		
		if (activeMode == DRAW_MODE.FILL) {
			// On portrait phones the active shape comes first; elsewhere the order is reversed and
			// the active shape comes last, so FILL gives Bg, Cut, Circle, Square, Fill.
			if (EnvUtils.isPortPhone()) {
				mToolsString.addView(mFill);
				mToolsString.addView(mSquare);
				mToolsString.addView(mCircle);
				mToolsString.addView(mCut);
				if (!mHideBg)
					mToolsString.addView(mBg);
				
			} else {
				if (!mHideBg)
					mToolsString.addView(mBg);
				mToolsString.addView(mCut);
				mToolsString.addView(mCircle);
				mToolsString.addView(mSquare);
				mToolsString.addView(mFill);
				
			}
			// Only the active shape shows the triangle, and close reads these flags to restore the
			// collapsed mode.
			mFill.mShowTriangle = true;
			mSquare.mShowTriangle = false;
			mCircle.mShowTriangle = false;
		} else if (activeMode == DRAW_MODE.CIRCLE) {
			if (EnvUtils.isPortPhone()) {
				mToolsString.addView(mCircle);
				mToolsString.addView(mFill);
				mToolsString.addView(mSquare);
				mToolsString.addView(mCut);
				if (!mHideBg)
					mToolsString.addView(mBg);
				
			} else {
				if (!mHideBg)
					mToolsString.addView(mBg);

				mToolsString.addView(mCut);
				mToolsString.addView(mSquare);
				mToolsString.addView(mFill);
				mToolsString.addView(mCircle);
				
			}
			mFill.mShowTriangle = false;
			mSquare.mShowTriangle = false;
			mCircle.mShowTriangle = true;
		} else if (activeMode == DRAW_MODE.SQUARE) {
			if (EnvUtils.isPortPhone()) {
				mToolsString.addView(mSquare);
				mToolsString.addView(mCircle);
				mToolsString.addView(mFill);
				mToolsString.addView(mCut);
				if (!mHideBg)
					mToolsString.addView(mBg);
				
			} else {
				if (!mHideBg)
					mToolsString.addView(mBg);
				
				mToolsString.addView(mCut);
				mToolsString.addView(mFill);
				mToolsString.addView(mCircle);
				mToolsString.addView(mSquare);
				
			}
			mFill.mShowTriangle = false;
			mSquare.mShowTriangle = true;
			mCircle.mShowTriangle = false;
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Expanding the string commits the more_tools flag, so the fill-tap hint is not shown
		// after this.
		Analytics.event("ui", "tool_string", "open");
		HelpUtils.commitFirstTime("more_tools");
		mFill.setVisibility(View.VISIBLE);
		mCircle.setVisibility(View.VISIBLE);
		mSquare.setVisibility(View.VISIBLE);
		mCut.setVisibility(View.VISIBLE);
		if (!mHideBg)
			mBg.setVisibility(View.VISIBLE);
		// Returning true consumes the long press, so the button's click handler does not also run.
		return true;
	}

	private void setupViews() {
		mBrush = (ImageButton) findViewById(R.id.raster_brush);
		mBrush.setOnClickListener(this);
		mFill = (ToolStringButton) findViewById(R.id.raster_fill);
		mFill.setOnClickListener(this);
		mFill.setOnLongClickListener(this);
		mCircle = (ToolStringButton) findViewById(R.id.raster_circle);
		mCircle.setOnClickListener(this);
		mCircle.setOnLongClickListener(this);
		mCut = (ToolStringButton) findViewById(R.id.raster_cut);
		mCut.setOnClickListener(this);
		mSquare = (ToolStringButton) findViewById(R.id.raster_square);
		mSquare.setOnClickListener(this);
		mSquare.setOnLongClickListener(this);
		mEraser = (ImageButton) findViewById(R.id.raster_erase);
		mEraser.setOnClickListener(this);
		mBg = (ToolStringButton) findViewById(R.id.raster_bg);
		mBg.setOnClickListener(this);
		mMove = (ImageButton) findViewById(R.id.raster_move);
		mMove.setOnClickListener(this);
		mUndo = (ImageButton) findViewById(R.id.raster_undo);
		mUndo.setOnClickListener(this);
		mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
		mDoCreate.setOnClickListener(this);
		
		mToolsString = (LinearLayout) findViewById(R.id.tools_string);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.raster_bg) {
			// Background and cut both collapse the string to fill, make brush the active tool and
			// restore the FILL order before notifying the painter.
			setFillMode();
			setBrushMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickBg();
		} else if (view.getId() == R.id.raster_fill) {
			// The hint fires once, when the counter returns 3 and the string was never expanded;
			// it then commits the flag so it does not repeat.
			if (HelpUtils.increaseEventNumber("more_tools_num") == 3 && HelpUtils.isFirstTime("more_tools")) {
				mFingerpaint.triggerHint();
				HelpUtils.commitFirstTime("more_tools");
			}
			setFillMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickFill();
		} else if (view.getId() == R.id.raster_brush) {
			setBrushMode();
			mFingerpaint.onClickBrush();
		} else if (view.getId() == R.id.raster_erase) {
			setEraseMode();
			mFingerpaint.onClickErase();
		} else if (view.getId() == R.id.raster_undo) {
			// Undo and create leave button state alone and only notify the painter.
			mFingerpaint.onClickUndo();
		} else if (view.getId() == R.id.do_create_item) {
			mFingerpaint.onClickApply();
		} else if (view.getId() == R.id.raster_circle) {
			Analytics.event("ui", "tool_string", "circle");
			// Reordering happens before setCircleMode hides the other buttons, so the collapsed
			// string shows circle alone.
			rearrangeToolsString(DRAW_MODE.CIRCLE);
			setCircleMode();
			mFingerpaint.onClickCircle();
		} else if (view.getId() == R.id.raster_square) {
			Analytics.event("ui", "tool_string", "square");
			rearrangeToolsString(DRAW_MODE.SQUARE);
			setSquareMode();
			mFingerpaint.onClickSquare();
		} else if (view.getId() == R.id.raster_move) {
			setMoveMode();
			mFingerpaint.onClickMove();
		} else if (view.getId() == R.id.raster_cut) {
			Analytics.event("ui", "tool_string", "cut");
			setFillMode();
			setBrushMode();
			rearrangeToolsString(DRAW_MODE.FILL);
			mFingerpaint.onClickCut();
		}
	}
	
	public static class ToolStringButton extends ImageButton {
		
		private Bitmap mTriangle;
		public boolean mShowTriangle = false;
		
		public ToolStringButton(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			// Decoded once per button and reused on every draw.
			mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mShowTriangle) {
				// The triangle sits 8 px in from the left and 8 px above the bottom; a 96 px tall
				// button with a 16 px triangle draws it at top 72.
				int left = 8;
				int top = getHeight() - mTriangle.getHeight() - 8;
				canvas.drawBitmap(mTriangle, left, top, null);
			}
		}
		
	}

}
