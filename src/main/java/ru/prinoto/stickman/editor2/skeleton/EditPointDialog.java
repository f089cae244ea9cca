/*
 * Shows a dialog for editing one skeleton point: whether it is fixed and its attach role (none,
 * master or slave). The constructor copies the point's state into the widgets, enabling the fixed
 * box only for non-base points and the slave option only for base points. Edits stay in the
 * widgets until OK writes them to the point and dismisses. Help opens a popup, which a back press
 * closes before the dialog.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.zalivka.fingerpaint.R;

public class EditPointDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private RadioButton mNone,
						mMaster,
						mSlave;
	
	private CheckBox mFixed;
	
	private Button mOk, mHelp;
	
	/**
	 * Point being edited; it is changed only when OK is pressed.
	 */
	private EditPoint mEditPoint;
	
	/**
	 * Help popup, or null when none is open; onBackPressed relies on this.
	 */
	private PopupWindow mPopup;
	
	
	public EditPointDialog(Context context, EditPoint editPoint) {
		super(context);
		mEditPoint = editPoint;
		setContentView(R.layout.edit_point_dialog);
		
		mNone = (RadioButton) findViewById(R.id.attach_type_none);
		mMaster = (RadioButton) findViewById(R.id.attach_type_master);
		mSlave = (RadioButton) findViewById(R.id.attach_type_slave);
		mFixed = (CheckBox) findViewById(R.id.fixed_type);
		mOk = (Button) findViewById(R.id.edit_point_ok);
		mHelp = (Button) findViewById(R.id.edit_point_help);
		
		mNone.setOnCheckedChangeListener(this);
		mMaster.setOnCheckedChangeListener(this);
		mSlave.setOnCheckedChangeListener(this);
		
		mFixed.setOnCheckedChangeListener(this);
		mFixed.setEnabled(!mEditPoint.isBase());
		mFixed.setText( mEditPoint.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed );
		// The listener is already set, but onCheckedChanged ignores the fixed box.
		mFixed.setChecked(mEditPoint.mFixed);
		
		mSlave.setEnabled(mEditPoint.isBase());
		mSlave.setText(mEditPoint.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);
		
		// set current: 1 = master, 2 = slave, anything else = none
		if (mEditPoint.mAttachable == 1) {
			mMaster.setChecked(true);
		} 
		else if (mEditPoint.mAttachable == 2) {
			mSlave.setChecked(true);
		}
		else {
			mNone.setChecked(true);
		}
		
		mOk.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		
		setTitle(R.string.point_settings);
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mFixed) {
			return;
		}
		
		// The three radio buttons are kept mutually exclusive here by clearing all and rechecking
		// the source; unchecking the others fires this listener with false, which does nothing.
		if (isChecked) {
			mNone.setChecked(false);
			mMaster.setChecked(false);
			mSlave.setChecked(false);
			
			switch (buttonView.getId()) {
			case R.id.attach_type_none:
				mNone.setChecked(true);
				break;
			case R.id.attach_type_master:
				mMaster.setChecked(true);
				break;
			case R.id.attach_type_slave:
				mSlave.setChecked(true);
				break;
			default:
				break;
			}
		}
	}
	
	private void setNonAttachable(EditPoint ep) {
		ep.mAttachable = 0;
	}
	
	private void setMaster(EditPoint ep) {
		ep.mAttachable = 1;
	}
	
	// the slave flag is kept on the unit's base point
	private void setSlave(EditPoint ep) {
		EditPoint base = ep.getOwnUnit().getBasePoint();
		base.mAttachable = 2;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.edit_point_help:
			showHelp();
			break;
		case R.id.edit_point_ok:
			// When the box is disabled it still holds its initial value, so the point's fixed flag
			// is written back unchanged.
			mEditPoint.setFixed(mFixed.isChecked());
			
			if (mNone.isChecked()) {
				setNonAttachable(mEditPoint);
			} else if (mMaster.isChecked()) {
				setMaster(mEditPoint);
			} else {
				// Reached when neither none nor master is checked, which means slave.
				setSlave(mEditPoint);
			}
			
			dismiss();
			break;
		}
	}
	
	private void showHelp() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.points_help, null);
		mPopup = new PopupWindow(contentView);
		// Wraps width, fills height, and is centered in the window, with mNone serving only as the
		// anchor view.
		mPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		mPopup.showAtLocation(mNone, Gravity.CENTER, 0, 0);
		
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Clearing the field makes the next back press go to the dialog.
				mPopup = null;
				
			}
		});
		mPopup.setOutsideTouchable(false);
	}
	
	@Override
	public void onBackPressed() {
		// The first back press closes help; a later one cancels the dialog without touching the
		// point.
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		else {
			super.onBackPressed();
		}
	}
	
}
