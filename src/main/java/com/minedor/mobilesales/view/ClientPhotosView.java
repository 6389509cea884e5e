/*
 * Shows one client's photos as a grid of three cells per row, with a "take photo" cell always
 * first. onCreate reads the client from the "parent" bundle, and every onResume rebuilds the grid.
 * onResume first hands any pending camera capture to PhotosController, then reloads the photos,
 * inserts the blank entry and sizes the row list. The adapter maps each row to three consecutive
 * entries of photosArray. Clicking the blank cell starts the camera into a cache file remembered
 * in imageFile. Clicking a photo opens ImagePreviewView.
 */
package com.minedor.mobilesales.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.photos.controller.PhotosController;

import java.io.File;
import java.util.ArrayList;

public class ClientPhotosView extends Activity {

	/**
	 * Id given to the pseudo-entry that stands for the take-photo cell; cells are matched against
	 * it with equals on N_ID.
	 */
	private final String IMAGE_BLANK = "BLANK";
	
	private Tables.O_CLIENT parent;
	private LwAdapter lwAdapter;
	/**
	 * Only the size of this list matters: one placeholder per grid row, and the values are never
	 * read.
	 */
	private ArrayList<Integer> rowArray;
	private ArrayList<Tables.T_PHOTO_FILE> photosArray;
	/**
	 * A non-null value means a camera capture is pending; it is consumed and cleared on the next
	 * onResume.
	 */
	private File imageFile;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_photos_view);
		parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("parent"));
		// finish() inside onCreate skips straight to onDestroy, so onResume never runs with the
		// list fields left null.
		if (parent == null)
			ClientPhotosView.this.finish();
		else {
			rowArray = new ArrayList<>();
			photosArray = new ArrayList<>();
			ListView listView = (ListView) this.findViewById(R.id.photos_list);
			lwAdapter = new LwAdapter(this, rowArray);
			listView.setAdapter(lwAdapter);
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		rowArray.clear();
		// Cleared right after the hand-off so a later resume does not hand the same file over
		// again.
		if (imageFile != null){
			PhotosController.saveImageFromCamera(imageFile, 1, parent.N_PARENTID);
			imageFile = null;
		}
		DataBaseHelper.getInstance().get_PHOTOS_FILE(1, parent.N_PARENTID, photosArray);
		// the first cell is the "take photo" button
		Tables.T_PHOTO_FILE photo = new Tables.T_PHOTO_FILE();
		photo.N_ID = IMAGE_BLANK;
		photosArray.add(0, photo);
		// Row count is the ceiling of entries / 3, e.g. 7 entries (blank plus 6 photos) give 2
		// full rows plus 1 for the remainder, so 3 rows.
		for (int i=0; i<photosArray.size()/3; i++)
			rowArray.add(0);
		if (photosArray.size()%3 > 0)
			rowArray.add(0);
		lwAdapter.notifyDataSetChanged();
	}

	private class LwAdapter extends ArrayAdapter<Integer>{
		ArrayList<ImageView> imageArray = new ArrayList<>();
		private final Context context;
		/**
		 * Both fallback bitmaps are decoded once per adapter and shared by every cell.
		 */
		final Bitmap noImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_no_image);
		final Bitmap cameraTake = BitmapFactory.decodeResource(getResources(), R.drawable.ic_camera_take);
		public LwAdapter(Context context, ArrayList<Integer> values) {
			super(context, 0, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView=convertView;
			if (rowView==null){
				imageArray = new ArrayList<>();
				rowView = View.inflate(context, R.layout.client_photos_view_list_item, null);
				imageArray.add((ImageView)rowView.findViewById(R.id.image1));
				imageArray.add((ImageView)rowView.findViewById(R.id.image2));
				imageArray.add((ImageView)rowView.findViewById(R.id.image3));
				rowView.setTag(imageArray);
			}
			// The per-row list of three ImageViews lives in the row's tag, so recycled rows skip
			// the findViewById calls.
			imageArray = (ArrayList<ImageView>) rowView.getTag();

			int s = photosArray.size();
			// First entry for this row, e.g. row 2 covers entries 6, 7 and 8.
			int r = position*3;
			for (int i=0; i<3; i++){
				ImageView imageView = imageArray.get(i);
				if (r < s){
					Tables.T_PHOTO_FILE photo = photosArray.get(r);
					if (photo.N_ID.equals(IMAGE_BLANK))
						imageView.setImageBitmap(cameraTake);
					else {
						// Decodes the draft file on each bind; a null result, such as a missing or
						// unreadable file, shows the noImage bitmap instead.
						Bitmap tempBitmap = BitmapFactory.decodeFile(photo.N_DRAFT_PATH, Global.getJPEGBitmapOption());
						if (tempBitmap != null){
							imageView.setImageBitmap(tempBitmap);
						} else 
							imageView.setImageBitmap(noImage);
					}
					// The entry is kept on the cell for onItemImageClick to read back.
					imageView.setTag(photo);
				} else {
					// Cells past the last entry are blanked so a recycled row does not keep an
					// earlier image.
					imageView.setImageDrawable(null);
					imageView.setImageBitmap(null);
					imageView.setImageResource(0);
				}
				r++;
			}
			return rowView;
		}
	}

	/**
	 * Click handler for a cell; a missing tag or empty N_ID is handled the same way as the
	 * take-photo cell.
	 */
	public void onItemImageClick(View view){
		Tables.T_PHOTO_FILE photo = (Tables.T_PHOTO_FILE) view.getTag();
		if ((photo == null) || Global.isEmpty(photo.N_ID)){
			photo = new Tables.T_PHOTO_FILE();
			photo.N_ID = IMAGE_BLANK;
		}
		if (photo.N_ID .equals(IMAGE_BLANK)){
			PermissionHelper.checkCameraPermission(this, result -> {
				if (result == PackageManager.PERMISSION_GRANTED){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Every capture reuses the same cache file name, shared with the camera app
					// through a FileProvider URI and read/write grants.
					imageFile = new File(getCacheDir()+"/camera.jpg");
					Uri uri = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", imageFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intent, 847525665);
				}
			});
		} else {
			Intent intent = new Intent(this, ImagePreviewView.class);
			intent.putExtra("N_PATH", photo.N_PATH);
			intent.putExtra("N_ID", photo.N_ID);
			// The list includes the blank entry at index 0 as well as the real photos.
			ArrayList<String> paths = new ArrayList<>();
			for (Tables.T_PHOTO_FILE f : photosArray)
				paths.add(f.N_PATH);
			intent.putStringArrayListExtra("N_PATHS", paths);
			startActivity(intent);
		}
	}
}
