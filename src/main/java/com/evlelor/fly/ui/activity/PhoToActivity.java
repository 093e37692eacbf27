/*
 * Windowless activity that picks a photo from the album or camera through EasyPhotos, optionally
 * crops it with UCrop, and hands the file path to a callback. start stores the callback in a
 * static SoftReference and passes type, crop flag and size as extras. initData launches the
 * picker, and onActivityResult sends the picked photo either to cropping or straight to
 * returnFile; the crop result comes back through the same method. A success, a crop error or a
 * cancel ends in returnFile or returnError, which report to the callback if it is still held and
 * then finish.
 */
package com.evlelor.fly.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.UriUtils;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.evlelor.fly.R;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.GlideImageEngine;
import com.evlelor.fly.util.PhotoLauncher;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class PhoToActivity extends CommonActivity {


    /**
     * Static, so only one request is pending at a time, and a new start replaces the callback. The
     * SoftReference may be cleared under memory pressure, and a process started again holds none.
     * The result is then dropped, but the activity still finishes.
     */
    private static SoftReference<PhotoLauncher.PhotoCallback> callbackRef;
    /**
     * These defaults are overwritten from the intent in initData, where missing extras give false
     * and 0.
     */
    private boolean isCrop = true;
    private float cropWidth = 300;
    private float cropHeight = 300;

    /**
     * The crop size travels as ints and is read back into the float fields used for the aspect
     * ratio.
     */
    public static void start(Activity activity, int type, boolean isCrop, int cropWidth, int cropHeight, PhotoLauncher.PhotoCallback callback) {
        callbackRef = new SoftReference<>(callback);
        Intent intent = new Intent(activity,PhoToActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("isCrop", isCrop);
        intent.putExtra("cropWidth",cropWidth);
        intent.putExtra("cropHeight",cropHeight);
        activity.startActivity(intent);
    }


    @Override protected int getLayoutId() {
        return 0;
    }

    @Override protected void initData() {
        int type = getIntent().getIntExtra("type", 0);
        isCrop = getIntent().getBooleanExtra("isCrop", false);
        cropWidth = getIntent().getIntExtra("cropWidth", 0);
        cropHeight = getIntent().getIntExtra("cropHeight", 0);
        // Types 1 and 3 open the album, differing only in the first boolean passed, and type 2
        // opens the camera. Any other type starts nothing, and nothing in this class then finishes
        // the activity.
        switch (type) {
            case 1:   
            case 3:   
                // Both pickers use request code 2, which onActivityResult checks.
                com.huantansheng.easyphotos.EasyPhotos.createAlbum(this, type == 3,   
                    false,   
                    GlideImageEngine.getInstance())
                    .setPuzzleMenu(false)   
                    .setCleanMenu(false)   
                    .start(2);   
                break;
            case 2:
                com.huantansheng.easyphotos.EasyPhotos.createCamera(this, false)   
                    .setPuzzleMenu(false)   
                    .setCleanMenu(false)   
                    .start(2);  
            
                break;
            default:
                break;
        }
    }

    @Override protected void initListener() {

    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
        @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK without data, and result codes other than those handled below, report nothing
        // and leave the activity open.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 2) {
           
                ArrayList<Photo> selectedPhotos =
                    data.getParcelableArrayListExtra(com.huantansheng.easyphotos.EasyPhotos.RESULT_PHOTOS);
                if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
                    // Only the first selected photo is used.
                    Photo photo = selectedPhotos.get(0);
                    Uri sourceUri = photo.uri;
                    handleSelected(sourceUri);
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
           
                // The cropped file is returned by the same path as an uncropped pick.
                Uri resultUri = UCrop.getOutput(data);
                returnFile(resultUri);
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            // UCrop's error message goes to onFailure, while a cancel from either the picker or
            // the cropper sends a fixed cancel message instead.
            Throwable cropError = UCrop.getError(data);
            returnError(cropError.getMessage());
        } else if (resultCode == RESULT_CANCELED) {
            returnError("用户取消");
        }

    }

    private void handleSelected(Uri sourceUri) {
        if (isCrop) {
            startCrop(sourceUri);
        } else {
            returnFile(sourceUri);
        }
    }

    private void startCrop(Uri sourceUri) {
        Uri destinationUri = Uri.fromFile(
            new File(FlyFileUtils.getTempCachePath(FlyFileUtils.generateFileName(".jpg"))));
        UCrop uCrop = UCrop.of(sourceUri, destinationUri);
        // The ratio 1 : h/w equals w : h. Example: 300 by 200 gives 1 : 0.667, that is 3 : 2, and
        // the result is capped at 300 by 200 pixels.
        uCrop.withAspectRatio(1.0f, cropHeight / cropWidth);
        uCrop.withMaxResultSize((int)cropWidth, (int)cropHeight);
        UCrop.Options options = new UCrop.Options();
   
        // With the bottom controls hidden and free-style cropping off, the user stays at the
        // requested ratio.
        options.setHideBottomControls(true);
       
        options.setFreeStyleCropEnabled(false);
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.easy_photos_bar_primary));
        options.setToolbarColor(ContextCompat.getColor(this, R.color.easy_photos_bar_primary));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white));
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // Bitmaps are decoded at no more than 1500 px per side, which bounds memory for large
        // photos.
        options.setMaxBitmapSize(1500);
        uCrop.withOptions(options);
        uCrop.start(this, UCrop.REQUEST_CROP);
    }

    private void returnFile(Uri fileUri) {
        PhotoLauncher.PhotoCallback callback = callbackRef == null ? null : callbackRef.get();
        if (callback != null) {
            // UriUtils.uri2File turns the URI into a File so the callback receives a plain
            // absolute path.
            callback.onSuccess(UriUtils.uri2File(fileUri).getAbsolutePath());
        }
        finish();
    }

    private void returnError(String error) {
        PhotoLauncher.PhotoCallback callback = callbackRef == null ? null : callbackRef.get();
        if (callback != null) {
            callback.onFailure(error);
        }
        finish();
    }
}
