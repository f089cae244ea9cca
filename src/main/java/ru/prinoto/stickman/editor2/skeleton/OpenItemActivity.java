/*
 * Shows the simple_item_chooser layout after the shared window setup in UIUtils.basicWindowSetup;
 * it holds no logic of its own.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.os.Bundle;

import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.utils.UIUtils;

public class OpenItemActivity extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.simple_item_chooser);
	}
}
