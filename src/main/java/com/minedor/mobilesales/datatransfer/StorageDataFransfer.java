/*
 * Exposes the device's external storage through the DataTransfer interface as a folder tree rooted
 * at the storage root. connect checks the write permission and the mount state, and resets the
 * current directory to the root; setDirectory then moves it one level down. list, getFile and
 * putFile all work relative to that current directory, which always ends with a slash so file
 * names can be appended directly. Failures are reported through traceError and turned into empty
 * lists or false.
 */
package com.minedor.mobilesales.datatransfer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageDataFransfer implements DataTransfer {

    @Override
    public void setTransferListener(TransferListener listener) {

    }

    /**
     * Absolute path ending in a slash; it is null until connect or setDirectory has run.
     */
    private String mCurrentDirectory;

    @Override
    public boolean connect() {

        boolean mExternalStorageReadable = false;
        boolean mExternalStorageWritable = false;

        boolean accessGranted = ContextCompat.checkSelfPermission(Global.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        String state = Environment.getExternalStorageState();

        if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
            // We can read and write the media
            mExternalStorageReadable = mExternalStorageWritable = true;
        } else if (TextUtils.equals(Environment.MEDIA_MOUNTED_READ_ONLY, state)) {
            // We can only read the media
            mExternalStorageReadable = true;
            mExternalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageReadable = false;
            mExternalStorageWritable = false;
        }


        mCurrentDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        // True only with the permission granted and the media mounted read-write; a read-only
        // mount gives false.
        return accessGranted && mExternalStorageReadable && mExternalStorageWritable;
    }

    @Override
    public List<String> listDirectories() {

        List<String> result = new ArrayList<>();
        try {

            // Always lists the storage root, whatever the current directory; if the root cannot be
            // listed, the loop throws and the catch returns an empty list.
            for (String entity : new File(Environment.getExternalStorageDirectory().getAbsolutePath()).list()) {
                if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + entity).isDirectory())
                    result.add(entity);
            }

        } catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    @Override
    public List<String> list() {

        List<String> result = new ArrayList<>();
        try {

            String[] filenames = new File(mCurrentDirectory).list();
            // File.list returns null when the path is not a readable directory, so the directory
            // is created and an empty list returned.
            if (filenames == null) {
                //Directory does not exist yet: create it
                new File(mCurrentDirectory).mkdir();
                return result;
            }

            // Only regular files are returned; subdirectories are skipped.
            for (String filename : filenames)
                if (new File(mCurrentDirectory + filename).isFile())
                    result.add(filename);

        } catch (Exception e) {
            traceError(e);
        }
        return result;
    }

    @Override
    public boolean setDirectory(String directory) {

        // Slashes are stripped, so only one level under the root can be reached: for example
        // "docs/in" becomes root + "/docsin/". Empty input or "/" selects the root.
        mCurrentDirectory = TextUtils.isEmpty(directory) || "/".equals(directory) ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + directory.replace("/", "") + "/";
        return new File(mCurrentDirectory).isDirectory();
    }

    @Override
    public String getDirectory() {
        return mCurrentDirectory;
    }

    @Override
    public boolean getFile(String sourceFile, String targetFile) {

        try {
            FileInputStream in = new FileInputStream(mCurrentDirectory + sourceFile);
            FileOutputStream out = new FileOutputStream(targetFile);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            // A missing source file is detected by the exception text and returns false without
            // sound or log.
            if (!e.toString().contains("FileNotFoundException"))
                traceError(e);
            return false;
        }
    }

    @Override
    public boolean putFile(String sourceFile, String targetFile) {

        try {
            FileInputStream in = new FileInputStream(sourceFile);
            FileOutputStream out = new FileOutputStream(mCurrentDirectory + targetFile);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            traceError(e);
            return false;
        }
    }

    @Override
    public boolean deleteFile(String path) {

        // The path is used as given and is not resolved against the current directory.
        return new File(path).delete();
    }

    @Override
    public void disconnect() {
    }

    /**
     * Plays the error sound, then logs the storage message followed by the exception itself.
     */
    private void traceError(Exception e) {

        Global.playError();
        Global.Log(R.string.log_storage_exchange_not_possible, true);
        Global.Log(e);
    }
}
