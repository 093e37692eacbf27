/*
 * Starts the photo activity and passes through the capture type, the crop flag, the target size in
 * pixels and the callback. PhotoCallback receives the result path on success or a message on
 * failure.
 */
package com.evlelor.fly.util;

import com.evlelor.fly.ui.activity.CommonActivity;
import com.evlelor.fly.ui.activity.PhoToActivity;

/**
 * 拍照
 */
public class PhotoLauncher {
    public static void startPhotoActivity(CommonActivity activity, int type,
                                          boolean needCut, int widthPx, int heightPx,
                                          final PhotoCallback callback) {
        PhoToActivity.start(activity,type,needCut,widthPx,heightPx,callback);
    }

    /**
     * 拍照回调
     */
    public interface PhotoCallback {
        void onSuccess(String path);
        void onFailure(String msg);
    }
}
