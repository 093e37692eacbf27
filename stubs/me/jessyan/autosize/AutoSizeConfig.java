// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize;

import me.jessyan.autosize.unit.UnitsManager;
import me.jessyan.autosize.utils.ScreenUtils;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private final UnitsManager unitsManager = new UnitsManager();
    onAdaptListener onAdaptListener;
    /**
     * When false, the screen height excludes the status bar.
     */
    private boolean useDeviceSize = true;
    private int screenWidth;
    private int screenHeight;

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public AutoSizeConfig setOnAdaptListener(onAdaptListener onAdaptListener) {
        this.onAdaptListener = onAdaptListener;
        return this;
    }

    public AutoSizeConfig setUseDeviceSize(boolean useDeviceSize) {
        this.useDeviceSize = useDeviceSize;
        return this;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        // In this stub the status bar height is read from the system resources on each call, while
        // the library reads it once at start.
        return useDeviceSize ? screenHeight : screenHeight - ScreenUtils.getStatusBarHeight();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
