/*
 * Holds app-wide settings that ConfigBuilder builds once. build checks the root folder name and
 * calls init. init adds the version name and code from PackageManager and installs an AutoSize
 * listener that refreshes the screen size before each adaptation. Calls to init after the first
 * one are ignored.
 */
package com.evlelor.fly.core.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;
import me.jessyan.autosize.utils.ScreenUtils;

public class AppConfig {

    /**
     * Set only at the end of init, so the guard at its start blocks every later call.
     */
    private static boolean initialized;
    /**
     * Defaults apply until init replaces this with the builder's AppInfo.
     */
    private static AppInfo config = new AppInfo();
    private static ConfigObserver observer = new ConfigObserver() {
    };

    public static ConfigBuilder newBuilder() {
        return new ConfigBuilder();
    }

    static void init(AppInfo config) {
        if (initialized) {
            return;
        }
        // Replaced before the version fields are written, so those fields land in the builder's
        // AppInfo.
        AppConfig.config = config;

        // 初始化版本号
        try {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(Utils.getApp().getPackageName(), 0);
            if (info != null) {
                AppConfig.config.versionName = info.versionName;
                AppConfig.config.versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 每次适配前更新屏幕宽高
        AutoSizeConfig.getInstance()
                .setOnAdaptListener(new onAdaptListener() {
                    @Override
                    public void onAdaptBefore(Object target, Activity activity) {
                        AutoSizeConfig.getInstance()
                                .setScreenWidth(ScreenUtils.getScreenSize(activity)[0]);
                        AutoSizeConfig.getInstance()
                                .setScreenHeight(ScreenUtils.getScreenSize(activity)[1]);
                    }

                    @Override
                    public void onAdaptAfter(Object target, Activity activity) {
                    }
                });

        initialized = true;
    }

    public static boolean isDebug() {
        return config.debug;
    }

    /**
     * The private constructor means only AppConfig and its nested builder create instances.
     */
    public static class AppInfo {
        private AppInfo() {
        }

        public boolean debug;
        public String versionName = "";
        /**
         * Stays -1 when the package lookup fails or init has not run.
         */
        public int versionCode = -1;
        public String channel = "";
        public String rootFileName = "mcfly";// 应用根目录名称
    }

    public static class ConfigBuilder {

        /**
         * Filled by the setters and handed over whole to init by build.
         */
        private final AppInfo config = new AppInfo();

        private ConfigBuilder() {
        }

        public ConfigBuilder setRootFileName(String name) {
            config.rootFileName = name;
            return this;
        }

        public ConfigBuilder setDebug(boolean debug) {
            config.debug = debug;
            return this;
        }

        /**
         * Throws IllegalArgumentException when rootFileName is empty. Otherwise
         * hands the config to init, which ignores it after the first call.
         */
        public void build() {
            if (StringUtils.isEmpty(config.rootFileName)) {
                throw new IllegalArgumentException("config.rootFileName can not null!");
            }
            AppConfig.init(config);
        }
    }

    public interface ConfigObserver {
    }

}
