/*
 * Implements DataTransfer on the device's storage with plain java.io file copies. connect points
 * the current directory at the external storage root and reports whether storage can be used. On
 * API levels above 29 the directory set by setDirectory is used exactly as given. On lower levels
 * it is built under the storage root. Files are copied with a 4 KB buffer in each direction.
 */
package com.minedor.mobilesales.datatransfer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StorageDataTransfer implements DataTransfer {
	private String mCurrentDirectory;

	public String[] getConnectionProp() {
		return new String[] { Global.preferences.getString("serial_number", "").trim(), "Storage", "Storage", "Мобильный агент Storage" + Locale.getDefault() };
	}

	public boolean connect() {
		// On API 29 and below, connect fails without the write permission and a mounted external
		// storage state.
		boolean mStorageRW = ContextCompat.checkSelfPermission(Global.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean extStorageAvailable;

		String extStorageState = Environment.getExternalStorageState();

		extStorageAvailable = TextUtils.equals(extStorageState, Environment.MEDIA_MOUNTED);

		mCurrentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		return Build.VERSION.SDK_INT > 29 || (mStorageRW && extStorageAvailable); // Android 11+: the exchange folder is the app's own (Global.getRemoteDirectory), no storage permission
	}

	public List<String> listDirectories() {
		String[] strList;
		List<String> result = new ArrayList<String>();
		try {
			// Always lists the storage root, not the current directory; a null listing fails in
			// the loop and is logged.
			strList = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).list();
			for (String s : strList) {
				File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + s);
				if (f.isDirectory())
					result.add(s);
			}
		} catch (Exception ex) {
			traceError(ex);
		}
		return result;
	}

	public List<String> list() {
		String[] strList;
		List<String> result = new ArrayList<String>();
		try {
			strList = new File(mCurrentDirectory).list();
			if (strList == null) // если указанной директории не существует
				new File(mCurrentDirectory).mkdir();
			else for (String s : strList) {
				File f = new File(mCurrentDirectory + s);
				if (f.isFile())
					result.add(s);
			}
		} catch (Exception ex) {
			traceError(ex);
		}
		return result;
	}

	public boolean setDirectory(String pathName) {
		if (Build.VERSION.SDK_INT > 29) {
			// Used verbatim, so the path must end with a separator, because file names are
			// appended to it directly; the folder is not checked.
			mCurrentDirectory = pathName;
			return true;
		} else {
			// For example, "/sales/" gives root + "/sales/"; every slash is removed, so "a/b"
			// becomes "ab". The result reports whether that folder exists.
			mCurrentDirectory = TextUtils.isEmpty(pathName) || "/".equals(pathName) ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pathName.replace("/", "") + "/";
			return new File(mCurrentDirectory).isDirectory();
		}
	}

	public String getDirectory() {
		return mCurrentDirectory;
	}

	public boolean getFile(String fileName, String localFileName) {
		try {
			FileInputStream input = new FileInputStream(mCurrentDirectory + fileName);
			FileOutputStream output = new FileOutputStream(localFileName);

			byte[] buf = new byte[4096];
			int len;

			while ((len = input.read(buf)) > 0) {
				output.write(buf, 0, len);
			}

			input.close();
			output.close();
			return true;
		} catch (Exception e) {
			// A missing source file returns false without the error sound or log.
			if (!e.toString().contains("FileNotFoundException"))
				traceError(e);
		}
		return false;
	}

	public boolean putFile(String localFileName, String fileName) {
		try {
			FileInputStream input = new FileInputStream(localFileName);
			// Overwrites any file with the same name in the current directory.
			FileOutputStream output = new FileOutputStream(mCurrentDirectory + fileName);

			byte[] buf = new byte[4096];
			int len;

			while ((len = input.read(buf)) > 0) {
				output.write(buf, 0, len);
			}
			input.close();
			output.close();
			return true;
		} catch (Exception e) {
			traceError(e);
		}
		return false;
	}

	public boolean deleteFile(String fileName) {
		File fi = new File(mCurrentDirectory + fileName);
		// Returns false when the file is absent or cannot be removed, and logs nothing.
		return fi.delete();
	}

	public void disconnect() {
	}

	private void traceError(Exception ex) {
		Global.playError();
		Global.log(R.string.log_storage_exchange_not_possible, ex.getMessage(), true);
	}

	@Override
	public void setTransferListener(com.minedor.mobilesales.datatransfer.TransferListener listener) {
	}

}
