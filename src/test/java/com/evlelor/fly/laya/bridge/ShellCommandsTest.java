/*
 * Drives the H5 shell bridge from end to end. Each test opens the main screen with startMain and
 * sends a command with shell, as an action name plus a lenient JSON data string. It then reads the
 * answer bound for the engine with reply, sent or lastSent, waiting with later or waitUntil when
 * the answer comes asynchronously. The commands cover startup info, server settings, the splash
 * and cloud overlays, opening courses, network and storage queries, upload, clipboard, course
 * tracking, web pages, local data, native views and proxied requests. ConchJNI.scripts holds what
 * went to the engine and is cleared in several tests before a command is repeated.
 */
package com.evlelor.fly.laya.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.blankj.utilcode.util.ClipboardUtils;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.R;
import com.evlelor.fly.bean.ServerInfo;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.laya.communicator.FlyLayaCommunicator;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.constant.LayaEvent;
import com.evlelor.fly.laya.constant.LayaNoticeType;
import com.evlelor.fly.ui.activity.WebViewActivity;
import com.evlelor.fly.ui.fragment.ReviewFragment;
import com.evlelor.fly.ui.view.CourseCompleteDialog;
import com.evlelor.fly.ui.view.SplashView;
import com.evlelor.fly.ui.view.animation.CloudAnimationController;
import com.evlelor.fly.util.Analytics;
import com.evlelor.fly.util.DeviceId;
import com.evlelor.fly.util.FlyFileUtils;
import com.fendadex.js.JSCommonAPI;

import backend.FlyServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** H5 shell commands sent through JSCommonAPI.flyMsgLaya and the replies the engine gets back. */
public class ShellCommandsTest extends AppTestCase {

    @Test
    public void initH5RepliesScreenDeviceAndVersion() throws Exception {
        startMain(true);
        shell("initH5", "{}");
        JSONObject reply = reply("initH5Result");
        // The reply goes out under msgid m-initH5, matching the command that asked for it.
        assertEquals("m-initH5", reply.getString("msgid"));
        JSONObject data = reply.getJSONObject("data");
        // Width and height are expected to match the activity's display metrics in pixels.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, data.getInt("appWidth"));
        assertEquals(metrics.heightPixels, data.getInt("appHeight"));
        assertEquals(DeviceId.getDeviceId(), data.getString("device"));
        assertEquals("apad", data.getString("device_type"));
        assertEquals("Android", data.getString("platform"));
        assertEquals("prod", data.getString("release"));
        assertEquals(0, data.getInt("devTools"));
        assertEquals("1.0.3", data.getString("version"));
        assertEquals("GUANFANGBAN", data.getString("channel"));
    }

    @Test
    public void setServerInfoKeepsDomainAndPathsWithDefaults() throws Exception {
        startMain(true);
        // Only GET_SIGN and SUBMIT_REVIEW are given in proto, so every other path shows its
        // default.
        shell("setServerInfo", "{domain:'" + server.getBaseUrl() + "', proto:{GET_SIGN:'/s', SUBMIT_REVIEW:'/r'}}");
        ServerInfo info = AppSession.getInstance().serverInfo;
        assertEquals(server.getBaseUrl(), info.getDomain());
        // With no attach domain given, the attach domain falls back to the domain.
        assertEquals(server.getBaseUrl(), info.getAttachDomain());
        assertEquals("/s", info.getPathGetSign());
        assertEquals("/r", info.getPathSubmitReview());
        // Paths not given fall back: notify to empty, add-study-log to the app's own study-log
        // path, and the attach code to 00001.
        assertEquals("", info.getPathNotify());
        assertEquals("00001", info.getAttachCode());
        assertEquals(FlyServer.ADD_STUDY_LOG, info.getPathAddStudyLog());
    }

    @Test
    public void pagePreparedAndSplashEndSendSplashVideoEndThenLaunch() throws Exception {
        startMain(true);
        SplashView splash = find(activity.findViewById(R.id.fl_mask), SplashView.class);
        View cloud = activity.findViewById(R.id.cloud_anim);
        // The cloud is shown first so that the page-prepared command has something to hide.
        OverlayManager.getInstance().startCloud(null);
        shell("action_page_prepared", "{}");
        // Page prepared takes the cloud away, but no launch may go out while the splash video is
        // still playing.
        later(() -> cloud.getVisibility() == View.GONE);
        assertNull(lastSent("launch"));

        // Ending the splash video through its completion listener is what lets the launch go out.
        shadowOf(find(splash, VideoView.class)).getOnCompletionListener().onCompletion(null);
        idle();
        // The engine is first told of the status event splashVideoEnd, then sent launch with an
        // empty msgid and type animationEnd.
        JSONObject notice = reply("noticeFlyLaya").getJSONObject("data");
        assertEquals(LayaNoticeType.status.getType(), notice.getString("type"));
        assertEquals(LayaEvent.splashVideoEnd.getCode(), notice.getJSONObject("param").getInt("code"));
        JSONObject launch = reply("launch");
        assertEquals("", launch.getString("msgid"));
        // Ties the action name used in this test to the BridgeMessage.actionPagePrepared constant.
        assertEquals("action_page_prepared", FlyLayaCommunicator.create(BridgeMessage.actionPagePrepared).getAction());
        assertEquals("animationEnd", launch.getJSONObject("data").getString("type"));
        // Once it has ended, the splash view is removed from the mask.
        assertNull(splash.getParent());
    }

    @Test
    public void crossShowRepliesAfterTheCloudEntersAndHideTakesItAway() throws Exception {
        startMain(true);
        View cloud = activity.findViewById(R.id.cloud_anim);
        // show makes the cloud visible at once, but crossResult is only sent after the enter
        // animation, hence the later wait.
        shell("cross", "{action:'show'}");
        assertEquals(View.VISIBLE, cloud.getVisibility());
        later(() -> lastSent("crossResult") != null);
        assertEquals("m-cross", reply("crossResult").getString("msgid"));

        shell("cross", "{action:'hide'}");
        later(() -> cloud.getVisibility() == View.GONE);

        // A second exit request while the exit plays is told when it ends; so is an exit that an
        // enter callback asks for.
        shell("cross", "{action:'show'}");
        // The second show's answer is the second crossResult on record.
        later(() -> sent("crossResult").size() == 2);
        // Reads the private cloudAnimator field so that its animations can be called directly.
        CloudAnimationController clouds = ReflectionHelpers.getField(OverlayManager.getInstance(), "cloudAnimator");
        List<String> ended = new ArrayList<>();
        // stopCloud starts an exit, so the exit asked for next arrives while one is playing, and
        // its callback must still run when it ends.
        OverlayManager.getInstance().stopCloud();
        clouds.playExitAnimation(() -> ended.add("again"));
        later(() -> cloud.getVisibility() == View.GONE);
        assertEquals(List.of("again"), ended);
        // An exit asked for from inside the enter callback must also run to its end and call back,
        // which brings ended to two entries.
        clouds.playEnterAnimation(0, () -> clouds.playExitAnimation(() -> ended.add("exit")));
        later(() -> ended.size() == 2);
    }

    @Test
    public void courseOpenLoadsTheFirstItemShutsTheH5UiAndTheCoursePageLoads() throws Exception {
        startMain(true);
        // Two courses are opened, but only the first, lesson 7, becomes the session's init params.
        shell("course", "{type:'open', param:[" + course(7, 0) + "," + course(8, 0) + "]}");
        later(() -> lastSent("action_shutdown_h5_ui") != null);
        JSONObject shutdown = reply("action_shutdown_h5_ui");
        assertEquals("", shutdown.getString("msgid"));
        // The shutdown request asks for returnToMain 0 and carries an empty msgid rather than that
        // of a command.
        assertEquals(0, shutdown.getJSONObject("data").getInt("returnToMain"));
        assertEquals(7, LayaSessionManager.getInstance().dataStore.getInitParams().getLessonId());

        // Once H5 confirms the shutdown, the engine is pointed at the first course's index.js
        // under the resource path, with loadResMode=1 in the URL.
        shell("action_shutdown_h5_ui", "{}");
        String href = "window.location.setHref('file://" + FlyFileUtils.getResourcePath("course/7/index.js");
        waitUntil(() -> ConchJNI.scripts.stream().anyMatch(js -> js.startsWith(href) && js.contains("loadResMode=1")));

        // A temp course goes to the pending list and leaves the loaded lesson, 7, in place.
        shell("course", "{type:'temp', param:[" + course(9, 0) + "]}");
        assertEquals(9, LayaSessionManager.getInstance().dataStore.getPendingCourseList().getJSONObject(0).getInt("lessonId"));
        assertEquals(7, LayaSessionManager.getInstance().dataStore.getInitParams().getLessonId());
    }

    @Test
    public void courseOpenOfACourseReviewOpensTheReviewScreen() throws Exception {
        startMain(true);
        // reviewType 1 marks a course review, so opening it shows ReviewFragment titled with the
        // course name, here lesson 5.
        shell("course", "{type:'open', param:[" + course(5, 1) + "]}");
        later(() -> activity.getTopFragment() instanceof ReviewFragment);
        assertEquals("lesson 5", ((ReviewFragment) activity.getTopFragment()).getArguments().getString("reviewTitle"));
    }

    @Test
    public void reloadHidesTheLoadingBar() throws Exception {
        startMain(true);
        ViewGroup mask = activity.findViewById(R.id.fl_mask);
        int before = mask.getChildCount();
        // The loading bar adds exactly one child to the mask, and reload must take it away again.
        OverlayManager.getInstance().showLoadingBar();
        assertEquals(before + 1, mask.getChildCount());
        shell("reload", "{}");
        assertEquals(before, mask.getChildCount());
    }

    @Test
    public void helloTellsWifiFromOtherNetworks() throws Exception {
        startMain(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi network answers value 1 and a connected LTE mobile network value 2; the
        // classify field is echoed back.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shell("hello", "{classify:'1'}");
        assertEquals(1, reply("helloResult").getJSONObject("data").getInt("value"));
        assertEquals("1", reply("helloResult").getJSONObject("data").getString("classify"));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // Starts from an empty engine record so that the helloResult read next is the
        // mobile-network answer.
        ConchJNI.scripts.clear();
        shell("hello", "{classify:'1'}");
        assertEquals(2, reply("helloResult").getJSONObject("data").getInt("value"));
    }

    @Test
    public void storageSizesClearsAPathAndDeviceSpace() throws Exception {
        startMain(true);
        // pictureBook/b1 holds 300 + 200 bytes, so the folder counts as 500, the single video file
        // as 70 and the path that does not exist as 0.
        write("pictureBook/b1/p.png", 300);
        write("pictureBook/b1/q.png", 200);
        write("video/v.mp4", 70);
        shell("storage", "{type:1, path:['pictureBook/b1', 'video/v.mp4', 'none']}");
        JSONObject data = reply("storageResult").getJSONObject("data");
        assertEquals("[500,70,0]", data.getJSONArray("value").toString());
        assertEquals(1, data.getInt("code"));
        assertEquals(1, data.getInt("type"));

        ConchJNI.scripts.clear();
        // Type 2 with day 0 removes the listed folder and leaves paths not listed, such as the
        // video, alone.
        shell("storage", "{type:2, path:['pictureBook/b1'], day:0}");
        assertEquals(1, reply("storageResult").getJSONObject("data").getInt("code"));
        assertFalse(new File(FlyFileUtils.getResourcePath("pictureBook/b1")).exists());
        assertTrue(new File(FlyFileUtils.getResourcePath("video/v.mp4")).exists());

        // Registers 1000 blocks, 300 free and 250 available for the data directory; at 4096 bytes
        // a block, total is 1000 × 4096 and used is (1000 − 250) × 4096, so used counts available
        // blocks, not free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        ConchJNI.scripts.clear();
        shell("storage", "{type:3}");
        data = reply("storageResult").getJSONObject("data");
        assertEquals(1000L * 4096, data.getLong("total"));
        assertEquals(750L * 4096, data.getLong("used"));
        assertEquals(3, data.getInt("type"));
    }

    @Test
    public void mateMakesTheFolderUnderTempCache() throws Exception {
        startMain(true);
        // Creates dir under the temp cache and replies its full path ending with a separator.
        shell("mate", "{type:1, param:{dir:'draw/p1'}}");
        JSONObject data = reply("mateResult").getJSONObject("data");
        String fullPath = data.getJSONObject("param").getString("fullPath");
        assertEquals(FlyFileUtils.getTempCachePath("draw/p1") + File.separator, fullPath);
        assertTrue(new File(fullPath).isDirectory());
        assertEquals(1, data.getInt("code"));
        assertEquals(1, data.getInt("type"));
    }

    @Test
    public void uploadPutsTheFileOnOssAndRepliesItsId() throws Exception {
        startMain(true);
        ossOnServer();
        File file = new File(activity.getCacheDir(), "answer.wav");
        Files.write(file.toPath(), "wav bytes".getBytes(StandardCharsets.UTF_8));
        // The token is JSON inside a JSON string: each \\\" in the source becomes \" in the
        // command text, which the parser turns back into a quote, so ossToken arrives as a string
        // holding JSON.
        String token = "{\\\"Credentials\\\":{\\\"AccessKeyId\\\":\\\"STS.k\\\",\\\"AccessKeySecret\\\":\\\"s\\\","
                + "\\\"SecurityToken\\\":\\\"t\\\",\\\"Expiration\\\":\\\"2099-01-01T00:00:00Z\\\"}}";
        shell("upload", "{resPath:'" + file.getPath() + "', param:{ossToken:\"" + token
                + "\", bucket:'fly-answer', region:'oss-cn-hangzhou', path:'rec/answer.wav', id:'42'}}");
        // The reply gives returnCode 0, the original resPath, the caller's id and status 1, and
        // the server holds the bytes under the given path.
        JSONObject data = reply("uploadResult").getJSONObject("data");
        assertEquals(0, data.getInt("returnCode"));
        assertEquals(file.getPath(), data.getString("resPath"));
        assertEquals("42", data.getJSONObject("param").getString("id"));
        assertEquals(1, data.getJSONObject("param").getInt("status"));
        assertArrayEquals("wav bytes".getBytes(StandardCharsets.UTF_8), server.objects.get("rec/answer.wav"));

        ConchJNI.scripts.clear();
        // A resPath that does not exist answers returnCode 300 with status 0 and an error message.
        shell("upload", "{resPath:'" + file.getPath() + ".gone', param:{ossToken:\"" + token
                + "\", bucket:'fly-answer', region:'oss-cn-hangzhou', path:'rec/gone.wav', id:'43'}}");
        data = reply("uploadResult").getJSONObject("data");
        assertEquals(300, data.getInt("returnCode"));
        assertEquals(0, data.getJSONObject("param").getInt("status"));
        assertEquals("文件不存在！", data.getString("msg"));
    }

    @Test
    public void clipboardCopiesAndReadsBackAndRefusesEmptyText() throws Exception {
        startMain(true);
        // Type 1 copies value to the system clipboard, and type 2 reads it back.
        shell("clipboard", "{type:1, value:'invite 8812'}");
        assertEquals(1, reply("clipboardResult").getJSONObject("data").getInt("code"));
        assertEquals("invite 8812", ClipboardUtils.getText().toString());

        ConchJNI.scripts.clear();
        shell("clipboard", "{type:2}");
        JSONObject data = reply("clipboardResult").getJSONObject("data");
        assertEquals("invite 8812", data.getString("value"));
        assertEquals(2, data.getInt("type"));

        ConchJNI.scripts.clear();
        // Empty text is refused with code 2 and a message, and the clipboard keeps the earlier
        // text.
        shell("clipboard", "{type:1, value:''}");
        data = reply("clipboardResult").getJSONObject("data");
        assertEquals(2, data.getInt("code"));
        assertEquals("粘贴内容不能为空", data.getString("msg"));
        assertEquals("invite 8812", ClipboardUtils.getText().toString());
    }

    @Test
    public void courseTrackIsSetAndCleared() throws Exception {
        startMain(true);
        // startCourseTrack fills Analytics.currentCourse from module and subModule, and
        // clearCourseTrack sets it back to null.
        shell("startCourseTrack", "{module:'math', subModule:'lesson', studyType:1, courseType:2, reviewType:0}");
        assertEquals(1, reply("startCourseTrackResult").getJSONObject("data").getInt("code"));
        assertEquals("math", Analytics.currentCourse.getModule());
        assertEquals("lesson", Analytics.currentCourse.getSubModule());

        shell("clearCourseTrack", "{}");
        assertEquals(1, reply("clearCourseTrackResult").getJSONObject("data").getInt("code"));
        assertNull(Analytics.currentCourse);
    }

    @Test
    public void openWebViewRepliesAtOnceAndWithThePageResultWhenItCloses() throws Exception {
        startMain(true);
        // needResult true asks for a second reply when the page closes; the first reply, act 1,
        // comes at once.
        shell("openWebView", "{url:'https://h5.example/pay', orientation:'vertical', needResult:true, param:{order:'A 1'}}");
        JSONObject data = reply("openWebViewResult").getJSONObject("data");
        assertEquals(1, data.getInt("act"));
        assertEquals(1, data.getInt("code"));

        // The page is started from the activity the bridge holds, so the started intent is looked
        // for there.
        Activity caller = bridgeActivity();
        ShadowActivity.IntentForResult started = startedFrom(caller);
        Intent intent = started.intent;
        // param is appended to url as a query string, with the space in A 1 encoded as %20.
        assertEquals("https://h5.example/pay?order=A%201", intent.getStringExtra("WebUrl"));
        assertEquals("vertical", intent.getStringExtra("Orientation"));
        // Builds the web page from the same intent, to check that it refuses mixed content and to
        // drive its close.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) page.findViewById(R.id.webView)).getSettings().getMixedContentMode());
        // Calls setResult(true) on the page's jslistener interface, as a script in the page would.
        Object jsListener = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getJavascriptInterface("jslistener");
        ReflectionHelpers.callInstanceMethod(jsListener, "setResult", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        page.findViewById(R.id.backBtn).performClick();
        assertTrue(page.isFinishing());
        // Robolectric does not hand a finished activity's result back by itself, so it is
        // delivered to the caller here; this produces the second reply, act 2 with code 3.
        shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        data = reply("openWebViewResult").getJSONObject("data");
        assertEquals(2, data.getInt("act"));
        assertEquals(3, data.getInt("code"));
    }

    @Test
    public void localDataIsKeptOnDiskOrInMemoryAndAMissingKeyAnswers300() throws Exception {
        startMain(true);
        // Values stored with type disk and with type app are kept apart, as the lookup below
        // shows.
        shell("setLocalData", "{key:'user', type:'disk', value:{id:7, name:'Mia'}}");
        JSONObject data = reply("setLocalDataResult").getJSONObject("data");
        assertEquals(0, data.getInt("returnCode"));
        assertEquals("user", data.getString("key"));
        shell("setLocalData", "{key:'tab', type:'app', value:{index:2}}");

        shell("getLocalData", "{key:'user', type:'disk'}");
        data = reply("getLocalDataResult").getJSONObject("data");
        assertEquals("Mia", data.getJSONObject("value").getString("name"));
        assertEquals(0, data.getInt("returnCode"));
        shell("getLocalData", "{key:'tab', type:'app'}");
        assertEquals(2, reply("getLocalDataResult").getJSONObject("data").getJSONObject("value").getInt("index"));

        // tab was stored with type app, so a disk lookup finds nothing: returnCode 300, an empty
        // value and the key echoed back.
        shell("getLocalData", "{key:'tab', type:'disk'}");
        data = reply("getLocalDataResult").getJSONObject("data");
        assertEquals(300, data.getInt("returnCode"));
        assertEquals("", data.getString("value"));
        assertEquals("tab", data.getString("key"));
    }

    @Test
    public void requestOpenViewShowsTheNativeViewsAndLeavesOthersToH5() throws Exception {
        startMain(true);
        // The app draws this subModule itself, so it answers type native and adds a
        // CourseCompleteDialog to the mask.
        shell("requestOpenView", "{module:'course', subModule:'zongjielvdong_complete_view'}");
        JSONObject data = reply("requestOpenViewResult").getJSONObject("data");
        assertEquals("native", data.getString("type"));
        assertEquals("course", data.getString("module"));
        assertEquals("zongjielvdong_complete_view", data.getString("subModule"));
        assertEquals(0, data.getInt("returnCode"));
        ViewGroup mask = activity.findViewById(R.id.fl_mask);
        assertTrue(find(mask, CourseCompleteDialog.class) != null);

        int views = mask.getChildCount();
        JSONArray thinkData = new JSONArray();
        // Eight abilities whose codes are in no order; type alternates 1 and 2 and value is i × 10
        // as a string, so the third item has code 10, type 1 and value 20.
        int[] codes = {6, 11, 10, 8, 4, 12, 0, 2};
        for (int i = 0; i < codes.length; i++) {
            thinkData.put(new JSONObject().put("code", codes[i]).put("name", "ability" + i).put("type", i % 2 + 1).put("value", "" + i * 10));
        }
        shell("requestOpenView", "{module:'test', subModule:'zhuanticeping_report_radar_view', param:{thinkData:" + thinkData + "}}");
        assertEquals("native", reply("requestOpenViewResult").getJSONObject("data").getString("type"));
        // The radar view is drawn natively too and adds one child to the mask.
        assertEquals(views + 1, mask.getChildCount());

        ConchJNI.scripts.clear();
        // A subModule the app does not draw is left to H5.
        shell("requestOpenView", "{module:'course', subModule:'other_view'}");
        assertEquals("H5", reply("requestOpenViewResult").getJSONObject("data").getString("type"));
    }

    @Test
    public void requestDataPostsThroughTheAppAndRepliesTheResponse() throws Exception {
        startMain(true);
        // The request reaches the server through the app, and the reply carries code 200 in its
        // param.
        shell("requestData", "{domain:'" + server.getBaseUrl() + "', path:'" + FlyServer.ADD_STUDY_LOG
                + "', param:{lessonId:'L3', learnTime:42}, headers:{Authorization:'Bearer u1'}}");
        JSONObject param = reply("responseData").getJSONObject("data").getJSONObject("param");
        assertEquals(200, param.getInt("code"));
        assertEquals("L3", server.studyLogs.get(0).get("lessonId").getAsString());
        assertEquals(42, server.studyLogs.get(0).get("learnTime").getAsInt());
        // The headers sent with the request are also kept in the session's server info.
        assertEquals("Bearer u1", AppSession.getInstance().serverInfo.getHeaders().Authorization);
    }

    /**
     * Builds one H5 course item in the lenient form org.json accepts, with unquoted keys and
     * single-quoted strings; reviewType 1 makes it a review, and its name reads lesson N.
     */
    private static String course(int lessonId, int reviewType) {
        return "{chapterId:3, lessonId:" + lessonId + ", status:0, studyType:1, courseType:2, reviewType:" + reviewType
                + ", star:3, currentStar:1, startPage:1, endPage:9, courseName:'lesson " + lessonId
                + "', url:'course/" + lessonId + "/index.js'}";
    }

    /**
     * Writes a zero-filled file of size bytes under the resource path, creating the parent folders
     * first.
     */
    private static void write(String resourcePath, int size) throws Exception {
        File file = new File(FlyFileUtils.getResourcePath(resourcePath));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /** The activity the shell bridge works with: the first MainActivity of this JVM, as the session keeps it. */
    private static Activity bridgeActivity() {
        // Reads the private activity field of the session's data store.
        return ReflectionHelpers.getField(LayaSessionManager.getInstance().dataStore, "activity");
    }

    /** What the activity started for a result, as its own instrumentation recorded it. */
    private static ShadowActivity.IntentForResult startedFrom(Activity activity) {
        // Reads the activity's own mInstrumentation by reflection and asks its shadow for the next
        // activity started for a result.
        ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.getField(activity, "mInstrumentation"));
        return ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
    }
}
