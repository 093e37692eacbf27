// Stand-in for the EasyPhotos library (com.huantansheng.easyphotos), which no registry serves: only the members this app calls.
// The album is the system's picker or camera, run by ui.EasyPhotosActivity.
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.Builder.AlbumBuilder;
import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {

    /** Result extra: an ArrayList of models.album.entity.Photo. */
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    /**
     * The system picker draws its own thumbnails, so the image engine is not used; useWidth only
     * asks for sizes the stand-in's Photo does not carry.
     */
    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, boolean useWidth, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, false, isShowCamera);
    }

    public static AlbumBuilder createCamera(Activity activity, boolean useWidth) {
        return new AlbumBuilder(activity, true, false);
    }
}
