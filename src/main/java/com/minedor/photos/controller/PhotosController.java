/*
 * Turns a camera photo file into two JPEG copies and records them. The large copy has the current
 * time drawn on it and goes under Global.photosDirectory; the small draft goes under
 * Global.draftDirectory. Both are named by one new random UUID. The copies are then saved as a
 * T_PHOTO_FILE row through DataBaseHelper and the source file is deleted. The new id is returned,
 * or null when the file is missing, decoding fails or a write fails.
 */
package com.minedor.photos.controller;

import android.graphics.Bitmap;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class PhotosController
{
	/**
	 * Сохранить снимок с камеры с отметкой времени и его уменьшенную копию.
	 *
	 * @return идентификатор фото или null
	 */
	public static String saveImageFromCamera(File file, int N_ATTACH_TYPE, String N_ATTACH_ID)
	{
		if (file == null)
		{
			return null;
		}

		// Global.loadResizedBitmap may return null; then nothing is written and the method falls
		// through to return null.
		Bitmap bitmap = Global.loadResizedBitmap(file.getAbsolutePath(), 1024, 0, true);
		if (bitmap != null)
		{
			String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

			bitmap = Global.drawTextToBitmap(bitmap, time);

			Tables.T_PHOTO_FILE photo = new Tables.T_PHOTO_FILE();
			photo.N_ID = UUID.randomUUID().toString();
			photo.N_PATH = Global.photosDirectory + photo.N_ID + ".jpg";

			try
			{
				FileOutputStream out = new FileOutputStream(photo.N_PATH);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.close();

				bitmap.recycle();
			}
			catch (Exception e)
			{
				Global.log(e);
				// Returning here skips the database row and leaves the source file in place.
				return null;
			}

			photo.N_TYPE = 1;
			photo.N_ATTACH_TYPE = N_ATTACH_TYPE;
			photo.N_ATTACH_ID = N_ATTACH_ID;
			photo.N_DATE = System.currentTimeMillis();
			photo.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
			photo.N_UPLOAD = false;

			photo.N_DRAFT_PATH = Global.draftDirectory + photo.N_ID + ".jpg";
			// The source is decoded a second time because the stamped bitmap was already recycled,
			// so the draft copy carries no timestamp.
			bitmap = Global.loadResizedBitmap(file.getAbsolutePath(), 320, 0, true);
			try
			{
				FileOutputStream out = new FileOutputStream(photo.N_DRAFT_PATH);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
				out.close();

				bitmap.recycle();
			}
			catch (Exception e)
			{
				Global.log(e);
				return null;
			}

			// The row is saved only after both files are written, and the source is deleted only
			// after the row is saved.
			DataBaseHelper.getInstance().save_PHOTO_FILE(photo);

			File srcFile = new File(file.getAbsolutePath());
			srcFile.delete();

			return photo.N_ID;
		}

		return null;
	}


}
