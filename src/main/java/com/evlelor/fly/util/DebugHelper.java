/*
 * Stores a debug configuration, made up of a selected environment and a list of host URLs, as JSON
 * in an SPUtils store. On first read it seeds that store from a raw resource plus a local index.js
 * entry. initDebug copies the stored environment and the first checked host into AppConstants and
 * starts a SensorDetector. showDebugActivity opens DebugActivity with the config and listens on
 * RxBus for its actions. Each edit action loads, changes and saves the config without touching
 * AppConstants, so an edit takes effect once initDebug runs again, for example after the restart
 * action.
 */
package com.evlelor.fly.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.debug.DebugActivity;
import com.evlelor.debug.bean.DebugConfig;
import com.evlelor.debug.bean.HostBean;
import com.evlelor.fly.R;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.util.channel.ChannelInfo;
import com.evlelor.netprinter.util.SensorDetector;
import com.evlelor.netprinter.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 调试配置（环境、地址）的读写与调试页面入口
 */
public class DebugHelper {
    /**
     * Name of the SPUtils store and the key of the single JSON entry that every read and write
     * here goes through.
     */
    public static String spName = "debugSP";
    public static String configKey = "debugConfig";

    public static void initDebug(SensorDetector.Callback callbacks) {
        DebugConfig config = loadConfig();
        String env = config.getSelectENV();
        // An empty stored environment leaves AppConstants.environment at whatever value it already
        // holds.
        if (!TextUtils.isEmpty(env)) {
            AppConstants.environment = env;
        }
        ArrayList<HostBean> hosts = config.getHosts();
        for (int i = 0; i < hosts.size(); i++) {
            // The first checked host wins; if none is checked, indexUrl keeps its prior value.
            if (hosts.get(i).isChecked()) {
                AppConstants.indexUrl = hosts.get(i).getUrl();
                break;
            }
        }
        initSensor(callbacks);
    }

    public static void initSensor(SensorDetector.Callback callbacks) {
        // Initialized with the application before the detector is constructed with the callbacks.
        Utils.init(com.blankj.utilcode.util.Utils.getApp());
        new SensorDetector(callbacks);
    }

    public static void showDebugActivity() {
        DebugConfig config = loadConfig();
        String env = config.getSelectENV();
        if (TextUtils.isEmpty(env)) {
            // Only the value passed to the page falls back to "prod"; nothing is saved.
            env = "prod";
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("DEBUG_HOST_CONFIG", config);
        bundle.putString("DEBUG_SELECT_ENV", env);
        bundle.putString("DEBUG_VERSION_NAME", "版本名称：1.0.3");
        bundle.putString("DEBUG_VERSION_CODE", "版本号：2");
        bundle.putString("DEBUG_LAYA_VERSION", "laya版本：x");
        bundle.putString("DEBUG_BUILD_ENV", "打包环境：prod");
        bundle.putString("DEBUG_CHANNEL", "渠道：" + ChannelInfo.getChannelInfo(com.blankj.utilcode.util.Utils.getApp()).name);
        ActivityUtils.startActivity(bundle, DebugActivity.class);
        // A new listener is registered each time the page opens and is removed only when the page
        // sends ACTION_DEBUG_UNSUBSCRIBE.
        RxBus.getInstance().register(
                DebugActivity.class,
                DebugActivity.DEBUG_ENV_SETTING,
                new RxBus.RxBusListener<com.evlelor.debug.bean.Message>() {
                    @Override
                    public void onEvent(com.evlelor.debug.bean.Message message) {
                        switch (message.action) {
                            case "ACTION_DEBUG_URL_SELECT":
                                selectUrl(message.url);
                                break;
                            case "ACTION_DEBUG_ADD_URL":
                                addUrl(message.url);
                                break;
                            case "ACTION_DEBUG_SELECT_ENV":
                                selectEnv(message.ENV);
                                break;
                            case "ACTION_DEBUG_RECOVERY_DEFAULT_SETTING":
                                DebugHelper.recoverDefaultSetting();
                                break;
                            case "ACTION_DEBUG_RESTART_APP":
                                restartApp();
                                break;
                            case "ACTION_DEBUG_UNSUBSCRIBE":
                                RxBus.getInstance().unregister(DebugActivity.class);
                                break;
                        }
                    }
                });

    }

    private static void selectUrl(String url) {
        DebugConfig config = loadConfig();
        ArrayList<HostBean> hosts = config.getHosts();
        for (int i = 0; i < config.getHosts().size(); i++) {
            // Checks every host whose URL equals the given one and unchecks all the others, so a
            // URL matching no entry leaves none checked. The argument must be non-null.
            hosts.get(i).setChecked(url.equals(hosts.get(i).getUrl()));
        }
        saveConfig(config);
    }

    private static void addUrl(String url) {
        DebugConfig config = loadConfig();
        // The custom host goes to the front unchecked, so it is not used until it is selected.
        config.getHosts().add(0, new HostBean(url, "自定义", false));
        saveConfig(config);
    }

    private static void selectEnv(String env) {
        DebugConfig config = loadConfig();
        config.setSelectENV(env);
        saveConfig(config);
    }

    private static void recoverDefaultSetting() {
        // Clears the whole store, so the next loadConfig call reseeds it from the raw resource.
        SPUtils.getInstance(spName).clear(true);
    }

    private static DebugConfig loadConfig() {
        String config = SPUtils.getInstance(spName).getString(configKey);
        if (TextUtils.isEmpty(config)) {
            String json = ResourceUtils.readRaw2String(R.raw.debug_config);
            DebugConfig debugConfig = GsonUtils.fromJson(json, DebugConfig.class);
            String localUrl = "file://" + FlyFileUtils.getResourcePath("laya/fly") + File.separator + "index.js";
            // The local entry goes in at index 0 and is checked, so on a fresh store initDebug
            // picks it even if the raw resource also has a checked host.
            debugConfig.getHosts().add(0, new HostBean(localUrl, "本机", true));
            config = GsonUtils.toJson(debugConfig);
            SPUtils.getInstance(spName).put(configKey, config, true);
        }
        // Parses the stored JSON on every call, so each caller edits a fresh object that lasts
        // only if passed to saveConfig.
        return GsonUtils.fromJson(config, DebugConfig.class);
    }

    private static void saveConfig(DebugConfig debugConfig) {
        String config = GsonUtils.toJson(debugConfig);
        // The true flag makes SPUtils commit synchronously, so the change is on disk before a
        // following restart.
        SPUtils.getInstance(spName).put(configKey, config, true);
    }

    private static void restartApp() {
        AppUtils.relaunchApp(true);
    }
}
