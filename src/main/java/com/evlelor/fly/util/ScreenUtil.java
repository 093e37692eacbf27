/*
 * Stores the display size in static fields when constructed, so readers see the values from the
 * latest construction and zero before the first one. screenWidth and screenHeight come from
 * getMetrics, the app's usable area; the real pair comes from getRealMetrics, the whole display.
 * When the context is an Activity requested in landscape, each pair is swapped so that width is
 * the larger side.
 */
package com.evlelor.fly.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int realScreenWidth;
    public static int realScreenHeight;
    private Context context;

    public ScreenUtil(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        DisplayMetrics scMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        windowManager.getDefaultDisplay().getRealMetrics(scMetrics);
        screenWidth  = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        realScreenHeight = scMetrics.heightPixels;
        realScreenWidth = scMetrics.widthPixels;
        if(context instanceof Activity){
            adjustOrientation((Activity) context);
        }

        Log.i("ScreenUtil", "屏幕真实的高度"+String.valueOf(realScreenHeight));
        Log.i("ScreenUtil", "屏幕正常的高度"+String.valueOf(screenHeight));

        Log.i("ScreenUtil", "屏幕真实的宽度"+String.valueOf(realScreenWidth));
        Log.i("ScreenUtil", "屏幕正常的宽度"+String.valueOf(screenWidth));
    }


    /**
     * Only the fixed landscape and sensor landscape requests count. Each pair is swapped on its
     * own, e.g. 1080 wide by 2340 high becomes 2340 by 1080. It works on whatever values the
     * static fields hold at the time.
     */
    public static void adjustOrientation(Activity activity) {
        int orientation = activity.getRequestedOrientation();
        boolean isLandscape = (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (isLandscape && screenHeight > screenWidth) {
            int temp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = temp;
        }
        if (isLandscape && realScreenHeight > realScreenWidth) {
            int temp1 = realScreenHeight;
            realScreenHeight = realScreenWidth;
            realScreenWidth = temp1;
        }
    }
}
