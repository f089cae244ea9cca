/*
 * Shows a grid of colour swatches: the user's custom colours stored in shared preferences, then a
 * fixed list of defaults, then a final plus cell. Tapping a swatch makes it current, broadcasts it
 * through FingerPaint.broadcastColorSelected and redraws the grid with a selection mark. Tapping
 * the plus cell asks for the colour picker instead. A receiver registered in onCreate and removed
 * in onDestroy handles ACTION_COLOR_CREATED: it stores the new colour, rebuilds the list and
 * selects that colour. The column count and cell size come from the device type and the palette's
 * width.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalivka.fingerpaint.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.prinoto.stickman.editor2.StubApp;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.utils.EnvUtils;
import ru.prinoto.stickman.editor2.utils.ScrProps;

public class PaletteFragment extends Fragment {

    /**
     * Preference key for a string set holding each custom colour as a decimal ARGB int.
     */
    private static final String CUSTOM_COLORS_PREFS = "custom_colors";
    public static final String ACTION_COLOR_CREATED = "color_created_broadcast";
    public static final String COLOR_CREATED_EXTRA = "color_created";

    private GridView mGrid;
    private ColorAdapter mAdapter;
    public int mCurrentColor;
    private View mRoot;
    
    /**
     * Static and set in onCreateView before the grid lays out its cells; getView makes each cell
     * this wide and two thirds as tall.
     */
    private static int THUMB_WIDTH = 1;
    
    private SharedPreferences mPrefs;
    
    /**
     * The field initializer runs before the constructor body: 3 columns on tablets and 2
     * otherwise, and the constructor then raises it to 5 on a portrait phone.
     */
    private int COLUMNS_NUM = EnvUtils.isTablet(StubApp.sInstance) ? 3 : 2;
    
    public PaletteFragment() {
        COLUMNS_NUM = EnvUtils.isPortPhone() ? 5 : COLUMNS_NUM;
        // Must be set before the adapter is built, because the adapter's constructor reads custom
        // colours from mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(StubApp.sInstance);
        mAdapter = new ColorAdapter();
    }
    
    private BroadcastReceiver mColorCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_COLOR_CREATED.equals(intent.getAction())) {
                int newColor = intent.getIntExtra(COLOR_CREATED_EXTRA, 0);
                // A zero extra skips storage, but the colour is still made current and broadcast
                // below.
                if (newColor != 0) {
                    // copy the stored set: the instance returned by the preferences must not be modified
                    Set<String> prevCustomColors = new HashSet<String>(
                            mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>()));
                    // Stored as a decimal string, so opaque red 0xFFFF0000 becomes "-65536"; the
                    // set keeps only one copy of a colour that is added twice.
                    prevCustomColors.add(""+newColor);
                    // commit writes synchronously, so update on the next line reads the new set.
                    mPrefs.edit().putStringSet(CUSTOM_COLORS_PREFS, prevCustomColors).commit();
                    mAdapter.update();
                } 

                mCurrentColor = newColor;
                FingerPaint.broadcastColorSelected(mCurrentColor);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(StubApp.sInstance).registerReceiver(mColorCreatedReceiver, 
                new IntentFilter(ACTION_COLOR_CREATED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorCreatedReceiver);
    }
    
    public void setCurrentColor(int color) {
        mCurrentColor = color;
        mAdapter.notifyDataSetChanged();
    }
    
    private class ColorAdapter extends BaseAdapter {

        /**
         * Order is custom colours, then defaults, then a null entry that stands for the plus cell.
         */
        private List<Integer> mColors = new LinkedList<Integer>();
        
        private String[] mDefaultColors = {
          "#FF0000",
          "#FF0033",
          "#FF7AAF",
          "#FF6600",
          "#FF8B3D",
          "#FFAF7A",
          "#FFCC00",
          "#FFD83D",
          "#FFE47A",
          "#009900",
          "#00994D",
          "#00D600",
          "#00FFB3",
          "#00CCFF",
          "#7AE4FF",
          "#3D3DFF",
          "#0080FF",
          "#7A7AFF",
          "#9900FF",
          "#B13DFF",
          "#CA7AFF",
          "#333333",
          "#525252",
          "#707070",
          "#C2C2C2",
          "#E0E0E0",
          "#FFFFFF",
        };

        ColorAdapter() {
            update();
            // The first custom colour if any exist, otherwise #FF0000; this also sets the
            // fragment's mCurrentColor, because the adapter is an inner class.
            mCurrentColor = mColors.get(0);
        }
        
        private void update() {
            mColors = new LinkedList<Integer>();
            Set<String> customColors = mPrefs.getStringSet(CUSTOM_COLORS_PREFS, new HashSet<String>());
            for (String color : customColors) {
                // parseInt reverses the decimal string written by the receiver, including negative
                // values for opaque colours.
                mColors.add(Integer.parseInt(color));
            }
            for (String color : mDefaultColors) {
                mColors.add(Color.parseColor(color));
            }
            // The null entry is always last, so getCount is the number of colours plus one.
            mColors.add(null);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mColors.size();
        }

        @Override
        public Object getItem(int pos) {
            return mColors.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0, so positions, not ids, identify colours.
            return 0;
        }

        @Override
        public View getView(int pos, View oldView, ViewGroup parent) {
            
            ImageView imv;
            
            // Recycled cells are reused, so every branch below resets both the image and the
            // background.
            if (oldView == null) {
                imv = new ImageView(getActivity());
            } else {
                imv = (ImageView) oldView;
            }

            imv.setScaleType(ImageView.ScaleType.CENTER);

//            extra element
            Integer color = (Integer) getItem(pos);
            if (color == null) {
                imv.setImageResource(R.drawable.small_plus);
                imv.setBackgroundColor(Color.TRANSPARENT);
            } else {
                imv.setBackgroundColor(color);
                // color is an Integer and mCurrentColor an int, so this unboxes and compares
                // values, not references.
                if (mCurrentColor == color) {
                    imv.setImageResource(R.drawable.color_selected);
                } else {
                    imv.setImageBitmap(null);
                }
            }

            // With a palette 300 wide, padding 10 and 2 columns, THUMB_WIDTH is (300-20)/2 = 140,
            // and cells are 140 by 140*2/3 = 93.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    THUMB_WIDTH,
                    THUMB_WIDTH*2/3);

            imv.setLayoutParams(params);

            return imv;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.palette, null);
        mGrid = (GridView) mRoot.findViewById(R.id.palette_grip);
        mGrid.setAdapter(mAdapter);
        mGrid.setNumColumns(COLUMNS_NUM);
        // Portrait phones use the full screen width; other devices use the palette_width
        // dimension.
        int paletteWidth = EnvUtils.isPortPhone() ? ScrProps.screenWidth : (int) getResources().getDimension(R.dimen.palette_width);
        int palettePadding = (int) getResources().getDimension(R.dimen.palette_padding);
        THUMB_WIDTH = (paletteWidth - 2*palettePadding)/COLUMNS_NUM;
        
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Integer color = (Integer) mAdapter.getItem(position);
              // The null entry is the plus cell, so it opens the picker instead of selecting a
              // colour.
              if (color == null) {
                  FingerPaint.broadcastOpenColorPicker();
              } else {
                  mCurrentColor = color;
                  FingerPaint.broadcastColorSelected(mCurrentColor);
                  mAdapter.notifyDataSetChanged();
              }
            }
        });
        
        
        return mRoot;
    }

}
