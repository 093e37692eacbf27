// Stand-in for the EasyPhotos library (com.huantansheng.easyphotos), which no registry serves: only the members this app calls.
// Instead of the library's album it opens the system's picker or camera and answers its caller
// with the picked photo under EasyPhotos.RESULT_PHOTOS.
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public class EasyPhotosActivity extends Activity {

    public static final String EXTRA_CAMERA = "camera";
    public static final String EXTRA_SHOW_CAMERA = "showCamera";
    private static final String STATE_CAMERA_URI = "cameraUri";
    private static final int REQUEST_SYSTEM = 1;

    /** Where the camera writes its picture; null when the camera is not offered. */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
            return;
        }
        boolean camera = getIntent().getBooleanExtra(EXTRA_CAMERA, false);
        boolean showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        Intent capture = null;
        if (camera || showCamera) {
            // The camera writes the full-size picture into a new MediaStore entry.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Intent intent;
        if (camera) {
            intent = capture;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (showCamera) {
                intent = Intent.createChooser(intent, null);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            }
        }
        startActivityForResult(intent, REQUEST_SYSTEM);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker answers with a Uri in data; the camera answers with nothing and has written cameraUri.
        Uri picked = data != null && data.getData() != null ? data.getData() : cameraUri;
        if (cameraUri != null && (resultCode != RESULT_OK || !cameraUri.equals(picked))) {
            getContentResolver().delete(cameraUri, null, null);
        }
        if (resultCode == RESULT_OK && picked != null) {
            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(new Photo(picked));
            Intent result = new Intent();
            result.putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
