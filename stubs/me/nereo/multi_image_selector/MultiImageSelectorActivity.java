// Stand-in for me.nereo.multi_image_selector.MultiImageSelectorActivity: a MediaStore image grid that returns the chosen file paths.
package me.nereo.multi_image_selector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.sqms.R;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	public static final String EXTRA_RESULT = "select_result";

	private static final int REQUEST_CAMERA = 100;
	private static final int REQUEST_PERMISSION = 101;

	private final ArrayList<String> images = new ArrayList<String>();
	private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(16 << 20) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private ArrayList<String> selected;
	private int maxCount, cellSize;
	private boolean multi, showCamera;
	private Uri cameraUri;
	private Button btnDone;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		maxCount = Math.max(1, it.getIntExtra(EXTRA_SELECT_COUNT, 9));
		multi = it.getIntExtra(EXTRA_SELECT_MODE, 1) == 1;
		showCamera = it.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
		ArrayList<String> def = it.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		selected = def != null ? new ArrayList<String>(def) : new ArrayList<String>();
		if (savedInstanceState != null) {
			selected = savedInstanceState.getStringArrayList("selected");
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / 3;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		btnDone = new Button(this);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		});
		root.addView(btnDone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new GridAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onCellClick(position);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
		}
		loadImages();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("selected", selected);
		outState.putParcelable("cameraUri", cameraUri);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION) {
			loadImages();
		}
	}

	private void loadImages() {
		images.clear();
		Cursor c = null;
		try {
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (c != null && c.moveToNext()) {
				String path = c.getString(0);
				if (path != null && new File(path).isFile()) {
					images.add(path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		refresh();
	}

	private void refresh() {
		btnDone.setText(getString(R.string.mis_done) + "(" + selected.size() + "/" + maxCount + ")");
		btnDone.setEnabled(!selected.isEmpty());	// callers expect at least one path
		adapter.notifyDataSetChanged();
	}

	private void onCellClick(int position) {
		if (showCamera && position == 0) {
			openCamera();
			return;
		}
		String path = images.get(showCamera ? position - 1 : position);
		if (!multi) {
			selected.clear();
			selected.add(path);
			returnSelection();
		} else if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			Toast.makeText(this, getString(R.string.mis_max_count, maxCount), Toast.LENGTH_SHORT).show();
		} else {
			selected.add(path);
		}
		refresh();
	}

	private void returnSelection() {
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, selected));
		finish();
	}

	// The photo goes into a new MediaStore row, so no file:// Uri leaves the app.
	private void openCamera() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (cameraUri == null) {
				return;
			}
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			it.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(it, REQUEST_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA || cameraUri == null) {
			return;
		}
		String path = null;
		Cursor c = null;
		try {
			c = getContentResolver().query(cameraUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (resultCode == RESULT_OK && c != null && c.moveToFirst()) {
				path = c.getString(0);
			}
			if (path == null) {
				getContentResolver().delete(cameraUri, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cameraUri = null;
		if (path != null) {
			if (!multi) {
				selected.clear();
			}
			if (selected.size() < maxCount) {
				selected.add(path);
			}
			returnSelection();
		}
	}

	private Bitmap thumbnail(String path) {
		Bitmap bmp = thumbs.get(path);
		if (bmp == null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			int sample = 1;
			while (o.outWidth / (sample * 2) >= cellSize && o.outHeight / (sample * 2) >= cellSize) {
				sample *= 2;
			}
			o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			bmp = BitmapFactory.decodeFile(path, o);
			if (bmp != null) {
				thumbs.put(path, bmp);
			}
		}
		return bmp;
	}

	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return images.size() + (showCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return showCamera && position == 0 ? null : images.get(showCamera ? position - 1 : position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(MultiImageSelectorActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				ImageView iv = new ImageView(MultiImageSelectorActivity.this);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				TextView tv = new TextView(MultiImageSelectorActivity.this);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.WHITE);
				tv.setPadding(16, 4, 16, 4);
				cell.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			ImageView iv = (ImageView) cell.getChildAt(0);
			TextView tv = (TextView) cell.getChildAt(1);
			String path = (String) getItem(position);
			if (path == null) {
				iv.setImageBitmap(null);
				iv.setAlpha(1f);
				cell.setBackgroundColor(Color.DKGRAY);
				tv.setText(R.string.mis_camera);
				tv.setBackgroundColor(Color.TRANSPARENT);
				return cell;
			}
			iv.setImageBitmap(thumbnail(path));
			boolean on = selected.contains(path);
			cell.setBackgroundColor(Color.LTGRAY);
			iv.setAlpha(on ? 0.5f : 1f);
			tv.setText(on ? "\u2713" : "");
			tv.setBackgroundColor(on ? 0xFF2E7D32 : Color.TRANSPARENT);
			return cell;
		}
	}
}
