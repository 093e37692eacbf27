/*
 * Connects screens to WeChat login and payment, Alipay payment, sharing, a customer chat SDK and
 * setup of bundled resources. WeChat failures caught before a request is sent go out on the RxBus
 * under fixed keys. Alipay starts on the UI thread, and its blocking payV2 call then runs on a new
 * thread that also invokes the caller's callback. Resource setup copies each asset zip, unzips it
 * and moves it into place. It counts the successes so that one final callback fires on the UI
 * thread after the last resource.
 */
package com.evlelor.fly.view_model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.base.BaseActivity;
import com.evlelor.fly.bean.PayResult;
import com.evlelor.fly.bean.WechatLoginResult;
import com.evlelor.fly.bean.WechatPayResult;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.core.common.ResultCallback;
import com.evlelor.fly.controller.DownloadUtils;
import com.evlelor.fly.util.FlyFileUtils;
import com.moor.imkf.requesturl.RequestUrl;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserViewModel extends BaseViewModel {

    public void loginWithWechat(final AppCompatActivity activity) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, AppConstants.wxAppId, false);
        wxapi.registerApp(AppConstants.wxAppId);
        // Only the not-installed case is posted from here; nothing that sendReq returns is read by
        // this method.
        if (!wxapi.isWXAppInstalled()) {
            postWechatLoginResult("您未安装该APP，登录失败");
        } else {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            // userinfo scope asks for profile access; state is a fixed string sent with the
            // request.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxapi.sendReq(req);
        }
    }

    public void payWithWechat(final AppCompatActivity activity, String data) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, AppConstants.wxAppId, false);
        wxapi.registerApp(AppConstants.wxAppId);
        if (!wxapi.isWXAppInstalled()) {
            postWechatPayResult("您未安装该APP，支付失败");
            return;
        }

        try {
            // data must be a JSON object with appid, partnerid, prepayid, noncestr, timestamp,
            // package and sign; getString throws on any missing key, so one absent field posts the
            // parameter error and no partial request is sent.
            JSONObject json = new JSONObject(data);
            final PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");
            wxapi.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
            postWechatPayResult("支付参数异常");
        }
    }

    private void postWechatPayResult(String errorMsg) {
        // Posts status 2 with the message; every caller in this class passes an error text.
        RxBus.getInstance().post(new WechatPayResult(2, errorMsg),"wechat_pay_result_key");
    }

    private void postWechatLoginResult(String errorMsg) {
        // Same shape as the pay result, with an empty second field since no login data exists on
        // these paths.
        RxBus.getInstance().post(new WechatLoginResult(2, "", errorMsg),"wechat_login_result_key");
    }

    public void payWithAlipay(final AppCompatActivity activity, final String payInfo, final ResultCallback callback) {
        // Hops to the UI thread because startAlipayTask builds a WebView, which Android requires
        // on the main thread.
        ThreadUtils.runOnUiThread(() -> startAlipayTask(activity, payInfo, callback));
    }

    private static void startAlipayTask(final AppCompatActivity activity, final String payInfo, final ResultCallback callback) {
        // 支付前先创建并销毁一个WebView
        WebView web = new WebView(activity);
        // resumeTimers acts on every WebView in the process, not just this throwaway one, which is
        // resumed and then destroyed before payment starts.
        web.resumeTimers();
        web.onResume();
        web.destroy();
        Runnable payRunnable = () -> runAlipayPay(activity,payInfo, callback);
        // payV2 blocks until the payment flow returns, so it runs here on its own thread rather
        // than on the UI thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static void runAlipayPay(final AppCompatActivity activity, final String payInfo, final ResultCallback callback) {
        PayTask alipay = new PayTask(activity);
        Map<String, String> result = alipay.payV2(payInfo, true);
        LogUtil.info("aliPay result", result.toString());
        // PayResult wraps the raw map and supplies the status compared below and the text handed
        // to onError.
        PayResult payResult = new PayResult(result);
        String resultInfo = payResult.getResult();
        String resultStatus = payResult.getResultStatus();
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            // Both outcomes are reported on the payment thread, so a callback that touches views
            // must switch threads itself.
            callback.onComplete();
        } else {
            callback.onError(resultInfo);
        }
        // Auto-size is turned back on for BaseActivity screens after either outcome.
        if (activity instanceof BaseActivity){
            ((BaseActivity)activity).setAutoSizeEnabled(true);
        }
    }

    public void startKefuChat(final AppCompatActivity activity, final String userName, final String userId, final com.m7.imkfsdk.chat.listener.ChatInitListener listener) {
        // openKefuChat sets the request base to ALIYUN_REQUEST before initSdkChat, which gets the
        // device UUID together with the given name, id and listener.
        ThreadUtils.runOnUiThread(() -> openKefuChat(activity,userName, userId, listener));
    }

    private static void openKefuChat(final AppCompatActivity activity, final String userName, final String userId, final com.m7.imkfsdk.chat.listener.ChatInitListener listener) {
        com.m7.imkfsdk.KfStartHelper kefuSdk = new com.m7.imkfsdk.KfStartHelper(activity);
        RequestUrl.setRequestBasic(RequestUrl.ALIYUN_REQUEST);
        kefuSdk.initSdkChat(AppConstants.deviceUuid,userName,userId,listener);
    }

    /**
     * imagePath is a local image file path. Channel 1 or any unknown value shares to
     * WEIXIN, 2 to WEIXIN_CIRCLE, 3 to QQ. shareStyle 1 flips the image vertically. An empty webpageUrl
     * shares the image alone; otherwise a web link uses the file as its picture.
     */
    public void share(AppCompatActivity activity, int shareChannel, int shareStyle, String webpageUrl, String title, String subTitle, String imagePath, UMShareListener shareListener) {
        SHARE_MEDIA shareMedia;
        switch (shareChannel) {
            case 1: {
                shareMedia = SHARE_MEDIA.WEIXIN;
                break;
            }
            case 2: {
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            }
            case 3: {
                shareMedia = SHARE_MEDIA.QQ;
                break;
            }
            default: {
                shareMedia = SHARE_MEDIA.WEIXIN;
                break;
            }
        }
        ShareAction shareAction;
        UMImage thumb = null;
        // 分享图
        File shareFile = new File(imagePath);
        Bitmap bitmap = null;
        // bitmap stays null when imagePath does not name an existing file.
        if (shareFile.exists()) {
            if (shareStyle == 1) {
                //倒影分享
                bitmap = loadFlippedBitmap(shareFile);
            } else {
                bitmap = BitmapFactory.decodeFile(shareFile.getAbsolutePath());
            }
        }
        // With no URL the decoded, possibly flipped bitmap is shared and scaleBitmap gives it a
        // thumbnail within 300x300; if the file was missing, scaleBitmap returns null for the
        // thumb too.
        if (TextUtils.isEmpty(webpageUrl)) {
            UMImage image = new UMImage(activity, bitmap);
            thumb = new UMImage(activity, scaleBitmap(bitmap, 300, 300));
            image.setThumb(thumb);
            shareAction = new ShareAction(activity).setPlatform(shareMedia).withMedia(image).setCallback(shareListener);
        } else {
            // The web card takes the original file as its picture, so shareStyle 1 has no effect
            // on this branch.
            UMWeb web = new UMWeb(webpageUrl, title, subTitle, new UMImage(activity, shareFile));
            shareAction = new ShareAction(activity).setPlatform(shareMedia).withMedia(web).setCallback(shareListener);
        }
        shareAction.share();
    }

    /**
     * Shrinks by the smallest power of two that fits both bounds, keeping the aspect ratio.
     * Example: 1080x1920 into 300x300 halves three times (540x960, 270x480, 135x240), ratio 8,
     * giving 135x240. A bitmap already within bounds keeps ratio 1 and its own size.
     */
    public Bitmap scaleBitmap(Bitmap origin, int ivWidth, int ivHeight) {
        if (origin == null) {
            return null;
        }
        int height = origin.getHeight();
        int width = origin.getWidth();
        int ratio = 1;
        int nowHeight = height;
        int nowWidth = width;
        while (nowHeight > ivHeight || nowWidth > ivWidth) {
            nowHeight >>= 1;
            nowWidth >>= 1;
            ratio <<= 1;
        }
        return Bitmap.createScaledBitmap(origin, width / ratio, height / ratio, true);
    }

    private Bitmap loadFlippedBitmap(File shareFile) {
        Bitmap src = BitmapFactory.decodeFile(shareFile.getAbsolutePath());
        // Draws into a new ARGB_8888 bitmap of the same size: translating down by the height and
        // then scaling y by -1 maps source row 0 to the bottom row, so the image is mirrored top
        // to bottom.
        Bitmap flipped = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flipped);
        canvas.translate(0, src.getHeight());
        canvas.scale(1, -1);
        canvas.drawBitmap(src, 0, 0, null);
        return flipped;
    }

    public void downloadResources(JSONObject resJson, final ResourceCallback callback) {
        // Any stored indexUnZipPath value, even an empty one, ends the call: nothing is copied and
        // callback is not called.
        String unzipPath = SPUtils.getInstance().getString("indexUnZipPath", null);
        if (unzipPath != null) {
            //不再更新资源
            return;
        }
        //如果没有资源，则加载
        new Thread() {
            @Override
            public void run() {
                // Copying and unzipping are file work, so the thread drops to background priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // A null or empty JSON object starts no work, and callback is then never called.
                if (resJson != null && resJson.keys().hasNext()) {
                    Iterator<String> iterator = resJson.keys();
                    // 资源的数量
                    int total = resJson.length();
                    // A one-element array lets the anonymous counter change a value captured from
                    // this scope; the increments run on the UI thread because downloadResource
                    // posts each success there, so they never overlap.
                    int[] done = {0};
                    // 每个资源完成后计数
                    ResourceCallback counter = new ResourceCallback() {
                        @Override
                        public void onGetResourceSuccess() {
                            // 当长度和done相同时候，则代表全部资源处理完毕
                            done[0]++;
                            // Example: with three resources, the third success posts callback to
                            // the UI thread; a resource that is skipped or fails to unzip never
                            // counts, so done stays below total and callback never runs.
                            if (done[0] == total) {
                                ThreadUtils.runOnUiThread(callback::onGetResourceSuccess);
                            }
                        }
                    };
                    while (iterator.hasNext()) {
                        // key的名称
                        String key = iterator.next();
                        // path is the asset folder and fileName the zip inside it;
                        // downloadResource joins them.
                        String resPath = resJson.optJSONObject(key).optString("path");
                        String resFileName = resJson.optJSONObject(key).optString("fileName");
                        downloadResource(resPath, resFileName, counter);
                    }
                }

            }
        }.start();
    }

    /**
     * The file is fetched from resPath joined with resFileName. It is unzipped into a temp dir
     * derived from resPath, then moved into resources, and only after that is callback told.
     */
    public void downloadResource(String resPath, String resFileName, final ResourceCallback callback) {
        String downloadDir = FlyFileUtils.getResDownloadDir();
        String targetPath = downloadDir + File.separator + resFileName;
        // Names that resolve outside the download dir, such as ../x, are logged and dropped
        // without calling callback, so a batch in downloadResources waiting on them never
        // completes.
        if (!isInsideDir(downloadDir, targetPath)) {
            LogUtil.info("downloadResource", "invalid resource file name: " + resFileName);
            return;
        }
        ResourceUtils.copyFileFromAssets(resPath + File.separator + resFileName, targetPath);
        DownloadUtils.unzipFile(targetPath, FlyFileUtils.getUnzipTempPath(resPath), new DownloadCallback() {
            @Override
            public void onDownloadSuccess() {
                // The copied zip is deleted only on success, so a zip that fails to unzip stays in
                // the download dir.
                FileUtils.delete(targetPath);
                FlyFileUtils.moveUnzipToResource();
                ThreadUtils.runOnUiThread(callback::onGetResourceSuccess);
            }

            @Override
            public void onDownloadFailed(String msg) {
            }
        });
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and adds a separator to the
     * base so that a sibling such as /dl2/x does not pass as inside /dl. A path equal to the base
     * itself fails, and any IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A single success signal, used both for each resource and for the finished batch.
     */
    public interface ResourceCallback {
        public void onGetResourceSuccess();
    }

    /**
     * Passed to DownloadUtils.unzipFile to report how the unzip went.
     */
    public interface DownloadCallback {
        public void onDownloadSuccess();

        public void onDownloadFailed(String msg);
    }
}
