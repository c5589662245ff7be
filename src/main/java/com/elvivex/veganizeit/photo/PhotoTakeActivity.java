/*
 * Opens the camera in onResume and shows a CameraPreview of it, then releases it in onPause, so
 * camera holds an open device only between those calls or until a capture. The button disables
 * itself and calls takePicture, and the JPEG callback hands the bytes to savePhoto. savePhoto
 * releases the camera, writes the bytes to a new cache file and sets the result with the path and
 * the flag true. On an IOException no result is set, yet the activity still finishes.
 */
package com.elvivex.veganizeit.photo;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.elvivex.veganizeit.R;
import com.elvivex.veganizeit.context.LocaleHelper;
import com.elvivex.veganizeit.utilities.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a new photo with the camera. The JPEG goes to a new file in the app's cache, and the
 * activity finishes with its path; the file is a temporary one, which the caller deletes.
 */
public class PhotoTakeActivity extends AppCompatActivity implements View.OnClickListener {

    private Camera camera;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applyDeviceLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_take);
        setTitle(R.string.choose_photo_take);
        findViewById(R.id.photo_take_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        FrameLayout preview = (FrameLayout) findViewById(R.id.photo_take_preview);
        // Removes the preview from an earlier resume so only one surface shows the newly opened
        // camera.
        preview.removeAllViews();
        preview.addView(new CameraPreview(this, camera, getWindowManager().getDefaultDisplay().getRotation()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the activity is not in front; onResume opens it again.
        releaseCamera();
    }

    @Override
    public void onClick(View view) {
        // Stops a second tap from starting another capture; the button is never re-enabled because
        // savePhoto always finishes.
        view.setEnabled(false);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePhoto(data);
            }
        });
    }

    private void savePhoto(byte[] data) {
        // Released as soon as the bytes arrive; setting camera to null makes a later onPause call
        // do nothing.
        releaseCamera();
        try {
            File photo = File.createTempFile("photo", ".jpg", getCacheDir());
            FileOutputStream out = new FileOutputStream(photo);
            // Stays false if write throws, so the finally deletes the partial file and the
            // exception goes on to the catch without setting a result.
            boolean written = false;
            try {
                out.write(data);
                written = true;
            } finally {
                out.close();
                if (!written) {
                    photo.delete();
                }
            }

            Intent result = new Intent();
            result.putExtra("com.elvivex.veganizeit.photo_for_recipe_draft_key", photo.getAbsolutePath());
            result.putExtra("com.elvivex.veganizeit.photo_type_key", true);
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs on success and on failure; without setResult the caller receives RESULT_CANCELED.
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
