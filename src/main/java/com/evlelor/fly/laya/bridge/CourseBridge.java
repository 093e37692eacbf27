/*
 * Handles the course commands that the Laya runtime sends on the RxBus "vipthinkCourse" tag and
 * turns them into calls on CourseFlowController, OverlayManager and VideoController. Each message
 * first stores its sender in the static callbackRef, which sendToLaya and sendStringToLaya then
 * use to answer into JS. sendLaunchParam sets reviewMode and studyType; until it runs they keep
 * their defaults, false and 0, so notices and screenshots take the non-review branches.
 * completedPages carries the review-mode screenshot count from capture notices to the next
 * recorded answer.
 */
package com.evlelor.fly.laya.bridge;

import android.util.Log;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.FileUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.base.BaseMarker;
import com.evlelor.fly.bean.CoursePageBean;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.laya.LayaBridge;
import com.evlelor.fly.laya.constant.NativeCommand;
import com.evlelor.fly.laya.constant.NoticeType;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.laya.course.CourseFlowController;
import com.evlelor.fly.laya.message.ReceivedEnumMessage;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.util.FlyFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseBridge extends BaseMarker {
    private MainActivity activity;
    private CourseFlowController controller;

    /**
     * Screenshots finished in review mode since the last recorded answer; reset on courseCfg and
     * after each recordAnswer in review mode.
     */
    private int completedPages;
    private boolean reviewMode;
    private int studyType;
    /**
     * Static and weak: the latest sender is shared by all instances, and this reference does not
     * keep it alive.
     */
    private static WeakReference<Object> callbackRef;

    public CourseBridge(MainActivity activity, CourseFlowController controller) {

        this.activity = activity;
        this.controller = controller;

        RxBus.getInstance().register(this, "vipthinkCourse", new RxBus.RxBusListener<ReceivedEnumMessage>() {
            @Override
            public void onEvent(ReceivedEnumMessage receiveMsg) {
                Log.i("CourseBridgToNative", receiveMsg.toString());
                // Every course message turns off LayaBridge.nativeCallJSB64 sends until something
                // turns them on again.
                LayaBridge.setCallJSEnable(false);
                // Replaced on each message, so replies go to whichever object posted most
                // recently.
                callbackRef = new WeakReference<>(receiveMsg.getReferent());

                switch (receiveMsg.callEnum) {
                    case getLaunchParam:
                        sendLaunchParam(receiveMsg);
                        break;
                    case sendCourseLevelConfigToNative:
                        buildPageList(receiveMsg);
                        break;
                    case updateLessonStatus:
                        updatePage(receiveMsg);
                        break;
                    case noticeNative:
                        handleNotice(receiveMsg, activity);
                        break;
                    case meta:
                        handleMeta(receiveMsg);
                        break;
                    case playSound:
                        playSound(receiveMsg);
                        break;
                    case stopSound:
                    // stopSound and stopMusic share one handler that stops audio playback.
                    case stopMusic:
                        stopSound(receiveMsg);
                        break;
                    case createFolder:
                        createFolder(receiveMsg);
                        break;
                    // Commands not listed here are ignored.
                    default:
                        break;
                }

            }
        });
    }

    private void updatePage(ReceivedEnumMessage receivedEnumMessage) {
        // page is read as [start, end]; optInt gives 0 for a missing entry, so [5] yields the
        // range 5 to 0.
        JSONArray pageArray = receivedEnumMessage.getParams().optJSONArray("page");
        int startPageIndex = pageArray.optInt(0);
        int endPageIndex = pageArray.optInt(1);
        controller.setPageRange(startPageIndex, endPageIndex);
        // Reporting starts at the first page of the range, and the overlay moves to that page.
        controller.reportPageStart(startPageIndex);
        OverlayManager.getInstance().setCurrentPage(startPageIndex);
    }

    private void handleNotice(ReceivedEnumMessage receiveMsg, MainActivity activity) {
        // 出题、视频 等
        JSONObject params = receiveMsg.getParams().optJSONObject("args");
        // optString returns "" for missing keys, so an absent type or act matches none of the
        // branches below.
        NoticeType noticeType = NoticeType.getEnum(params.optString("type"));
        JSONObject data = params.optJSONObject("data");
        String act = data.optString("act");

        // Inside this branch the review test comes before the plain complete and nextPage tests.
        // In review mode those acts therefore record the screenshot count as the answer, in place
        // of the default handling.
        if (noticeType.equals(NoticeType.interactiveClass))  // 教学互动环节.课程... 出题、视频
        {
            if (act.equals("courseCfg"))            // 课程配置
            {
                String config = data.optString("cfg");
                controller.parseConfig(config);
                // A new configuration restarts the screenshot count at zero.
                completedPages = 0;
            } else if (reviewMode && (act.equals("nextPage") || act.equals("complete")))  // 回忆模式
            {
                // Example: three screenshots since the last answer pass 3 here, and the count then
                // starts again from 0.
                controller.recordAnswer(completedPages);
                completedPages = 0;
                if (act.equals("nextPage")) {
                    controller.advance();
                } else {
                    controller.finishCourse(true);
                }
            } else if (act.equals("complete"))      // 演示完成
            {
                controller.finishCourse(true);
            } else if (act.equals("addStar")) {     // 获得星星
                JSONObject submitData = data.optJSONObject("data");
                try {
                    // Adds status 1 to the nested data object, which is then passed on to
                    // reportCourseData.
                    submitData.put("status", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // wrongTimes defaults to 0 when it is absent.
                controller.recordAnswer(submitData.optInt("wrongTimes"));
                controller.reportCourseData(submitData);
                controller.advance();
            } else if (act.equals("nextPage")) {
                // Outside review mode, nextPage only forwards to the static sendNextPage and
                // records no answer.
                CourseFlowController.sendNextPage();
            }
        } else if (noticeType.equals(NoticeType.video))               // 视频
        {
            int isFull = data.optInt("fill");
            int autoPlay = data.optInt("autoPlay");
            int hide = data.optInt("hide");
            if (act.equals("videoUrl")) {
                // stopCloud is posted to the UI thread; the video path is basePath plus url, so
                // "/data/c/" and "v.mp4" give "/data/c/v.mp4".
                ThreadUtils.runOnUiThread(OverlayManager.getInstance()::stopCloud);
                String url = data.optString("url");
                CourseFlowController.playVideo(activity, controller.basePath + url);
                OverlayManager.getInstance().setPlayMode(PageType.courseVideo);
            }
        } else if (noticeType.equals(NoticeType.nomal))               // 普通页
        {
            // A normal page stops any video and switches the overlay to normal mode.
            CourseFlowController.stopVideo(activity);
            OverlayManager.getInstance().setPlayMode(PageType.couseNormal);
        } else if (noticeType.equals(NoticeType.captureScreenComplete))  // 截屏完成
        {
            int page = data.optInt("page");
            String filePath = data.optString("filePath");

            // Every finished screenshot is uploaded, in either mode.
            controller.uploadPageImage(page, filePath);

            if (reviewMode) {
                // In review mode screenshots are only counted; the count is recorded on the next
                // nextPage or complete.
                completedPages++;
            } else {
                if (studyType == StudyType.ZhuanTiCePing.getCode()) {
                    JSONObject submitData = data.optJSONObject("submitData");
                    int timeLong = submitData.optInt("timeLong");
                    int questionIndex = submitData.optInt("questionIndex");

                    // saveAnswerRecord gets the inverse: answer true gives isRight 1 and passes 0,
                    // while answer false passes 1.
                    int isRight = submitData.optBoolean("answer") ? 1 : 0;
                    controller.noticeCutScreenDone();
                    controller.saveAnswerRecord(isRight == 1 ? 0 : 1, timeLong);
                }
            }
        } else if (noticeType.equals(NoticeType.littlePeaPK))             // 小豌豆 PK
        {
            // This notice and the speaking-evaluation notice below react only to complete, which
            // finishes the course.
            if (act.equals("complete")) {
                controller.finishCourse(true);
            }
        } else if (noticeType.equals(NoticeType.sEvaluation))             // 教学互动环节.口语测评
        {
            if (act.equals("complete")) {
                controller.finishCourse(true);
            }
        }
    }

    private void buildPageList(ReceivedEnumMessage receivedEnumMessage) {
        // Reads args.courseConfig.pages; allPosition keeps each page's index in this full array.
        JSONArray jsonArray = receivedEnumMessage.getParams().optJSONObject("args").optJSONObject("courseConfig").optJSONArray("pages");
        int count = jsonArray.length();
        ArrayList<CoursePageBean> pageList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject page = jsonArray.optJSONObject(i);

            String type = page.optString("type");
            // 过滤掉视频
            if ("video".equals(type))
                continue;

            CoursePageBean pageItem = new CoursePageBean();
            pageItem.setType(type);
            pageItem.setAllPosition(i);
            pageList.add(pageItem);
        }

        // Positions are set in a second pass, after filtering, so they run from 0 to n-1 without
        // gaps.
        for (int i = 0; i < pageList.size(); i++) {
            pageList.get(i).setFilterPosition(i);
        }

        // The same list instance goes to both the overlay and the controller.
        OverlayManager.getInstance().setPages(pageList);

        controller.setPageList(pageList);

    }

    private void sendLaunchParam(ReceivedEnumMessage receivedEnumMessage) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectUser = new JSONObject();
        VipthinkCourseInitParams initParams = LayaSessionManager.getInstance().dataStore.getInitParams();
        // Without init params nothing is sent, and reviewMode and studyType keep their previous
        // values.
        if (initParams != null) {
            studyType = initParams.getStudyType();
            int reviewType = initParams.getReviewType();
            // Review mode is on for either of the two review types and off for any other type.
            reviewMode = reviewType == ReviewType.CuoTiFuXi.getCode() || reviewType == ReviewType.KeChengFuXi.getCode();

            // The controller's page counter starts at the launch page, the same value sent below
            // as page.
            controller.pageCounter = initParams.getStartPage();
            try {
                // Review mode sends fixed appid and courseType values in place of the course type
                // from the init params.
                if (reviewMode) {
                    jsonObject.put("appid", 204);
                    jsonObject.put("courseType", 35);
                } else {
                    jsonObject.put("courseType", initParams.getCourseType());
                }
                jsonObject.put("version", "1.0.3");
                jsonObject.put("release", "official");
                jsonObject.put("logLevel", "debug");

                jsonObject.put("cmd", "getLaunchParam");
                jsonObject.put("navtiveVersion", "1.0.3");
                jsonObject.put("star", initParams.getStar());
                jsonObject.put("currentStar", initParams.getCurrentStar());
                jsonObject.put("page", initParams.getStartPage());
                jsonObject.put("loadResMode", 1);

                // userType defaults to 3; the second put replaces it with 1 for ZhuanTiCePing.
                jsonObjectUser.put("userType", 3);
                if (studyType == StudyType.ZhuanTiCePing.getCode()) {
                    jsonObjectUser.put("userType", 1);
                }
                jsonObjectUser.put("controlType", 1);
                jsonObject.putOpt("userVO", jsonObjectUser);

            } catch (JSONException e) {
                // If a put throws, the fields added before it are still sent below.
                e.printStackTrace();
            }

            // Sent as the reply to getLaunchParam; the overlay mode then follows reviewMode.
            sendToLaya(jsonObject, NativeCommand.getLaunchParam);
            OverlayManager.getInstance().setPlayMode(reviewMode ? PageType.courseReview : PageType.couseNormal);
        }
    }

    /**
     * 发消息给laya
     */
    public static void sendToLaya(JSONObject message, NativeCommand callFlyEnum) {
        // Drops the message without notice when no sender has been recorded or it has been
        // garbage-collected; the JS callback name is the command's toString.
        if (callbackRef != null && callbackRef.get() != null) {
            Log.d("CourseBridgToLaya", callFlyEnum + " data= " + message.toString());
            ExportJavaFunction.CallBackToJS(callbackRef.get(), callFlyEnum.toString(), message);
        }

    }

    /**
     * 发消息给laya
     */
    public static void sendStringToLaya(String message, NativeCommand callFlyEnum) {
        // Same as sendToLaya but passes a plain string.
        if (callbackRef != null && callbackRef.get() != null) {
            Log.d("CourseBridgToLaya", callFlyEnum + " data= " + message);
            ExportJavaFunction.CallBackToJS(callbackRef.get(), callFlyEnum.toString(), message);
        }

    }

    private void handleMeta(ReceivedEnumMessage receiveMsg) {

        JSONObject params = receiveMsg.getParams();
        String origin = params.optString("origin");
        int mainType = params.optInt("mainType");
        String minorType = params.optString("minorType");
        // minorType is "" when missing and then matches no branch; firstLevelReady is accepted but
        // does nothing.
        if (minorType.equals("firstLevelReady")) {  // 一级页面已加载完毕

        } else if (minorType.equals("closeTaskReward")) {
            ThreadUtils.runOnUiThread(OverlayManager.getInstance()::stopCloud);
        } else if (minorType.equals("sdkReady")) {  // Laya Sdk 加载完毕

            // sdkReady refreshes studyType from the init params and, for ZhuanTiCePing, removes
            // the cloud overlay on the UI thread.
            VipthinkCourseInitParams initParams = LayaSessionManager.getInstance().dataStore.getInitParams();
            if (initParams != null) {
                studyType = initParams.getStudyType();
                if (studyType == StudyType.ZhuanTiCePing.getCode()) {
                    ThreadUtils.runOnUiThread(OverlayManager.getInstance()::stopCloud);
                }
            }
        }
    }

    private void playSound(ReceivedEnumMessage receivedEnumMessage) {
        String filePath = receivedEnumMessage.getParams().optString("url");
        // The audio path is basePath plus url, built the same way as the video path.
        VideoController.getInstance().playAudio( controller.basePath + filePath);
    }

    private void stopSound(ReceivedEnumMessage receivedEnumMessage) {
        VideoController.getInstance().stopAudio();
    }

    private void createFolder(ReceivedEnumMessage receivedEnumMessage) {
        JSONObject params = receivedEnumMessage.getParams();
        String relativePath = params.optString("path");
        String fullPath = params.optString("fullPath");

        // The relative path is resolved under the temp cache, and anything whose canonical path
        // falls outside it is ignored.
        String path = FlyFileUtils.getTempCachePath(relativePath);
        if (!isInsideTempCache(path)) {
            return;
        }
        // Creates the directory if it is missing; the rest runs only when it exists afterwards.
        FileUtils.createOrExistsDir(path);
        File dir = new File(path);

        if (dir.exists()) {
            // A fullPath containing ":full" after its first character is taken as relative to the
            // temp cache root, and the marker is removed: "img/a.png:full" becomes root +
            // "img/a.png".
            if (!StringUtils.isEmpty(fullPath) && fullPath.toLowerCase().indexOf(":full") > 0) {
                fullPath = (FlyFileUtils.getTempCachePath("") + fullPath).replace(":full", "");
            }
            LogUtil.infoNative("---fullPath:" + fullPath);
            File delFile = new File(fullPath);
            // An existing regular file at fullPath is deleted only when it lies inside the temp
            // cache; directories are left in place.
            if (isInsideTempCache(fullPath) && delFile.isFile() && delFile.exists()) {
                delFile.delete();
            }
            // fullPath goes back to Laya whether or not anything was deleted.
            sendStringToLaya(fullPath, NativeCommand.createFolder);
        }
    }

    private static boolean isInsideTempCache(String path) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the comparison, so
            // "x/../../y" is judged by where it really points.
            String base = new File(FlyFileUtils.getTempCachePath("")).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps a sibling such as "cache2/f" from matching the base
            // "cache".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }
}
