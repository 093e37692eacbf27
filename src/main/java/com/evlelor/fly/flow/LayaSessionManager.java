/*
 * Coordinates when Laya content loads and sends notices back to it. attach stores the activity and
 * calls checkVersionAndLoad. That method drops the page controller, makes sure a LayaCourseHandler
 * exists, and compares the cached app_info version with 1.0.3. On a mismatch it downloads the
 * resources listed in the local config, and only then saves the version marker and loads.
 * loadWebPage hands the index URL to LayaGameLoader, using either the first-load subject or the
 * reload subject. The static send methods build JSON commands or FlyLayaCommunicator messages and
 * pass them to the bridge classes.
 */
package com.evlelor.fly.flow;

import com.google.gson.JsonObject;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.laya.bridge.CourseBridge;
import com.evlelor.fly.laya.bridge.LayaBridge;
import com.evlelor.fly.laya.communicator.FlyLayaCommunicator;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.constant.LayaAuthority;
import com.evlelor.fly.laya.constant.LayaEvent;
import com.evlelor.fly.laya.constant.LayaNoticeType;
import com.evlelor.fly.laya.constant.NativeCommand;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.course.CourseFlowController;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.view_model.UserViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LayaSessionManager {

    private static LayaSessionManager instance;

    public static LayaSessionManager getInstance() {
        if (instance == null) {
            instance = new LayaSessionManager();
        }

        return instance;
    }

    private MainActivity mainActivity;
    /**
     * Read directly by OverlayManager. It is null until loadLayaPage runs and is set back to null
     * on every version check.
     */
    public CourseFlowController pageController;
    /**
     * Created on the first version check and kept across reloads. OverlayManager reads its init
     * params and calls its splash-ready callback.
     */
    public LayaCourseHandler dataStore;

    public void attach(MainActivity activity) {
        this.mainActivity = activity;
        checkVersionAndLoad(true);
    }

    /**
     * isFirstLoad true sends the index URL to a fresh engine build; false resumes the existing
     * engine. OverlayManager passes false when a course ends.
     */
    public void checkVersionAndLoad(boolean isFirstLoad) {
        if (pageController != null) {
            pageController = null;
        }

        if (dataStore == null) {
            dataStore = new LayaCourseHandler(mainActivity);
        }

        JSONObject appInfo = MmkvCache.getInstance().getJson("app_info");
        // A missing cache entry is treated the same as a different version, so the resource check
        // runs until saveVersionAndLoad has written 1.0.3.
        if (appInfo == null || !appInfo.optString("version").equals("1.0.3")) {
            JSONObject missingResources = dataStore.resourceLoader.loadLocalConfig();

            // keys().hasNext() tests for an empty object. When the config lists nothing, loading
            // goes ahead directly and the version marker is not written, so the same check repeats
            // on the next call.
            if (missingResources.keys().hasNext()) {
                // Loading waits for the download callback, which is the only place the version
                // marker gets saved.
                mainActivity.getViewModel(UserViewModel.class).downloadResources(missingResources, () -> {
                    saveVersionAndLoad("app_info", missingResources, isFirstLoad);
                });
            } else {
                loadWebPage(isFirstLoad);
            }
        } else {
            loadWebPage(isFirstLoad);
        }
    }

    /**
     * Writes the version marker before recording the downloaded entries and loading, so the next
     * check skips the download. The catch only prints the stack trace, and saving and loading
     * still continue.
     */
    private void saveVersionAndLoad(String key, JSONObject missingResources, boolean isFirstLoad) {
        JSONObject version = new JSONObject();
        try {
            version.put("version", "1.0.3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MmkvCache.getInstance().putJson(key, version);
        dataStore.resourceLoader.saveEntries(missingResources);
        loadWebPage(isFirstLoad);
    }

    private void loadWebPage(Boolean isFirstLoad) {
        String indexUrl = AppConstants.indexUrl;

        if (isFirstLoad) {
            LayaGameLoader.getInstance().getUrlSubject().onNext(indexUrl);
        } else {
            LayaGameLoader.getInstance().getReloadSubject().onNext(indexUrl);
        }
    }

    /**
     * Builds a file URL for the current course by mapping the course URL to a local resource path.
     * The page controller is created on first use and reused until the next version check clears
     * it.
     */
    public void loadLayaPage() {
        if (pageController == null) {
            pageController = new CourseFlowController(mainActivity);
        }

        String baseUrl = dataStore.getCourseInfo().getUrl();
        String resourcePath = FlyFileUtils.getResourcePath(baseUrl);

        String url = "file://" + resourcePath + "&loadResMode=1";

        pageController.startCourse(url);
    }

    /**
     * Builds {cmd: noticeLaya, args: {type: video, isEnd: true, act: stop}} and sends it with the
     * callLaya command. If a JSON error occurs, the object as built so far is still sent.
     */
    public static void sendStopNotice() {
        JSONObject param = new JSONObject();
        try {
            param.put("cmd", "noticeLaya");

            JSONObject args = new JSONObject();
            args.put("type", "video");
            args.put("isEnd", true);
            args.put("act", "stop");

            param.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CourseBridge.sendToLaya(param, NativeCommand.callLaya);
    }

    /**
     * 给laya发送视频播放结果
     */
    public static void sendMediaResult(String url, String action, String msg) {
        // The reply carries type video plus the given action, url and msg. Null is passed as the
        // message to reply to.
        FlyLayaCommunicator messageSend = FlyLayaCommunicator.create(BridgeMessage.mediaResult);
        messageSend.addDataProperty("type", "video");
        messageSend.addDataProperty("action", action);
        messageSend.addDataProperty("url", url);
        messageSend.addDataProperty("msg", msg);
        LayaBridge.sendReply(messageSend, null);
    }


    /**
     * sendStatus and sendAuthority both wrap sendNotice. They differ only in the notice type and
     * in whether a received message is passed along.
     */
    public static void sendStatus(LayaEvent event) {
        sendNotice(LayaNoticeType.status, event.getCode(), null);
    }

    public static void sendAuthority(LayaAuthority authority, ReceivedMessage message) {
        sendNotice(LayaNoticeType.authority, authority.getCode(), message);
    }


    /**
     * The message shape is data.type set to the notice type string and data.param set to {code:
     * code}. For example, a status event with code 2 gives LayaNoticeType.status's type string and
     * param {code: 2}. The received message, which may be null, goes to sendReply with it.
     */
    public static void sendNotice(LayaNoticeType type, int code, ReceivedMessage message) {
        FlyLayaCommunicator messageSend = FlyLayaCommunicator.create(BridgeMessage.noticeFlyLaya);
        messageSend.addDataProperty("type", type.getType());
        JsonObject param = new JsonObject();
        param.addProperty("code", code);
        messageSend.addDataProperty("param", param);
        LayaBridge.sendReply(messageSend, message);
    }
}
