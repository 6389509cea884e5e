/*
 * Launches the system camera so that it writes a photo into a cache file, passing the camera a
 * FileProvider URI for that file. When the camera returns a result, the activity hands the file to
 * PhotosController along with the UUID from the launching intent's extras. If a task bundle was
 * also passed and saving returned a path, the task is updated through DataBaseHelper with that
 * path. The activity finishes after every result, whether the capture succeeded or not.
 */
package com.minedor.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.photos.controller.PhotosController;

import java.io.File;

public class CameraWrapper extends Activity {

    private File imageFile;
    private Tables.O_TASK task;
    private String objectUUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        imageFile = new File(getCacheDir()+"/camera.jpg");

        Uri imageUri = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", imageFile);

        // The launching intent must carry extras, because getExtras() returns null when none were
        // sent; "UUID" and a "task" bundle are read from them.
        objectUUID = getIntent().getExtras().getString("UUID");
        task = ((Tables.O_TASK) DataBaseHelper.getInstance().bungleToClass(Tables.O_TASK.class, getIntent()
            .getExtras().getBundle("task")));

        intent.putExtra (MediaStore.EXTRA_OUTPUT, imageUri);

        // The camera is started only on first creation; after the activity is recreated, the
        // earlier request is still pending.
        if (savedInstanceState == null) {
            startActivityForResult(intent, 847525665);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both fields are cleared after saving, so a later result with no new state fails these
        // null checks and saves nothing.
        if (resultCode == RESULT_OK && imageFile != null && objectUUID != null) {

            String path = PhotosController.saveImageFromCamera(imageFile, 1, objectUUID);


            if (task != null && path != null) {
                DataBaseHelper.getInstance().set_TASK_EXECUTE(task, 8, path);
            }

            imageFile = null;
            objectUUID = null;
        }

        finish();
    }
}
