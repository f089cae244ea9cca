/*
 * Shows the editor's start screen: a grid of template thumbnails from the app's "templates"
 * assets, a button for a blank scene, and the saved-scene list from OpenItemFragment, which the
 * layout embeds. The column count is the screen width divided by the template icon size. Each cell
 * is held at that size on both sides. Tapping a template starts SkeletonActivity with action
 * "load" and the asset's file name under "load_template". The new button starts it with no action
 * or extras.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalivka.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.utils.ScrProps;
import ru.prinoto.stickman.editor2.utils.UIUtils;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

public class EditorLandingActivity extends Activity {

	private OpenItemFragment mOpenItemFragment;
	private TemplatesAdapter mTemplatesAdapter;
	/**
	 * Pixel size of one template cell, set in onCreate. getView uses it as both minimum width and
	 * minimum height, so cells come out square.
	 */
	private int TEMPLATES_COL_WIDTH;
	private int TEMPLATES_COL_NUM = 1;
	
	private GridView mGridTemplates;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		setContentView(R.layout.landing_editor);
		
		TEMPLATES_COL_WIDTH = (int)getResources().getDimension(R.dimen.template_icon_size);
		// Integer division drops the leftover: a 720-pixel screen with 160-pixel icons gives 4
		// columns, and the remaining 80 pixels go unused.
		TEMPLATES_COL_NUM = ScrProps.screenWidth / TEMPLATES_COL_WIDTH;
		
		mTemplatesAdapter = new TemplatesAdapter();
		
		mGridTemplates = (GridView)findViewById(R.id.land_editor_templates);
		mGridTemplates.setAdapter(mTemplatesAdapter);
		mGridTemplates.setNumColumns(TEMPLATES_COL_NUM);
		mGridTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				
				// The item is the bare asset file name, without the "templates/" folder prefix.
				openTemplate(mTemplatesAdapter.getItem(i).toString());
				
			}
			
		});
		
		mOpenItemFragment = (OpenItemFragment)getFragmentManager().findFragmentById(R.id.open_item_frag);
		
		Button btnNew = (Button)findViewById(R.id.land_editor_new);
		btnNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent i = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
				startActivity(i);
			}
			
		});
	}

	public void openTemplate(String name) {
		
		Intent i = new Intent(EditorLandingActivity.this, SkeletonActivity.class);
		i.setAction("load");
		i.putExtra("load_template", name);
		startActivity(i);
		
	}
	
	private class TemplatesAdapter extends BaseAdapter {

		private List<String> mTemplates = new LinkedList<String>();
		
		/**
		 * Lists the asset folder once and keeps only names ending in ".ati". If listing throws,
		 * the grid simply stays empty.
		 */
		private TemplatesAdapter() {
			try {
				String[] files = getAssets().list("templates");
				for (String f : files) {
					if (f.endsWith(".ati")) {
						mTemplates.add(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public int getCount() {
			return mTemplates.size();
		}

		@Override
		public Object getItem(int i) {
			return mTemplates.get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup vg) {

			// A fresh cell is inflated and its thumbnail decoded from the archive on every call;
			// the recycled view passed in is not reused.
			FrameLayout lay = (FrameLayout)LayoutInflater.from(EditorLandingActivity.this).inflate(R.layout.template_item, null);
			lay.setMinimumHeight(TEMPLATES_COL_WIDTH);
			lay.setMinimumWidth(TEMPLATES_COL_WIDTH);
			
			ImageView imv = (ImageView)lay.findViewById(R.id.template_icon);
			String name = getItem(i).toString();
			
			try {
				// Reads the "thumb.png" entry from the template archive. On any failure the cell
				// is still returned, with no image.
				Bitmap bm = ZipUtils.getBitmap(getAssets().open("templates/" + name), "thumb.png");
				imv.setScaleType(ImageView.ScaleType.CENTER);
				imv.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return lay;
		}
		
	}
}
