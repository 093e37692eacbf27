// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import me.jessyan.autosize.unit.Subunits;

public final class AutoSizeCompat {
    private AutoSizeCompat() {
    }

    /**
     * Sets the metrics of resources so that the screen width (or height) is sizeInDp dp:
     * density = screen px / sizeInDp. With Subunits.MM, one mm is made as large as one dp.
     */
    public static void autoConvertDensity(Resources resources, float sizeInDp, boolean isBaseOnWidth) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        int screenSize = isBaseOnWidth ? config.getScreenWidth() : config.getScreenHeight();
        float density = screenSize / sizeInDp;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The DP and SP switches are not consulted: the app's BaseActivity needs the density converted.
        metrics.density = density;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        metrics.scaledDensity = density * configuration.fontScale;
        if (config.getUnitsManager().getSupportSubunits() == Subunits.MM) {
            // TypedValue turns mm into px as value * xdpi / 25.4.
            metrics.xdpi = density * 25.4f;
        }
        configuration.screenWidthDp = (int) (config.getScreenWidth() / density);
        configuration.screenHeightDp = (int) (config.getScreenHeight() / density);
    }
}
