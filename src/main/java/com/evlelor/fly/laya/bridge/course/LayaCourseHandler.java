/*
 * Bridges a LayaBridge-driven course player to native Android services: it walks a JSON course
 * list, turns each item into init parameters, and runs resource downloads, an OSS upload and
 * server-config updates on request. Course flow state lives in courseList, currentIndex and
 * pendingCourseList; loadCourseList must run first, since it resets the index and creates the
 * answer-record list. Each download method builds a name-keyed JSON resource map, wraps it in a
 * cache, and reports progress to the caller through repeated replies on one communicator and
 * message pair. The action field in those replies is 1 on start, 2 on progress, 3 when done or
 * when nothing needed downloading, and 4 on error. Running caches sit in activeTasks so cancelTask
 * can stop them.
 */
package com.evlelor.fly.laya.bridge.course;

import android.os.Bundle;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileUtils;
import com.google.gson.JsonObject;
import com.evlelor.fly.AppUpdater;
import com.evlelor.fly.bean.CourseAnswerRecordBean;
import com.evlelor.fly.bean.VipthinkCourseInfo;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.core.common.alioss.AliOssService;
import com.evlelor.fly.core.common.alioss.OnUploadListener;
import com.evlelor.fly.core.common.alioss.OssSignature;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.ReviewNavigator;
import com.evlelor.fly.laya.bridge.LayaBridge;
import com.evlelor.fly.laya.communicator.FlyLayaCommunicator;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.laya.resource.BaseResCache;
import com.evlelor.fly.laya.resource.CourseResCache;
import com.evlelor.fly.laya.resource.FlyResCache;
import com.evlelor.fly.laya.resource.VideoResCache;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.fragment.ReviewFragment;
import com.evlelor.fly.ui.view.animation.AnimationEndCallback;
import com.evlelor.fly.util.Analytics;
import com.evlelor.fly.util.channel.ChannelInfo;
import com.evlelor.fly.util.DeviceId;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the course-list cursor and download bookkeeping; UI-facing steps are posted to the main
 * thread through ThreadUtils.
 */
public class LayaCourseHandler {
    private LayaBridge layaSender;
    private VipthinkCourseInfo courseInfo;
    private CourseAnswerRecordBean answerRecord;
    private List<CourseAnswerRecordBean> answerRecords;
    private VipthinkCourseInitParams initParams;
    /**
     * Course items for the current run; currentIndex points into it and hasNextCourse measures
     * against its length.
     */
    private JSONArray courseList;
    private MainActivity activity;
    private boolean ready = true;
    public FlyResCache resourceLoader = new FlyResCache();
    /**
     * Running caches keyed by the request array's JSON text, so a later request with an equal
     * array string maps to the same entry and replaces it.
     */
    private HashMap<String, BaseResCache> activeTasks = new HashMap<>();
    /**
     * Staged list that promotePendingCourseList swaps into courseList; null once promoted.
     */
    private JSONArray pendingCourseList;
    /**
     * Starts at -1 after loadCourseList so that the first nextCourse call lands on index 0.
     */
    private int currentIndex;

    public LayaCourseHandler(MainActivity activity) {
        this.activity = activity;
        layaSender = new LayaBridge(activity, this);
    }

    public VipthinkCourseInitParams getInitParams() {
        return initParams;
    }

    public JSONArray getPendingCourseList() {
        return pendingCourseList;
    }

    //================= VipthinkCourseInfo ===============

    public void setCourseInfo(JSONObject obj) {
        // Course info and the answer record below are both built from the same item in loadCourse.
        this.courseInfo = new VipthinkCourseInfo(obj);
    }

    public void setAnswerRecord(JSONObject jsonObject) {
        this.answerRecord = new CourseAnswerRecordBean(jsonObject);
    }

    public VipthinkCourseInfo getCourseInfo() {
        return courseInfo;
    }

    public CourseAnswerRecordBean getAnswerRecord() {
        return answerRecord;
    }

    public void addAnswerRecord(CourseAnswerRecordBean answerRecordBean){
        // Needs loadCourseList to have run first, because that is where answerRecords is created.
        answerRecords.add(answerRecordBean);
    }

    public List<CourseAnswerRecordBean> getAnswerRecords(){
        return this.answerRecords;
    }

    /**
     * The resource map is built before any reply, so the caller gets action 3 with its own array
     * echoed back when the cache finds nothing to fetch, and action 1 followed by callbacks
     * otherwise. The cache is stored in activeTasks only on the download branch, and onStop and
     * onError remove it again.
     */
    public void startZipDownload(FlyLayaCommunicator communicator, JSONArray courseArray, ReceivedMessage message) {
        JSONObject res = buildZipResourceMap(courseArray);
        CourseResCache cache = new CourseResCache(res);
        // An empty action list means everything the map describes is already present, so the
        // method replies and returns without registering a task.
        if (cache.getDownloadActions().size() == 0) {
            //无需下载
            communicator.addDataProperty("param", courseArray);
            communicator.addDataProperty("action", 3);
            LayaBridge.sendReply(communicator, message);
            return;
        }
        //开始下载
        communicator.addDataProperty("action", 1);
        LayaBridge.sendReply(communicator, message);

        activeTasks.put(courseArray.toString(), cache);
        Analytics.reportDownloadStart();
        cache.addListener(new DownloadCallbacks.MediaListener() {

            @Override
            public void onUpdate(int progress, int total, long speed, long mediaSize) {
                communicator.addDataProperty("action", 2);
                communicator.addDataProperty("progress", progress);
                communicator.addDataProperty("speed", speed);
                communicator.addDataProperty("memory", mediaSize);
                LayaBridge.sendReply(communicator, message);
                // A progress of 100 marks the end of the download phase, so the download-complete
                // and unzip-start events are logged together here; unzip-complete is logged later
                // in onStop.
                if (progress == 100) {
                    Analytics.reportDownloadComplete();
                    Analytics.reportUnzipStart();
                }
            }

            // onStop is treated as the finish: the caller gets action 3 with the original array,
            // and the task key is released so a new request for the same array can start fresh.
            @Override
            public void onStop() {
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 3);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
                Analytics.reportUnzipComplete();
            }

            @Override
            public void onError(String msg) {
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 4);
                communicator.addDataProperty("msg", msg);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
            }
        });
    }

    /**
     * Builds the same map and cache as startZipDownload, but only to count pending actions; it
     * sends no reply and registers no task.
     */
    public int countZipTasks(JSONArray courseArray) {
        JSONObject res = buildZipResourceMap(courseArray);
        CourseResCache cache = new CourseResCache(res);
        return cache.getDownloadActions().size();
    }

    /**
     * Maps each input object to an entry keyed by its name field, adding a local path resolved
     * from unzipPath and carrying fullPath as unzipFullPath. If two entries share a name, the
     * later one overwrites the earlier, and missing fields become empty strings via optString.
     */
    public JSONObject buildZipResourceMap(JSONArray resArray) {
        JSONObject res = new JSONObject();
        for (int i = 0; i < resArray.length(); i++) {
            JSONObject data = resArray.optJSONObject(i);
            JSONObject item = new JSONObject();
            String url = data.optString("url");
            String md5 = data.optString("md5");
            String version = data.optString("version");
            String unzipPath = data.optString("unzipPath");
            String fullPath = data.optString("fullPath");
            String name = data.optString("name");
            try {
                item.put("url", url);
                item.put("md5", md5);
                item.put("version", version);
                item.put("unzipPath", unzipPath);
                item.put("name", name);
                item.put("path", FlyFileUtils.getResourcePath(unzipPath));
                item.put("unzipFullPath", fullPath);
                res.put(name, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same reply protocol and analytics sequence as startZipDownload, but it uses a VideoResCache
     * over a map whose entries all resolve into the single directory given by path.
     */
    public void startPathDownload(FlyLayaCommunicator communicator, JSONArray courseArray, ReceivedMessage message, String path) {
        JSONObject res = buildPathResourceMap(courseArray, path);
        VideoResCache cache = new VideoResCache(res);
        if (cache.getDownloadActions().size() == 0) {
            //无需下载
            communicator.addDataProperty("param", courseArray);
            communicator.addDataProperty("action", 3);
            LayaBridge.sendReply(communicator, message);
            return;
        }
        //开始下载
        communicator.addDataProperty("action", 1);
        LayaBridge.sendReply(communicator, message);

        activeTasks.put(courseArray.toString(), cache);
        Analytics.reportDownloadStart();
        cache.addListener(new DownloadCallbacks.MediaListener() {

            @Override
            public void onUpdate(int progress, int total, long speed, long mediaSize) {
                communicator.addDataProperty("action", 2);
                communicator.addDataProperty("progress", progress);
                communicator.addDataProperty("speed", speed);
                communicator.addDataProperty("memory", mediaSize);
                LayaBridge.sendReply(communicator, message);
                if (progress == 100) {
                    Analytics.reportDownloadComplete();
                    Analytics.reportUnzipStart();
                }
            }

            @Override
            public void onStop() {
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 3);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
                Analytics.reportUnzipComplete();
            }

            @Override
            public void onError(String msg) {
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 4);
                communicator.addDataProperty("msg", msg);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
            }
        });
    }

    /**
     * Counts pending video actions for the given directory without starting or registering
     * anything.
     */
    public int countPathTasks(JSONArray courseArray, String path) {
        JSONObject res = buildPathResourceMap(courseArray, path);
        VideoResCache cache = new VideoResCache(res);
        return cache.getDownloadActions().size();
    }

    /**
     * Entry names come from the URL's file name rather than from a name field. For example, a url
     * ending in clip/intro.mp4 with path v gives the key intro.mp4 and the path getResourcePath(v)
     * + separator + intro.mp4. Two URLs with the same file name collapse into one entry.
     */
    public JSONObject buildPathResourceMap(JSONArray resArray, String path) {
        JSONObject res = new JSONObject();
        for (int i = 0; i < resArray.length(); i++) {
            JSONObject resItem = resArray.optJSONObject(i);
            JSONObject data = new JSONObject();
            String url = resItem.optString("url");
            String md5 = resItem.optString("md5");
            String version = resItem.optString("version");
            String name = FileUtils.getFileName(url);
            try {
                data.put("url", url);
                data.put("md5", md5);
                data.put("version", version);
                data.put("name", name);
                String dirPath = FlyFileUtils.getResourcePath(path);
                data.put("path", dirPath + File.separator + name);
                res.put(name, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Plays the overlay's cloud animation and only starts the version check and load once the
     * animation reports its end.
     */
    private void closeLayaPage() {
        OverlayManager.getInstance().startCloud(new AnimationEndCallback() {
            @Override
            public void endAnimation() {
                LayaSessionManager.getInstance().checkVersionAndLoad(false);
            }
        });
    }

    public void closeLayaPageAsync() {
        // Posts to the UI thread, so callers on a bridge or worker thread can close the page
        // without touching views themselves.
        ThreadUtils.runOnUiThread(this::closeLayaPage);
    }

    /**
     * Read-modify-write of a JSON map in MmkvCache under ossCacheKey: it starts from an empty
     * object when nothing is stored, adds or overwrites the path-to-URL pair, and writes the whole
     * map back.
     */
    private void putCacheItem(String path, String url) {
        //上传成功后，添加图片缓存
        String key = AppConstants.ossCacheKey;
        JSONObject cachedUrls = MmkvCache.getInstance().getJson(key);
        if (cachedUrls == null) {
            cachedUrls = new JSONObject();
        }
        try {
            cachedUrls.put(path, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MmkvCache.getInstance().putJson(key, cachedUrls);
    }

    /**
     * Reads the local file from data.resPath and the OSS credentials and target path from
     * data.param, then uploads through AliOssService. Both outcomes reply with the resPath and an
     * id/status pair: returnCode 0 with status 1 on success, and returnCode 300 with status 0 plus
     * the failure text on failure.
     */
    public void uploadResultFile(final FlyLayaCommunicator communicator, final ReceivedMessage message) {
        JSONObject param = message.getParams().optJSONObject("data");
        JSONObject dataParam = param.optJSONObject("param");
        String resPath = param.optString("resPath");
        String ossToken = dataParam.optString("ossToken");
        String bucket = dataParam.optString("bucket");
        String region = dataParam.optString("region");
        String path = dataParam.optString("path");
        String id = dataParam.optString("id");
        OssSignature ossSignature = new OssSignature();
        ossSignature.setBucket(bucket);
        ossSignature.setRegion(region);
        ossSignature.setPath(path);
        ossSignature.setOssToken(ossToken);
        File file = new File(resPath);
        AliOssService.getInstance().uploadFile(file, ossSignature, new OnUploadListener() {
            @Override
            public void onSuccess(String imageUrl) {
                communicator.addDataProperty("returnCode", 0);
                communicator.addDataProperty("resPath", resPath);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                data.addProperty("status", 1);
                communicator.addDataProperty("param", data);
                LayaBridge.sendReply(communicator, message);

                // The uploaded URL is cached under the OSS path only after a successful upload and
                // after the reply has been sent.
                putCacheItem(path, imageUrl);
            }

            @Override
            public void onFail(String msg) {
                communicator.addDataProperty("returnCode", 300);
                communicator.addDataProperty("resPath", resPath);
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                data.addProperty("status", 0);
                communicator.addDataProperty("param", data);
                communicator.addDataProperty("msg", msg);
                LayaBridge.sendReply(communicator, message);
            }

            // Upload progress is not forwarded to the caller; only the final success or failure
            // produces a reply.
            @Override
            public void onProgress(float v) {

            }
        });
    }

    /**
     * Switches the overlay into the layaNormal play mode, then answers the init request with
     * screen size, device id, a tablet or phone flag, the environment name, a fixed version string
     * and the install channel name.
     */
    public void sendInitResult(ReceivedMessage message) {
        OverlayManager.getInstance().setPlayMode(PageType.layaNormal);
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.initH5Result);
        communicator.addDataProperty("appHeight", ScreenUtil.screenHeight);
        communicator.addDataProperty("appWidth", ScreenUtil.screenWidth);
        communicator.addDataProperty("device", DeviceId.getDeviceId());
        String deviceType = DeviceUtils.isTablet() ? "apad" : "aphone";
        communicator.addDataProperty("device_type", deviceType);
        communicator.addDataProperty("platform", "Android");
        communicator.addDataProperty("release", AppConstants.environment);
        communicator.addDataProperty("devTools", 0);
        communicator.addDataProperty("version", "1.0.3");
        communicator.addDataProperty("channel", ChannelInfo.getChannelInfo(Utils.getApp()).name);
        LayaBridge.sendReply(communicator, message);
    }

    private static void loadLayaPage() {
        LayaSessionManager.getInstance().loadLayaPage();
    }

    public void loadLayaPageAsync() {
        // Posts to the UI thread; unlike closeLayaPageAsync, this plays no cloud animation first.
        ThreadUtils.runOnUiThread(LayaCourseHandler::loadLayaPage);
    }

    /**
     * True while an item remains after the current one; for example, with currentIndex 1 and three
     * items, 2 < 3 is true, and at index 2 it is false.
     */
    public boolean hasNextCourse() {
        return currentIndex + 1 < courseList.length();
    }

    public void setPendingCourseList(JSONArray list) {
        this.pendingCourseList = list;
    }

    /**
     * Replaces the list without resetting currentIndex, so later nextCourse and hasNextCourse
     * calls index into the new list from the old position.
     */
    public void promotePendingCourseList() {
        courseList = pendingCourseList;
        pendingCourseList = null;
    }

    /**
     * Resets the run state before loading: ready goes to true, the index to -1 and the answer
     * records to an empty list, and then nextCourse loads item 0. The first item's reviewType also
     * decides whether a review fragment opens.
     */
    public void loadCourseList(final JSONArray list) {
        this.courseList = list;
        ready = true;
        currentIndex = -1;
        answerRecords = new ArrayList<>();
        nextCourse();
        JSONObject firstItem = list.optJSONObject(0);
        int reviewType = firstItem.optInt("reviewType");
        if (reviewType == ReviewType.KeChengFuXi.getCode() || reviewType == ReviewType.CuoTiFuXi.getCode()) {
            // Delays the fragment by the overlay's cloud duration, so it appears only after that
            // interval has passed.
            ThreadUtils.runOnUiThreadDelayed(() -> openReviewFragment(firstItem)
                    , OverlayManager.getInstance().getCloudDuration());
        }
    }

    public void nextCourse() {
        currentIndex++;
        loadCurrentCourse();
    }

    /**
     * The index is taken as given, so it must address an object in courseList for loadCourse to
     * get an item.
     */
    public void jumpToCourse(int index) {
        currentIndex = index;
        loadCurrentCourse();
    }

    public void loadCurrentCourse() {
        JSONObject item = courseList.optJSONObject(currentIndex);
        loadCourse(item);
    }

    /**
     * Fills courseInfo, answerRecord and a fresh initParams from one item; missing numeric fields
     * read as 0. It ends by posting closeH5Ui, so the H5 layer is shut behind a cloud animation
     * once the parameters are set.
     */
    public void loadCourse(JSONObject item) {
        setCourseInfo(item);
        setAnswerRecord(item);
        int chapterId = item.optInt("chapterId");
        int lessonId = item.optInt("lessonId");
        int status = item.optInt("status");
        int studyType = item.optInt("studyType");
        int courseType = item.optInt("courseType");
        int reviewType = item.optInt("reviewType");
        int star = item.optInt("star");
        int currentStar = item.optInt("currentStar");
        int startPage = item.optInt("startPage");
        int endPage = item.optInt("endPage");
        String courseName = item.optString("courseName");
        JSONArray questionIndex = item.optJSONArray("questionIndex");
        // Keeps only numeric entries of questionIndex: optInt with fallback -1 drops non-numbers,
        // and also drops a literal -1.
        ArrayList<Integer> wrongIndexList = new ArrayList<>();
        if (questionIndex != null) {
            for (int i = 0; i < questionIndex.length(); i++) {
                if (questionIndex.optInt(i, -1) != -1) {
                    wrongIndexList.add(questionIndex.optInt(i));
                }
            }
        }
        initParams = new VipthinkCourseInitParams();
        initParams.setChapterId(chapterId);
        initParams.setLessonId(lessonId);
        initParams.setStar(star);
        initParams.setStatus(status);
        initParams.setStudyType(studyType);
        initParams.setCourseType(courseType);
        initParams.setReviewType(reviewType);
        initParams.setCurrentStar(currentStar);
        // For CuoTiFuXi with at least one wrong index, the start page is the first wrong index
        // minus one. For example, questionIndex [3, -1, 5] gives the list [3, 5] and start page 2.
        // Every other case uses the item's own startPage.
        if (reviewType == ReviewType.CuoTiFuXi.getCode() && wrongIndexList.size() > 0) {
            initParams.setStartPage(wrongIndexList.get(0) - 1);
            initParams.setWrongIndexList(wrongIndexList);
        } else {
            initParams.setStartPage(startPage);
        }
        initParams.setEndPage(endPage);
        // Only the two review types update the review navigator's title text with the course name.
        if (reviewType == ReviewType.KeChengFuXi.getCode() || reviewType == ReviewType.CuoTiFuXi.getCode()) {
            ReviewNavigator.getInstance().updateReviewText(courseName);
        }
        ThreadUtils.runOnUiThread(this::closeH5Ui);
    }

    /**
     * After the cloud animation ends, sends action_shutdown_h5_ui with returnToMain 0 as a fresh
     * message rather than as a reply.
     */
    private void closeH5Ui() {
        OverlayManager.getInstance().startCloud(new AnimationEndCallback() {
            @Override
            public void endAnimation() {
                FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.action_shutdown_h5_ui);
                communicator.addDataProperty("returnToMain", 0);
                communicator.send();
            }
        });
    }

    /**
     * Downloads one file through AppUpdater. This path has no "nothing to download" check and no
     * activeTasks entry, so cancelTask cannot reach it, and its finish installs the download
     * instead of sending action 3.
     */
    public void startSingleDownload(FlyLayaCommunicator communicator, ReceivedMessage message, String url, String path) {
        AppUpdater appUpdater = new AppUpdater();
        communicator.addDataProperty("action", 1);
        LayaBridge.sendReply(communicator, message);
        appUpdater.startDownload(url, path, new DownloadCallbacks.MediaListener() {
            @Override
            public void onUpdate(int progress, int total, long speed, long mediaSize) {
                communicator.addDataProperty("action", 2);
                communicator.addDataProperty("progress", progress);
                communicator.addDataProperty("speed", speed);
                communicator.addDataProperty("memory", mediaSize);
                LayaBridge.sendReply(communicator, message);
            }

            @Override
            public void onStop() {
                appUpdater.installDownload();
            }

            @Override
            public void onError(String msg) {
                communicator.addDataProperty("action", 4);
                communicator.addDataProperty("msg", msg);
                LayaBridge.sendReply(communicator, message);
            }
        });
    }

    /**
     * Same reply protocol as the zip and path variants, but with a FlyResCache and without
     * analytics events. On finish it persists the map's entries through saveEntries before
     * replying.
     */
    public void startResourceDownload(FlyLayaCommunicator communicator, JSONArray courseArray, ReceivedMessage message) {
        JSONObject res = buildResourceMap(courseArray);
        FlyResCache cache = new FlyResCache(res);
        if (cache.getDownloadActions().size() == 0) {
            //无需下载
            communicator.addDataProperty("param", courseArray);
            communicator.addDataProperty("action", 3);
            LayaBridge.sendReply(communicator, message);
            return;
        }
        //开始下载
        communicator.addDataProperty("action", 1);
        LayaBridge.sendReply(communicator, message);

        activeTasks.put(courseArray.toString(), cache);
        cache.addListener(new DownloadCallbacks.MediaListener() {

            @Override
            public void onUpdate(int progress, int total, long speed, long mediaSize) {
                communicator.addDataProperty("action", 2);
                communicator.addDataProperty("progress", progress);
                communicator.addDataProperty("speed", speed);
                communicator.addDataProperty("memory", mediaSize);
                LayaBridge.sendReply(communicator, message);
            }

            @Override
            public void onStop() {
                // Entries are saved before action 3 is sent, so the recorded state is already in
                // place when the caller is told the download is complete.
                cache.saveEntries(res);
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 3);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
            }

            @Override
            public void onError(String msg) {
                communicator.addDataProperty("param", courseArray);
                communicator.addDataProperty("action", 4);
                communicator.addDataProperty("msg", msg);
                LayaBridge.sendReply(communicator, message);
                activeTasks.remove(courseArray.toString());
            }
        });
    }

    /**
     * Counts pending FlyResCache actions for the array without side effects on activeTasks.
     */
    public int countResourceTasks(JSONArray courseArray) {
        JSONObject res = buildResourceMap(courseArray);
        FlyResCache cache = new FlyResCache(res);
        return cache.getDownloadActions().size();
    }

    /**
     * Like buildZipResourceMap but without the unzipFullPath field; entries are keyed by name, and
     * duplicate names keep the last one.
     */
    public JSONObject buildResourceMap(JSONArray resArray) {
        JSONObject res = new JSONObject();
        for (int i = 0; i < resArray.length(); i++) {
            JSONObject data = resArray.optJSONObject(i);
            JSONObject item = new JSONObject();
            String url = data.optString("url");
            String md5 = data.optString("md5");
            String version = data.optString("version");
            String unzipPath = data.optString("unzipPath");
            String name = data.optString("name");
            try {
                item.put("url", url);
                item.put("md5", md5);
                item.put("version", version);
                item.put("unzipPath", unzipPath);
                item.put("name", name);
                item.put("path", FlyFileUtils.getResourcePath(unzipPath));
                res.put(name, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Looks up the task by the array's JSON text, so the array must serialize exactly as it did at
     * download start. Removing it first means the cache's own callbacks find no entry left to
     * remove, and an unknown key does nothing.
     */
    public void cancelTask(JSONArray courseArray) {
        BaseResCache cache = activeTasks.remove(courseArray.toString());
        if (cache != null) {
            cache.cancel();
        }
    }

    /**
     * Copies data.domain and the endpoint paths from data.proto into the session's server info;
     * the same domain is used for both the main domain and the attach domain. Each path has a
     * built-in default except GET_SIGN and NOTIFY, which become empty strings when absent.
     */
    public void applyServerConfig(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        JSONObject proto = data.optJSONObject("proto");
        String domain = data.optString("domain");
        String attachCode = proto.optString("ATTACH_CODE", "00001");
        String getSignPath = proto.optString("GET_SIGN");
        String notifyPath = proto.optString("NOTIFY");
        String submitReviewPath = proto.optString("SUBMIT_REVIEW", "/business/v1/ol-user-review-answer-log/submitReview");
        String recordAnswerLogPath = proto.optString("RECORD_ANSWER_LOG", "/business/v1/ol-user-review-answer-log/recordAnswerLog");
        String wrongTopicDetailPath = proto.optString("WRONG_TOPIC_DETAIL", "/business/v1/ol-user-review-answer-log/getWrongTopicDetailByIds");
        String addStudyLogPath = proto.optString("AAD_STUDY_LOG", "/business/v1/front/study/addStudyLog");
        String addEvaluationLogPath = proto.optString("AAD_EVALUATION_LOG", "/business/v1/front/study/addEvaluationLog");
        String evaluationReportPath = proto.optString("GET_EVALUATION_REPORT", "/business/v1/front/study/getEvaluationReport");
        String reUploadImgPath = proto.optString("RE_UPLOAD_IMG", "/business/v1/common/reUploadImg");
        AppSession.getInstance().serverInfo.setDomain(domain);
        AppSession.getInstance().serverInfo.setAttachDomain(domain);
        AppSession.getInstance().serverInfo.setAttachCode(attachCode);
        AppSession.getInstance().serverInfo.setPathGetSign(getSignPath);
        AppSession.getInstance().serverInfo.setPathNotify(notifyPath);
        AppSession.getInstance().serverInfo.setPathSubmitReview(submitReviewPath);
        AppSession.getInstance().serverInfo.setPathRecordAnswerLog(recordAnswerLogPath);
        AppSession.getInstance().serverInfo.setPathWrongSubjectDetail(wrongTopicDetailPath);
        AppSession.getInstance().serverInfo.setPathAddStudyLog(addStudyLogPath);
        AppSession.getInstance().serverInfo.setPathAddEvaluationLog(addEvaluationLogPath);
        AppSession.getInstance().serverInfo.setPathEvaluationReport(evaluationReportPath);
        AppSession.getInstance().serverInfo.setPathReUploadImg(reUploadImgPath);
    }

    public void notifySplashReady() {
        layaSender.notifySplashReady();
    }

    /**
     * Set to true by loadCourseList and otherwise changed only through setReady.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Passes the course name to a new ReviewFragment as the reviewTitle argument and hands it to
     * the review navigator to show.
     */
    private void openReviewFragment(JSONObject item) {
        String courseName = item.optString("courseName");
        ReviewFragment reviewFragment = new ReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("reviewTitle", courseName);
        reviewFragment.setArguments(bundle);
        ReviewNavigator.getInstance().showFragment(reviewFragment);
    }
}
