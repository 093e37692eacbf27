/*
 * Receives the messages that the H5/Laya layer posts on RxBus under "flyMsgLaya" and routes each
 * one, by its BridgeMessage type, to a handler that answers through FlyLayaCommunicator. Each
 * handler reads the "data" object from the message params and builds a reply whose action is
 * usually the matching *Result message. It then calls into the course handler, VideoController,
 * OverlayManager, the user view model, Analytics or MmkvCache. Asynchronous work such as payment,
 * login, sharing, image picking and HTTP requests replies from callbacks, some through one-shot
 * RxBus listeners that unregister themselves. sendReply stamps the request's message id on each
 * reply, while sendMessage sends native-initiated messages such as the launch animationEnd notice,
 * which is gated on both onPagePrepared and notifySplashReady.
 */
package com.evlelor.fly.laya.bridge;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SDCardUtils;
import com.google.gson.JsonObject;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.base.BaseMarker;
import com.evlelor.fly.bean.CourseTrackInfo;
import com.evlelor.fly.bean.EvaluationReportBean;
import com.evlelor.fly.bean.WechatLoginResult;
import com.evlelor.fly.bean.WechatPayResult;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.controller.AudioPlayer;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.core.common.ResultCallback;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.communicator.FlyLayaCommunicator;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.constant.CacheAction;
import com.evlelor.fly.laya.constant.LayaEvent;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.activity.WebViewActivity;
import com.evlelor.fly.ui.view.animation.AnimationEndCallback;
import com.evlelor.fly.util.Analytics;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.util.PermissionUtils;
import com.evlelor.fly.util.PhotoLauncher;
import com.evlelor.fly.util.RequestUtils;
import com.evlelor.fly.view_model.UserViewModel;
import com.m7.imkfsdk.chat.listener.ChatInitListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the activity and course handler that the handlers use. Because the constructor registers
 * the RxBus listener, each instance starts receiving messages as soon as it is built.
 */
public class LayaBridge extends BaseMarker {

    /**
     * Set by subscribeSplashEnd, which subscribes only while this field is null; nothing in this
     * class sets it back to null.
     */
    private Disposable splashSubscription;

    /**
     * Emits on notifySplashReady. As a BehaviorSubject it replays its latest emission to a later
     * subscriber, so the splash end is handled whether the ready signal comes before or after the
     * page-prepared message.
     */
    private io.reactivex.subjects.BehaviorSubject<Object> subject = io.reactivex.subjects.BehaviorSubject.create();

    private MainActivity activity;
    private LayaCourseHandler courseHandler;


    public LayaBridge(MainActivity activity, LayaCourseHandler courseHandler) {
        this.activity = activity;
        this.courseHandler = courseHandler;
        // Registers this instance as owner of the "flyMsgLaya" listener. Handlers that touch views
        // post that work to the main thread with ThreadUtils.runOnUiThread instead of doing it
        // inline here.
        RxBus.getInstance().register(this, "flyMsgLaya", new RxBus.RxBusListener<ReceivedMessage>() {
            @Override
            public void onEvent(ReceivedMessage message) {
                // Calls setCallJSEnable(true) on the class of the same simple name in the parent
                // package, for every incoming message, including types that have no case below.
                com.evlelor.fly.laya.LayaBridge.setCallJSEnable(true);
                BridgeMessage msg = message.callEnum;
                // actionLog messages are not logged here because logAction writes them at debug
                // level; every other message is logged at info level before dispatch.
                if (!msg.equals(BridgeMessage.actionLog)) {
                    Log.i("FlyLayaBridgTONative", message.toString());
                }
                // Each case hands the message to one handler. initH5 and setServerInfo go straight
                // to the course handler, and types with no case fall to default and get no reply.
                switch (msg) {
                    case initH5:
                        courseHandler.sendInitResult(message);
                        break;
                    case setServerInfo:
                        courseHandler.applyServerConfig(message);
                        break;
                    case actionPagePrepared:
                        onPagePrepared();
                        break;
                    case wechat:
                        handleWechat(message, activity);
                        break;
                    case download:
                        handleDownload(message);
                        break;
                    case course:
                        handleCourse(message, activity);
                        break;
                    // Both shutdown variants reach handleShutdownUi, but only
                    // action_shutdown_h5_ui reloads the page; the _success variant is accepted and
                    // does nothing.
                    case action_shutdown_h5_ui_success:
                    case action_shutdown_h5_ui:
                        handleShutdownUi(message);
                        break;
                    case media:
                        handleMedia(message);
                        break;
                    case reload:
                        // reload only hides the loading bar on the main thread and sends no reply.
                        ThreadUtils.runOnUiThread(OverlayManager.getInstance()::hideLoadingBar);
                        break;
                    case share:
                        handleShare(message);
                        break;
                    case pay:
                        handlePay(message);
                        break;
                    case customer:
                        handleCustomer(message);
                        break;
                    case image:
                        handleImage(message);
                        break;
                    case clipboard:
                        handleClipboard(message);
                        break;
                    case eventTrack:
                        handleEventTrack(message);
                        break;
                    case startCourseTrack:
                        handleStartCourseTrack(message);
                        break;
                    case clearCourseTrack:
                        handleClearCourseTrack(message);
                        break;
                    case openWebView:
                        handleOpenWebView(message);
                        break;
                    case getLocalData:
                        handleGetLocalData(message);
                        break;
                    case setLocalData:
                        handleSetLocalData(message);
                        break;
                    case requestOpenView:
                        handleRequestOpenView(message);
                        break;
                    case actionLog:
                        logAction(message);
                        break;
                    case requestData:
                        handleRequestData(message);
                        break;
                    case cross:
                        handleCross(message, activity);
                        break;
                    case soundRecording:
                        handleSoundRecording(message);
                        break;
                    case upload:
                        handleUpload(message);
                        break;
                    case storage:
                        handleStorage(message);
                        break;
                    case hello:
                        handleHello(message);
                        break;
                    case mate:
                        handleMate(message);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Stops the cloud overlay on the main thread, then waits on the splash subject, so the launch
     * animationEnd message also needs notifySplashReady to have been called.
     */
    private void onPagePrepared() {
        ThreadUtils.runOnUiThread(() -> stopAppAnimation());
        subscribeSplashEnd();
    }

    private static void stopAppAnimation() {
        OverlayManager.getInstance().stopCloud();
    }

    private void handleShutdownUi(ReceivedMessage message) {
        if (message.callEnum == BridgeMessage.action_shutdown_h5_ui) {
            courseHandler.loadLayaPageAsync();
        }
    }

    /**
     * type "open" loads the course list from data.param at once, while "temp" only stores it as
     * pending in the course handler. Any other type does nothing, and no reply is sent from here.
     */
    private void handleCourse(ReceivedMessage message, MainActivity activity) {
        JSONObject data = message.getParams().optJSONObject("data");
        JSONArray param = data.optJSONArray("param");
        String type = data.optString("type");
        if (type.equals("open")) {
            courseHandler.loadCourseList(param);
        } else if (type.equals("temp")) {
            courseHandler.setPendingCourseList(param);
        }
    }

    /**
     * Builds a downloadResult reply tagged with data.type and passes it, with the original
     * message, to the course-handler method chosen by type; this method sends nothing itself.
     */
    private void handleDownload(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String type = data.optString("type");
        String path = data.optString("path");
        JSONArray param = data.optJSONArray("param");
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.downloadResult);
        communicator.addDataProperty("type", type);
        if (type.equals("course")) {
            // Course zips always report path "course" whatever data.path says, whereas picture
            // books echo data.path.
            communicator.addDataProperty("path", "course");
            courseHandler.startZipDownload(communicator, param, message);
        } else if (type.equals("pictureBook")) {
            communicator.addDataProperty("path", path);
            courseHandler.startZipDownload(communicator, param, message);
        } else if (type.equals("video")) {
            communicator.addDataProperty("path", path);
            String targetDir = path;
            // Strips one leading slash so the target directory is relative: "/video/a" becomes
            // "video/a", and "//x" becomes "/x".
            if (targetDir.startsWith("/")) {
                targetDir = targetDir.substring(1);
            }
            courseHandler.startPathDownload(communicator, param, message, targetDir);
        } else if (type.equals("module")) {
            // Module downloads read their list from data.resources rather than data.param.
            JSONArray resources = data.optJSONArray("resources");
            communicator.addDataProperty("path", path);
            courseHandler.startResourceDownload(communicator, resources, message);
        } else if (type.equals("apk")) {
            String url = data.optString("url");
            String fileName = data.optString("fileName");
            // apk downloads take a single url and fileName, and their reply gets no path property.
            courseHandler.startSingleDownload(communicator, message, url, fileName);
        } else if (type.equals("cancel")) {
            // cancel passes data.param to cancelTask; nothing is sent from this branch.
            courseHandler.cancelTask(param);
        }
    }

    /**
     * "show" starts the cloud overlay and replies only when its animation ends, while "hide" stops
     * it with no reply. Both run on the main thread, and any other action is ignored.
     */
    private void handleCross(ReceivedMessage message, MainActivity activity) {
        JSONObject data = message.getParams().optJSONObject("data");
        String action = data.optString("action");
        if (action.equals("show")) {
            ThreadUtils.runOnUiThread(() -> showViewThenReply(message));
        } else if (action.equals("hide")) {
            ThreadUtils.runOnUiThread(() -> hideAppView());
        }
    }

    /**
     * The crossResult reply is created inside the animation-end callback, so the H5 side hears
     * nothing until the cloud animation has finished.
     */
    private void showViewThenReply(ReceivedMessage message) {
        OverlayManager.getInstance().startCloud(new AnimationEndCallback() {
            @Override
            public void endAnimation() {
                FlyLayaCommunicator communicator = FlyLayaCommunicator.create();
                communicator.setAction(BridgeMessage.crossResult.toString());
                sendReply(communicator, message);
            }
        });
    }

    private static void hideAppView() {
        OverlayManager.getInstance().stopCloud();
    }


    /**
     * type 1 starts recording. Any other value stops it, including a missing type, which optInt
     * reads as 0. The soundRecordingResult reply is sent right after the start or stop call
     * returns, with the type echoed.
     */
    private void handleSoundRecording(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type");


        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.soundRecordingResult);
        communicator.addDataProperty("type", type);
        if (type==1) {
            VideoController.getInstance().startRecord(communicator, message);
        }else {
            VideoController.getInstance().stopRecord(communicator);

        }

        sendReply(communicator, message);
    }

    private void handleUpload(ReceivedMessage message) {

        // The uploadResult communicator is handed with the original message to uploadResultFile;
        // nothing is sent from this method.
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.uploadResult);
        courseHandler.uploadResultFile(communicator, message);
    }


    private void handleMedia(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String type = data.optString("type");
        String action = data.optString("action");
        String url = data.optString("url");
        // value is the seek position for seekTo, and reads as 0 when absent.
        int time = data.optInt("value", 0);
        int loop = data.optInt("loops", 1);
        // Only loops 0 turns looping on. The default 1, or a count such as 3, becomes false,
        // because only a boolean is passed on.
        boolean loops = loop == 0;
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.mediaResult);
        communicator.addDataProperty("type", type);
        String audioPath = url;
        // A relative url is resolved under laya/fly, so "a/b.mp3" becomes "laya/fly/a/b.mp3" with
        // the platform separator, while network urls pass through unchanged. Video playback below
        // uses the raw url, not this path.
        if (!URLUtil.isNetworkUrl(url)){
            audioPath = "laya" +File.separator + "fly"+File.separator + url;

        }
        if (type.equals("audio")) {
            // Replies mediaResult with action "complete" when the player reports prepared, or
            // "error" with its message. It is passed only to playMusic and seekTo, so the other
            // audio actions send no reply, except getDuration, which replies directly.
            AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
                @Override
                public void onPrepared() {
                    communicator.addDataProperty("action", "complete");
                    sendReply(communicator, message);
                }

                @Override
                public void onError(String msg) {
                    communicator.addDataProperty("action", "error");
                    communicator.addDataProperty("msg", msg);
                    sendReply(communicator, message);
                }
            };
            switch (action) {
                case "playSound":
                    VideoController.getInstance().playSound(audioPath);
                    break;
                case "stopSound":
                    VideoController.getInstance().stopSound(audioPath);
                    break;
                case "stopAllSound":
                    VideoController.getInstance().stopAllSounds();
                    break;
                case "playMusic":
                    VideoController.getInstance().playAudio(audioPath, loops, playerListener);
                    break;
                case "stopMusic":
                    VideoController.getInstance().stopAudio();
                    break;
                case "pauseMusic":
                    VideoController.getInstance().pauseAudio();
                    break;
                case "resumeMusic":
                    VideoController.getInstance().resumeAudio();
                    break;
                case "getDuration":
                    int duration = VideoController.getInstance().getAudioDuration(audioPath);
                    communicator.addDataProperty("action", "getDuration");
                    // The duration is divided by 1000 with integer division, so 65432 is sent as
                    // 65.
                    communicator.addDataProperty("value", duration / 1000);
                    sendReply(communicator, message);
                    break;
                case "seekTo":
                    VideoController.getInstance().playAudioFrom(time, audioPath, playerListener);
                    break;
                default:
                    break;
            }
        } else if (type.equals("video")) {
            // autoPlay and showControler default to true, and removeWhenEnd to false, when the H5
            // side omits them.
            boolean autoPlay = data.optBoolean("autoPlay", true);

            boolean showControler = data.optBoolean("showControler", true);
            boolean removeWhenEnd = data.optBoolean("removeWhenEnd", false);

            switch (action) {
                case "play":
                    // The overlay play mode, back-button visibility and auto-exit flag are set
                    // before playSource is called. Analytics then records a course start and
                    // listens for progress under the ZongJieLvDong study type.
                    OverlayManager.getInstance().setPlayMode(PageType.layaVideo);
                    OverlayManager.getInstance().setCanShowBack(showControler);
                    OverlayManager.getInstance().setAutoExitEnabled(removeWhenEnd);

                    Analytics.reportCourseStart();
                    Analytics.listenCourseProgress(StudyType.ZongJieLvDong.getCode());
                    VideoController.getInstance().playSource(url, autoPlay);
                    break;
                case "pause":
                    ThreadUtils.runOnUiThread(LayaBridge::pauseVideoPlayer);
                    break;
                case "stop":
                    ThreadUtils.runOnUiThread(LayaBridge::stopVideoPlayer);
                    // stopping also removes the video view
                case "remove":
                    ThreadUtils.runOnUiThread(LayaBridge::removeVideoView);
                    break;
            }
        }
    }



    private static void pauseVideoPlayer() {
        VideoController.getInstance().pause();
    }

    private static void stopVideoPlayer() {
        VideoController.getInstance().stop();
    }

    private static void removeVideoView() {
        OverlayManager.getInstance().resumeAfterBack();
    }

    /**
     * Only the "login" and "bind" types are handled; any other type is ignored with no reply.
     */
    private void handleWechat(ReceivedMessage message, MainActivity activity) {
        JSONObject data = message.getParams().optJSONObject("data");
        String type = data.optString("type");
        if ("login".equals(type) || "bind".equals(type)) {
            // A listener keyed "wechat_login_result_key" is registered before loginWithWechat
            // starts, so the result has a receiver when it arrives. On the first result it replies
            // with the wechat message's string form plus "Result", echoes the request type, and
            // unregisters itself.
            RxBus.getInstance().register("wechat_login_result_key", "wechat_login_result_key", new RxBus.RxBusListener<WechatLoginResult>() {
                @Override
                public void onEvent(WechatLoginResult wechatLoginResult) {
                    FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.wechat + "Result");
                    communicator.addDataProperty("accessCode", wechatLoginResult.getAuthCode());
                    communicator.addDataProperty("code", wechatLoginResult.getResultCode());
                    communicator.addDataProperty("appTypeCode", AppConstants.wxAppId);
                    communicator.addDataProperty("msg", wechatLoginResult.getResultMsg());
                    communicator.addDataProperty("type", type);
                    sendReply(communicator, message);
                    RxBus.getInstance().unregister("wechat_login_result_key");
                }
            });
            activity.getViewModel(UserViewModel.class).loginWithWechat(activity);
        }

    }

    /**
     * type defaults to 1 and isMirror to 0. The share listener fills code 1 on success, 2 on error
     * and 4 on cancel, and each outcome sends shareResult with the original message id.
     */
    private void handleShare(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        JSONObject param = data.optJSONObject("param");
        int type = data.optInt("type", 1);
        int isMirror = param.optInt("isMirror", 0);
        String title = param.optString("title");
        String desc = param.optString("desc");
        String thumbImage = param.optString("img");
        String webpageUrl = param.optString("url");

        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.shareResult);
        communicator.addDataProperty("type", type);
        activity.getViewModel(UserViewModel.class).share(activity, type, isMirror, webpageUrl,
                title, desc, thumbImage,
                new UMShareListener() {
                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        communicator.addDataProperty("code", 1);
                        communicator.addDataProperty("msg", "分享成功");
                        sendReply(communicator, message);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        communicator.addDataProperty("code", 2);
                        // An error whose message contains "2008" is answered with a fixed message
                        // instead of the raw one; other errors forward throwable.getMessage()
                        // unchanged.
                        if (throwable.getMessage().contains("2008")) {
                            communicator.addDataProperty("msg", "您未安装该APP，分享失败");
                        } else {
                            communicator.addDataProperty("msg", throwable.getMessage());
                        }
                        sendReply(communicator, message);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        communicator.addDataProperty("code", 4);
                        communicator.addDataProperty("msg", "用户取消");
                        sendReply(communicator, message);
                    }

                    // The start of sharing sends nothing; only the outcome callbacks reply.
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }
                });
    }

    /**
     * type 1 pays through WeChat and type 2 through Alipay. Any other value sends nothing, and
     * both paths reply payResult carrying the echoed type.
     */
    private void handlePay(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type", 1);
        String orderInfo = data.optString("orderInfo");
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.payResult);
        communicator.addDataProperty("type", type);
        if (type == 1) {
            // Registered before payWithWechat is called, as the login listener is, and
            // unregistered after the first result. The code and msg are copied from that result as
            // received.
            RxBus.getInstance().register("wechat_pay_result_key", "wechat_pay_result_key", new RxBus.RxBusListener<WechatPayResult>() {
                @Override
                public void onEvent(WechatPayResult wechatPayResult) {
                    communicator.addDataProperty("code", wechatPayResult.getResultCode());
                    communicator.addDataProperty("msg", wechatPayResult.getResultMsg());
                    communicator.addDataProperty("type", type);
                    sendReply(communicator, message);
                    RxBus.getInstance().unregister("wechat_pay_result_key");
                }
            });
            activity.getViewModel(UserViewModel.class).payWithWechat(activity, orderInfo);
        } else if (type == 2) {
            // Alipay reports through a direct callback instead of RxBus: code 1 on completion, or
            // code 2 with the message on error.
            activity.getViewModel(UserViewModel.class).payWithAlipay(activity, orderInfo, new ResultCallback() {
                @Override
                public void onComplete() {
                    communicator.addDataProperty("code", 1);
                    sendReply(communicator, message);
                }

                @Override
                public void onError(String msg) {
                    communicator.addDataProperty("code", 2);
                    communicator.addDataProperty("msg", msg);
                    sendReply(communicator, message);
                }
            });
        }
    }

    /**
     * Starts the customer-service chat and replies with the customer action itself, without a
     * Result suffix. The reply has code 1 when chat setup succeeds, or code 2 and the reason when
     * it fails.
     */
    private void handleCustomer(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String userName = data.optString("userName");
        String userId = data.optString("userId");
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.customer);
        activity.getViewModel(UserViewModel.class).startKefuChat(activity, userName, userId,
                new ChatInitListener() {
                    @Override
                    public void onInitSuccess() {
                        communicator.addDataProperty("code", 1);
                        sendReply(communicator, message);
                    }

                    @Override
                    public void onInitFailed(String s) {
                        communicator.addDataProperty("code", 2);
                        communicator.addDataProperty("msg", s);
                        sendReply(communicator, message);
                    }
                });
    }

    /**
     * type "disk" stores data.value through putJson and "app" through putMemory. Any other type
     * stores nothing, yet the reply still carries returnCode 0 and the key. data.value is read as
     * a JSON object, so a non-object value comes through as null.
     */
    private void handleSetLocalData(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.setLocalDataResult);
        JSONObject data = message.getParams().optJSONObject("data");
        String key = data.optString("key");
        String type = data.optString("type");
        JSONObject param = data.optJSONObject("value");
        if ("disk".equals(type)) {
            MmkvCache.getInstance().putJson(key, param);
        } else if ("app".equals(type)) {
            MmkvCache.getInstance().putMemory(key, param);
        }
        communicator.addDataProperty("returnCode", 0);
        communicator.addDataProperty("key", key);
        sendReply(communicator, message);
    }

    /**
     * Writes actionLog messages at debug level under their own tag; this is the output the
     * listener's info log leaves out.
     */
    private void logAction(ReceivedMessage message) {
        Log.d("FlyaLayaLog", message.toString());
    }

    /**
     * Posts data.param to domain and path joined with no separator added: domain "api" with path
     * "/v1/x" gives "api/v1/x". Either callback replies with responseData.
     */
    private void handleRequestData(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String path = data.optString("path");
        String domain = data.optString("domain");
        JSONObject param = data.optJSONObject("param");
        JSONObject headers = data.optJSONObject("headers");
        String url = domain + path;

        // The headers go to the session's server info first. Then, only when headers were
        // supplied, an empty layaRequest entry is added to the same object before the request is
        // made.
        AppSession.getInstance().serverInfo.setHeaders(headers);
        try {
            if (headers != null)
                headers.put("layaRequest", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestUtils.postRequest(url,headers, param, new RequestUtils.RequestCallback() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);
                    FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.responseData);
                    communicator.addDataProperty("param", json);
                    sendReply(communicator, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that does not parse as a JSON object is turned into an ErrorInfo and
                    // answered through onError, so the H5 side still gets a responseData reply.
                    onError(ErrorConverter.convert(e));
                }
            }

            @Override
            public void onError(ErrorConverter.ErrorInfo errorInfo) {
                // The failure reply wraps code and message in a Gson JsonObject under param,
                // matching the shape of the success reply.
                JsonObject paramJson = new JsonObject();
                paramJson.addProperty("code",errorInfo.code);
                paramJson.addProperty("message",errorInfo.message);
                FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.responseData);
                communicator.addDataProperty("param", paramJson);
                sendReply(communicator, message);
                Log.d("FlyLayaBridg NetUtils",errorInfo.toString());
            }
        });
    }

    /**
     * Two subModules are opened natively and reported with type "native"; any other is reported as
     * "H5". The reply always carries returnCode 0 and is sent at once, without waiting for the
     * views posted to the main thread.
     */
    private void handleRequestOpenView(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String module = data.optString("module");
        String subModule = data.optString("subModule");
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.requestOpenViewResult);
        communicator.addDataProperty("module", module);
        communicator.addDataProperty("returnCode", 0);
        communicator.addDataProperty("subModule", subModule);
        if ("zongjielvdong_complete_view".equals(subModule)) {
            ThreadUtils.runOnUiThread(LayaBridge::showCompleteView);

            communicator.addDataProperty("type", "native");
        } else if ("zhuanticeping_report_radar_view".equals(subModule)) {
            JSONObject param = data.optJSONObject("param");
            // The radar report is shown only when data.param exists, yet the reply says "native"
            // either way. When present, Gson converts the param into the report DTO, and its think
            // data goes to the overlay.
            if (param != null) {
                EvaluationReportBean.DataDTO entity =
                        GsonUtils.fromJson(param.toString(), EvaluationReportBean.DataDTO.class);
                ThreadUtils.runOnUiThread(() -> showEvaluationRadar(entity));
            }
            communicator.addDataProperty("type", "native");
        } else {
            communicator.addDataProperty("type", "H5");
        }
        sendReply(communicator, message);
    }


    private static void showCompleteView() {
        OverlayManager.getInstance().showCourseComplete();
    }

    private static void showEvaluationRadar(EvaluationReportBean.DataDTO entity) {
        OverlayManager.getInstance().showThinkReport(entity.getThinkData(), false);
    }

    /**
     * Reads from disk or memory according to type. If type is neither, or nothing is stored under
     * the key, the reply carries value "" and returnCode 300; otherwise it carries the stored
     * object and returnCode 0.
     */
    private void handleGetLocalData(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.getLocalDataResult);
        JSONObject data = message.getParams().optJSONObject("data");
        String type = data.optString("type");
        String key = data.optString("key");
        JSONObject value = null;
        if ("disk".equals(type)) {
            value = MmkvCache.getInstance().getJson(key);
        } else if ("app".equals(type)) {
            value = MmkvCache.getInstance().getMemory(key);
        }
        int returnCode = 0;
        if (value == null) {
            communicator.addDataProperty("value", "");
            returnCode = 300;
        } else {
            communicator.addDataProperty("value", value);
        }
        communicator.addDataProperty("key", key);
        communicator.addDataProperty("returnCode", returnCode);
        sendReply(communicator, message);
    }


    /**
     * type is matched against three CacheAction codes. An unmatched type replies with only the
     * type and no code.
     */
    private void handleStorage(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.storageResult);
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type");
        JSONArray path = data.optJSONArray("path");

        if (type == CacheAction.PathsSize.getCode()) {
            JSONArray sizeArray = new JSONArray();
            // Sizes come back in the same order as data.path, one per entry, and a missing path
            // array yields an empty array.
            for (int i = 0; path != null && i < path.length(); i++) {
                String item = path.optString(i);
                long folderSize = FlyFileUtils.getFileSize(item);
                sizeArray.put(folderSize);
            }
            communicator.addDataProperty("value", sizeArray);
            communicator.addDataProperty("code", 1);
        } else if (type == CacheAction.ClearCache.getCode()) {
            // day is passed with each path to clearCache and reads as 0 when absent.
            int day = data.optInt("day");
            for (int i = 0; path != null && i < path.length(); i++) {
                String item = path.optString(i);
                FlyFileUtils.clearCache(item, day);
            }
            communicator.addDataProperty("code", 1);
        } else if (type == CacheAction.DeviceSize.getCode()) {
            // used is total minus available internal storage, so a total of 64000 with 20000 free
            // reports 44000, in SDCardUtils' units.
            long free = SDCardUtils.getInternalAvailableSize();
            long total = SDCardUtils.getInternalTotalSize();
            long used = total - free;
            communicator.addDataProperty("used", used);
            communicator.addDataProperty("total", total);
            communicator.addDataProperty("code", 1);
        }
        communicator.addDataProperty("type", type);
        sendReply(communicator, message);
    }

    private void handleImage(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type");

        // Cropping is enabled only when isCrop is 1, using cropWidth and cropHeight, which read as
        // 0 when absent.
        int isCrop = data.optInt("isCrop");
        int cropWidth = data.optInt("cropWidth");
        int cropHeight = data.optInt("cropHeight");


        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.imageResult);
        communicator.addDataProperty("type", type);

        String[] permissions = null;

        // type 1 asks for storage only, and types 2 and 3 for storage and camera. Any other type
        // leaves permissions null when the request is made.
        if (type == 1) {
            permissions = new String[]{"STORAGE"};
        } else if (type == 2 || type == 3) {
            permissions = new String[]{"STORAGE", "CAMERA"};
        }

        PermissionUtils.requestPermissionWithCallback(new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // The picker opens only after the permissions are granted. Its result replies
                // imageResult with code 1 and the path, or code 2 and the error.
                PhotoLauncher.startPhotoActivity(activity, type,isCrop == 1, cropWidth, cropHeight,new PhotoLauncher.PhotoCallback() {

                    @Override
                    public void onSuccess(String path) {
                        communicator.addDataProperty("code", 1);
                        communicator.addDataProperty("path", path);
                        sendReply(communicator, message);
                    }

                    @Override
                    public void onFailure(String error) {
                        communicator.addDataProperty("code", 2);
                        communicator.addDataProperty("msg", error);
                        sendReply(communicator, message);
                    }
                });
            }

            @Override
            public void onDenied(List<String> acceptedPermissions, List<String> deniedPermissions) {
                // Denied permissions are mapped to group names. Storage is reported ahead of
                // camera when both are denied, and the reply is code 2 either way, with no msg if
                // neither group matches.
                List<String> deniedList = PermissionUtils.mapPermissionNames(deniedPermissions);
                if (deniedList.contains("STORAGE")) {
                    communicator.addDataProperty("msg", "缺少存储权限");
                } else if (deniedList.contains("CAMERA")) {
                    communicator.addDataProperty("msg", "缺少相机权限");
                }
                communicator.addDataProperty("code", 2);
                sendReply(communicator, message);
            }
        }, permissions);
    }

    /**
     * type 1 copies data.value and refuses an empty string with code 2, while type 2 returns the
     * current clipboard text. Any other type replies with only the type.
     */
    private void handleClipboard(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type");
        String value = data.optString("value");
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.clipboardResult);
        communicator.addDataProperty("type", type);
        if (type == 1) {
            //复制
            if (value.isEmpty()) {
                communicator.addDataProperty("code", 2);
                communicator.addDataProperty("msg", "粘贴内容不能为空");
            } else {
                ClipboardUtils.copyText(value);
                communicator.addDataProperty("code", 1);
            }
        } else if (type == 2) {
            //取出
            communicator.addDataProperty("code", 1);
            communicator.addDataProperty("value", ClipboardUtils.getText().toString());
        }
        sendReply(communicator, message);
    }

    /**
     * classify "1" reports the network type: value 1 on Wi-Fi, 2 otherwise. classify "2" asks the
     * course handler to count tasks for data.type and replies 1 when the count is above 0, 2 when
     * it is 0. Other classify values reply with only the classify.
     */
    private void handleHello(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.helloResult);
        JSONObject data = message.getParams().optJSONObject("data");
        String classify = data.optString("classify");
        String path = data.optString("path");
        if ("1".equals(classify)) {

            if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NETWORK_WIFI) {
                communicator.addDataProperty("value", 1);

            } else {
                communicator.addDataProperty("value", 2);
            }
        } else if ("2".equals(classify)) {
            String type = data.optString("type");
            JSONArray param = data.optJSONArray("param");
            int total = 0;
            // course and pictureBook both use countZipTasks. For "course" the if/else chain that
            // follows matches nothing, so the course count is kept.
            if (type.equals("course")) {
                total = courseHandler.countZipTasks(param);
            }
            if (type.equals("pictureBook")) {
                total =courseHandler.countZipTasks(param);
            } else if (type.equals("video")) {
                // Same single leading-slash trim as handleDownload, so the count uses the relative
                // directory that the video download uses.
                String targetDir = path;
                if (targetDir.startsWith("/")) {
                    targetDir = targetDir.substring(1);
                }
                total =courseHandler.countPathTasks(param, targetDir);
            } else if (type.equals("module")) {
                total = courseHandler.countResourceTasks(param);
            }
            communicator.addDataProperty("value", total > 0 ? 1 : 2);
        }
        communicator.addDataProperty("classify", classify);
        sendReply(communicator, message);
    }

    /**
     * Only type 1 is handled; other types send no reply. It makes sure a temp cache directory
     * named by param.dir exists and returns its full path.
     */
    private void handleMate(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.mateResult);
        JSONObject data = message.getParams().optJSONObject("data");
        int type = data.optInt("type");
        JSONObject param = data.optJSONObject("param");
        String dir = param.optString("dir");
        if (type == 1) {
            // The trailing separator is kept in the path and in fullPath. After createOrExistsDir,
            // a plain file found at the path is deleted and mkdirs is called, with code 1. Code 2
            // means nothing exists there.
            String path = FlyFileUtils.getTempCachePath(dir)+File.separator;
            FileUtils.createOrExistsDir(path);
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                    file.mkdirs();
                }
                communicator.addDataProperty("code", 1);
            } else {
                communicator.addDataProperty("code", 2);
            }
            JsonObject paramJson = new JsonObject();
            paramJson.addProperty("fullPath", path);
            communicator.addDataProperty("param", paramJson);
            communicator.addDataProperty("type", type);
            sendReply(communicator, message);
        }


    }

    /**
     * Reads every field that any event type may need, then forwards the ones for data.type to
     * Analytics. Known types reply code 1, while an unknown type still replies eventTrackResult,
     * without a code. time reads as 0 when absent.
     */
    private void handleEventTrack(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.eventTrackResult);
        JSONObject data = message.getParams().optJSONObject("data");
        String type = data.optString("type");
        String module = data.optString("module");
        String subModule = data.optString("subModule");
        String event = data.optString("event");
        String userId = data.optString("userId");
        String regTime = data.optString("regTime");
        String method = data.optString("method");
        String orderNo = data.optString("orderNo");
        String hbType = data.optString("hbType");
        String hbAmount = data.optString("hbAmount");
        String paymentType = data.optString("paymentType");
        String eventId = data.optString("eventId");
        String shareChannel = data.optString("shareChannel");
        int time = data.optInt("time");
        switch (type) {
            case "userInfo":
                Analytics.setUserInfo(userId, regTime);
                communicator.addDataProperty("code", 1);
                break;
            case "reportTime":
                Analytics.reportTimePoint(module, subModule, event, time);
                communicator.addDataProperty("code", 1);
                break;
            case "reportBehavior":
                Analytics.reportUserBehavior(module, subModule, event);
                communicator.addDataProperty("code", 1);
                break;
            case "reportDevice":
                Analytics.reportDevicePoint(module, subModule, event);
                communicator.addDataProperty("code", 1);
                break;
            case "startApp":
                Analytics.startApp(userId, method);
                communicator.addDataProperty("code", 1);
                break;
            case "register":
                Analytics.register(userId, method);
                communicator.addDataProperty("code", 1);
                break;
            case "completeOrder":
                Analytics.completeOrder(orderNo, hbType, hbAmount);
                communicator.addDataProperty("code", 1);
                break;
            case "purchase":
                Analytics.purchase(orderNo, paymentType, hbType, hbAmount, eventId);
                communicator.addDataProperty("code", 1);
                break;
            case "share":
                Analytics.share(shareChannel);
                communicator.addDataProperty("code", 1);
                break;
            case "report":
                Analytics.report(eventId);
                communicator.addDataProperty("code", 1);
                break;
        }
        sendReply(communicator, message);
    }


    /**
     * Sets the current analytics course from module, subModule and the three numeric types, each 0
     * when absent, and replies code 1 unconditionally.
     */
    private void handleStartCourseTrack(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.startCourseTrackResult);
        JSONObject data = message.getParams().optJSONObject("data");
        String module = data.optString("module");
        String subModule = data.optString("subModule");
        int studyType = data.optInt("studyType");
        int courseType = data.optInt("courseType");
        int reviewType = data.optInt("reviewType");
        communicator.addDataProperty("code", 1);
        Analytics.setCurrentCourse(new CourseTrackInfo(module, subModule, studyType, courseType, reviewType));
        sendReply(communicator, message);
    }

    /**
     * Clears the course set by startCourseTrack and replies code 1.
     */
    private void handleClearCourseTrack(ReceivedMessage message) {
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.clearCourseTrackResult);
        communicator.addDataProperty("code", 1);
        Analytics.clearCurrentCourse();
        sendReply(communicator, message);
    }

    /**
     * Each key of data.param is appended to the url as a query parameter, so "page" with {a:1}
     * becomes "page?a=1", with values taken as strings. A first reply with act 1 and code 1 goes
     * out right after the activity is started.
     */
    private void handleOpenWebView(ReceivedMessage message) {
        JSONObject data = message.getParams().optJSONObject("data");
        String url = data.optString("url");
        String orientation = data.optString("orientation");
        boolean needResult = data.optBoolean("needResult");
        JSONObject param = data.optJSONObject("param");
        if (param != null) {

            //创建迭代器
            Iterator<String> it = param.keys();
            //遍历JSONObject
            Uri.Builder builder = Uri.parse(url).buildUpon();
            while (it.hasNext()) {
                String key = it.next();
                String value = param.optString(key);

                builder.appendQueryParameter(key, value);
            }
            url = builder.toString();
        }
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create(BridgeMessage.openWebViewResult);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("WebUrl", url);
        intent.putExtra("Orientation", orientation);
        // The result callback reuses the same communicator, overwriting act and code, and sends it
        // again under the original message id.
        activity.startActivityWithCallback(intent, (requestCode, data1) -> {
            onWebViewResult(needResult, communicator, message, requestCode, data1);
        });
        communicator.addDataProperty("act", 1);
        communicator.addDataProperty("code", 1);
        sendReply(communicator, message);
    }

    /**
     * Replies only when the caller asked for a result and an Intent came back. act becomes 2, and
     * code is 3 when webViewResult is true or 4 when it is false or absent.
     */
    private static void onWebViewResult(boolean needResult, FlyLayaCommunicator communicator, ReceivedMessage message, int requestCode, Intent data) {
        if (needResult && data != null) {
            boolean result = data.getBooleanExtra("webViewResult", false);
            communicator.addDataProperty("act", 2);
            communicator.addDataProperty("code", result ? 3 : 4);
            sendReply(communicator, message);
        }
    }

    /**
     * Emits on the splash subject. Because the subject replays its latest value, calling this
     * before or after subscribeSplashEnd both lead to onSplashVideoEnd.
     */
    public void notifySplashReady(){
        subject.onNext("");
    }
    /**
     * Subscribes only while splashSubscription is null; later calls do nothing once it has been
     * assigned.
     */
    public void subscribeSplashEnd(){
        if (splashSubscription==null)
        splashSubscription =subject.subscribe(x-> {
            onSplashVideoEnd(x);
        });
    }
    /**
     * Disposes the subscription if it has been assigned and is still live. It then reports
     * splashVideoEnd to the session manager and sends a "launch" message with type animationEnd
     * through sendMessage, since it answers no request.
     */
    private void onSplashVideoEnd(Object ignored) throws Exception {
        if (splashSubscription!=null&&!splashSubscription.isDisposed()){
            splashSubscription.dispose();
        }
        LayaSessionManager.sendStatus(LayaEvent.splashVideoEnd);
        FlyLayaCommunicator communicator = FlyLayaCommunicator.create("launch");
        communicator.addDataProperty("type", "animationEnd");
        sendMessage(communicator);
    }

    /**
     * Copies the request's message id into the reply so the H5 side can tie it to the request that
     * carried that id. A null message gets an empty id, the same as sendMessage.
     */
    public static void sendReply(FlyLayaCommunicator communicator, ReceivedMessage resultMessage) {
        communicator.setMsgid(resultMessage != null ? resultMessage.getMsgId() : "");
        Log.d("FlyLayaBridgTOLaya", communicator.toString());
        communicator.send();
    }
    /**
     * Sends native-initiated messages with an empty id, since they answer no request; the log tag
     * is the same as for replies.
     */
    public static void sendMessage(FlyLayaCommunicator communicator){
        communicator.setMsgid("");
        Log.d("FlyLayaBridgTOLaya", communicator.toString());
        communicator.send();
    }
}
