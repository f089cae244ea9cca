package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalivka.fingerpaint.R;

/**
 * The crop hint: how to outline a shape, and the button that goes on to pick a photo.
 */
public class DemoBezier extends LinearLayout {

	public Button mOkay;

	public DemoBezier(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		TextView text = new TextView(context);
		text.setText(R.string.crop_hint);
		text.setTextColor(Color.WHITE);
		addView(text);

		mOkay = new Button(context);
		mOkay.setText(android.R.string.ok);
		addView(mOkay);
	}
}
