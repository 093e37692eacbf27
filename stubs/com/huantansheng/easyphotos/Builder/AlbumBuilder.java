// Stand-in for the EasyPhotos library (com.huantansheng.easyphotos), which no registry serves: only the members this app calls.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

public class AlbumBuilder {

    private final Activity activity;
    private final boolean camera;
    private final boolean showCamera;

    public AlbumBuilder(Activity activity, boolean camera, boolean showCamera) {
        this.activity = activity;
        this.camera = camera;
        this.showCamera = showCamera;
    }

    /** The system picker has no puzzle menu, so there is nothing to switch. */
    public AlbumBuilder setPuzzleMenu(boolean showPuzzleMenu) {
        return this;
    }

    /** The system picker has no clean menu, so there is nothing to switch. */
    public AlbumBuilder setCleanMenu(boolean showCleanMenu) {
        return this;
    }

    /** The picked photo comes back to the activity's onActivityResult under EasyPhotos.RESULT_PHOTOS. */
    public void start(int requestCode) {
        Intent intent = new Intent(activity, EasyPhotosActivity.class);
        intent.putExtra(EasyPhotosActivity.EXTRA_CAMERA, camera);
        intent.putExtra(EasyPhotosActivity.EXTRA_SHOW_CAMERA, showCamera);
        activity.startActivityForResult(intent, requestCode);
    }
}
