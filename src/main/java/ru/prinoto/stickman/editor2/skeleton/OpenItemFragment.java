/*
 * Lists saves from the external storage root in a grid and acts on them. A tap or Open starts
 * SkeletonActivity with the file's absolute path under "load_path", and the context menu also
 * deletes, shares or copies. ScenesAdapter keeps the directory listing as an array; a delete
 * overwrites the slot with an empty string instead of removing it, so the remaining positions stay
 * put and getItemViewType reports -1 for it. Open, Share and Copy check that mark before using a
 * name, and copyItem re-reads the directory, which drops blanked slots. Thumbnails are cached per
 * adapter by name without extension.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalivka.fingerpaint.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.utils.IOUtils;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

/**
 * Shows the .ati saves in the root of external storage as a three-column grid. Tapping a save
 * opens it, and the context menu can open, delete, share or copy it.
 */
public class OpenItemFragment extends Fragment {

	/**
	 * Menu item ids added in onCreateContextMenu and matched again in onContextItemSelected.
	 */
	private static final int OPEN = 0;
	private static final int DELETE = 1;
	private static final int SHARE = 2;
	private static final int COPY = 3;
	
	private File mDir = Environment.getExternalStorageDirectory();
	
	private GridView mOpenItemGrid;
	/**
	 * Built with the fragment, so the directory is first read before any view exists.
	 */
	protected ScenesAdapter mAdapter = new ScenesAdapter();


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.customs_chooser, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		mOpenItemGrid = (GridView)view.findViewById(R.id.open_item_grid);
		mOpenItemGrid.setAdapter(mAdapter);
		mOpenItemGrid.setNumColumns(3);

		// Every cell gets the same four items, blanked ones included; filtering happens when an
		// item is chosen.
		mOpenItemGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				menu.add(0, OPEN, 0, R.string.open);
				menu.add(0, DELETE, 1, R.string.delete);
				menu.add(0, SHARE, 2, "Share");
				menu.add(0, COPY, 2, "Copy");
			}
						
		});
		
		
		mOpenItemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				String saveName = (String) mAdapter.getItem(i);
				// -1 marks an entry that has been deleted
				if (mAdapter.getItemViewType(i) != -1) {
					openSavedItem(saveName);
				}
			}
			
		});
	}
	
	public void openSavedItem(String name) {
		Intent i = new Intent(getActivity(), SkeletonActivity.class);
		i.setAction("load");
		i.putExtra("load_path", new File(mDir, name).getAbsolutePath());
		startActivity(i);
	}
	
	/**
	 * If the file can't be deleted, a toast shows and the list is left as is. Otherwise the slot
	 * becomes "", so positions held by the grid stay valid.
	 */
	private void deleteItem(int pos, String name) {
		File f = new File(mDir + "/" + name);
		if (!f.delete()) {
			Toast.makeText(getActivity(), "error", Toast.LENGTH_SHORT).show();
			return;
		}
		mAdapter.setItem(pos, "");
		mAdapter.notifyDataSetChanged();
	}
	
	private void shareItem(String name) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/zip");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mDir, name)));
		startActivity(Intent.createChooser(send, "Share"));
	}

	/**
	 * Writes the save again beside it as "<name>_1.ati", or the first such number not taken, and
	 * lists it.
	 */
	private void copyItem(String name) {
		File copy;
		int n = 0;
		do {
			// The regex strips only a trailing ".ati", so copying "walk.ati" tries "walk_1.ati",
			// then "walk_2.ati" and so on, while copying "walk_1.ati" gives "walk_1_1.ati".
			copy = new File(mDir, name.replaceFirst("\\.ati$", "") + "_" + (++n) + ".ati");
		} while (copy.exists());
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(new File(mDir, name));
			out = new FileOutputStream(copy);
			IOUtils.copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show();
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		// Runs whether or not the copy succeeded. The fresh listing replaces the array, so blanked
		// entries vanish and later positions shift.
		mAdapter.refreshFiles();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Position of the long-pressed grid cell, used to look up the name before the switch.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		String name = (String) mAdapter.getItem(info.position);

		switch (aItem.getItemId()) {
		case DELETE:
			deleteItem(info.position, name);
			break;
		case OPEN:
			if (mAdapter.getItemViewType(info.position) != -1) {
				openSavedItem(name);
			}
			break;
		case SHARE:
			if (mAdapter.getItemViewType(info.position) != -1) {
				shareItem(name);
			}
			break;
		case COPY:
			if (mAdapter.getItemViewType(info.position) != -1) {
				copyItem(name);
			}
			break;
		}

		// Returning false lets normal context menu handling go on.
		return false;
	}
	
	class ScenesAdapter extends BaseAdapter {
		/**
		 * File names as listed from mDir; a deleted save's slot holds "" until the next refresh.
		 */
		private String[] mFiles;
		/**
		 * Keyed by save name without ".ati"; entries are only added here, after a successful
		 * decode.
		 */
		private Map<String, Bitmap> mCachedBitmaps = new HashMap<String, Bitmap>();
		public ScenesAdapter() {
			refreshFiles();
		}

		void refreshFiles() {
			mFiles = mDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					
				    // Keeps saves ending in ".ati" but skips names starting with "~", so "~x.ati"
				    // is left out.
				    return filename.endsWith(".ati") && !filename.startsWith("~");
				}
			});

			// File.list gives null when the directory can't be read, and getCount would then fail
			// on the null array.
			if (mFiles == null) {
				mFiles = new String[0];
			}
		}

		@Override
		public int getCount() {
			return mFiles.length;
		}

		@Override
		public Object getItem(int position) {
			return mFiles[position];
		}

		public void setItem(int position, String value) {
			mFiles[position] = value;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
	        // TextUtils.isEmpty treats null and "" alike, so either marks a deleted slot as -1.
	        return TextUtils.isEmpty(mFiles[position]) ? -1 : 0;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// Deleted slots get a freshly inflated placeholder layout each time.
			if (getItemViewType(position) == -1) {
				LayoutInflater inf = LayoutInflater.from(getActivity());
				view = inf.inflate(R.layout.deleted, null);
			}
			else {
				// Removes the ".ati" ending, e.g. "scene.ati" becomes "scene". The path below adds
				// the extension back.
				String saveName = getItem(position).toString().replaceFirst("\\.ati$", "");

				LinearLayout layout;

				// Reuses a recycled row when one is given, only refilling its image and labels.
				if (convertView != null) {
					layout = (LinearLayout) convertView;
					view = layout;
				} else {
					LayoutInflater inf = LayoutInflater.from(getActivity());
					layout = (LinearLayout) inf.inflate(R.layout.saved_items,
							null);
					view = layout;
				}

				ImageView thumb = ((ImageView) layout
						.findViewById(R.id.save_thumb));

				Bitmap thumbBm = null;
				if (mCachedBitmaps.containsKey(saveName)) {
					thumbBm = mCachedBitmaps.get(saveName);
				}

				// The full path is rebuilt from the stripped name plus ".ati", matching the listed
				// file.
				String path = mDir.getAbsolutePath() + "/"
						+ saveName + ".ati";
				
				File archFile = new File(path);
				
				if (thumbBm == null) {
					try {
						// Reads the "thumb.png" entry from the save archive.
						thumbBm = ZipUtils.getBitmap(archFile, "thumb.png");
						mCachedBitmaps.put(saveName, thumbBm);
					} catch (IOException e) {
						e.printStackTrace();
						// The blank placeholder is not cached, so the thumbnail is tried again on
						// the next bind.
						thumbBm = Bitmap.createBitmap(SkeletonActivity.THUMB_SIZE, SkeletonActivity.THUMB_SIZE, Bitmap.Config.RGB_565);
					}
				}

				thumb.setImageBitmap(thumbBm);

				TextView tw = (TextView) layout.findViewById(R.id.saved_label);
				tw.setText(saveName);

				TextView mod = (TextView) layout.findViewById(R.id.modified);
				// File.lastModified returns 0 for a missing file, which shows as the epoch date.
				Date date = new Date(archFile.lastModified());
				String fdate = DateFormat.getDateFormat(getActivity()).format(date);
				mod.setText(getString(R.string.saved_date) + " " + fdate);

				layout.setTag(saveName);
			}

			return view;
		}
	}
}
