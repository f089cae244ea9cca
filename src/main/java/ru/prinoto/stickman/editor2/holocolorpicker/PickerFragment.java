/*
 * Dialog with a colour wheel linked to saturation-value, value and saturation bars. Confirming a
 * colour on the wheel sends it as the background colour when mBgMode is set, otherwise as a newly
 * created colour, and then closes the dialog. Callers set mBgMode and call setColor before the
 * dialog is created, since the title and the starting colour are read only at that point. The
 * white, gray and black buttons only move the wheel; the choice still has to be confirmed on the
 * wheel.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.zalivka.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.utils.EnvUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class PickerFragment extends DialogFragment {

    private View mRoot;
    private ColorPicker mPicker;
    private SVBar mSvBar;
    private ValueBar mValueBar;
    private SaturationBar mSatBar;
    /**
     * Starting colour used when setColor is not called before the view is created.
     */
    private int mInitColor = Color.BLACK;
    
    /**
     * Read once when the dialog is built, to choose the title, and again each time a colour is
     * confirmed, to choose the broadcast.
     */
    public boolean mBgMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.color_picker_lay, null);
        mPicker = (ColorPicker) mRoot.findViewById(R.id.picker);
        mValueBar = (ValueBar) mRoot.findViewById(R.id.valbar);
        mSvBar = (SVBar) mRoot.findViewById(R.id.svbar);
        mSatBar = (SaturationBar) mRoot.findViewById(R.id.satbar);
        // The bars are attached before setColor below so they start in step with the initial
        // colour.
        mPicker.addSVBar(mSvBar);
        mPicker.addValueBar(mValueBar);
        mPicker.addSaturationBar(mSatBar);
        mPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            
            @Override
            public void onColorSelected(int color) {
                if (mBgMode) {
                    // Reads the wheel's current colour rather than the callback's argument.
                    FingerPaint.broadcastBgColor(mPicker.getColor());
                } else {
                    FingerPaint.broadcastColorCreated(mPicker.getColor());
                }
                
                dismiss();
            }
            
        });
        
        // Applies the colour stored by setColor; a later setColor call does not move a wheel that
        // already exists.
        mPicker.setColor(mInitColor);
        
        mRoot.findViewById(R.id.white).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              mPicker.setColor(Color.WHITE);
          }
        });
        mRoot.findViewById(R.id.gray).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.setColor(Color.parseColor("#888888"));
            }
          });
        mRoot.findViewById(R.id.black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.setColor(Color.BLACK);
            }
          });
        
        return mRoot;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The title is fixed here, so changing mBgMode later does not change it.
        d.setTitle(mBgMode ? R.string.pick_bg_color : R.string.pick_brush_color);
        // Landscape phones stretch the dialog to the screen width and portrait phones to the
        // screen height; other devices keep the default size.
        if (EnvUtils.isLandPhone()) {
            d.findViewById(android.R.id.content).setMinimumWidth(ScrProps.screenWidth);
        } else if (EnvUtils.isPortPhone()) {
            d.findViewById(android.R.id.content).setMinimumHeight(ScrProps.screenHeight);
        }
        return d;
    }
    
    public void setColor(int initColor) {
        mInitColor = initColor;
    }

}
