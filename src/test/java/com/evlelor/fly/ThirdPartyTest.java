/*
 * Drives third-party features through shell commands sent as the engine would, then checks the
 * replies the engine receives, the statistics points FlyServer records and the reports AdMediator
 * queues. Most tests start MainActivity as agreed, send an action and read the last reply with the
 * matching action. No WeChat or Alipay is installed on the host, so those paths answer with
 * failure codes, except sharing once a WeChat launcher activity is registered. The WeChat callback
 * test needs no MainActivity; it builds the callback activities directly and listens on RxBus. The
 * photo tests play the album, picker and UCrop sides by feeding activity results back through
 * Robolectric shadows.
 */
package com.evlelor.fly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.bean.WechatLoginResult;
import com.evlelor.fly.bean.WechatPayResult;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.ui.activity.PhoToActivity;
import com.evlelor.fly.util.DeviceId;
import com.evlelor.fly.util.channel.ChannelInfo;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import b.b.a.AdMediator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** WeChat, payment, share, customer service, photos, analytics and app update, as the engine asks for them. */
public class ThirdPartyTest extends AppTestCase {

    @Test
    public void wechatLoginWithoutWechatAnswersNotInstalled() throws Exception {
        startMain(true);
        shell("wechat", "{type:'login'}");
        // The reply echoes the request's msgid, which shell builds as "m-" plus the action.
        JSONObject reply = reply("wechatResult");
        assertEquals("m-wechat", reply.getString("msgid"));
        JSONObject data = reply.getJSONObject("data");
        // The not-installed failure carries code 2, an empty accessCode, and the WeChat app id as
        // appTypeCode.
        assertEquals(2, data.getInt("code"));
        assertEquals("您未安装该APP，登录失败", data.getString("msg"));
        assertEquals("", data.getString("accessCode"));
        assertEquals(AppConstants.wxAppId, data.getString("appTypeCode"));
        assertEquals("login", data.getString("type"));
    }

    @Test
    public void wechatCallbacksThatWechatAddressesPostTheirResults() throws Exception {
        List<Object> posted = new ArrayList<>();
        // Registering this test object on both keys collects every posted result in order; the
        // finally block unregisters it so later tests are not fed.
        RxBus.getInstance().register(this, "wechat_login_result_key", posted::add);
        RxBus.getInstance().register(this, "wechat_pay_result_key", posted::add);
        try {
            // Each row is {WeChat errCode, expected result code}: OK gives 0, user cancel gives 2,
            // auth denied gives 1 and a comm error gives 3.
            int[][] logins = {{BaseResp.ErrCode.ERR_OK, 0}, {BaseResp.ErrCode.ERR_USER_CANCEL, 2},
                    {BaseResp.ErrCode.ERR_AUTH_DENIED, 1}, {BaseResp.ErrCode.ERR_COMM, 3}};
            for (int[] c : logins) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = c[0];
                resp.code = "auth-code";
                Activity callback = respond("WXEntryActivity", resp);
                // remove(0) takes the one result this response posted; if nothing was posted it
                // throws, which fails the test.
                WechatLoginResult result = (WechatLoginResult) posted.remove(0);
                assertEquals(c[1], result.getResultCode());
                // The auth code passes through only on ERR_OK; each of the other codes yields an
                // empty string.
                assertEquals(c[0] == BaseResp.ErrCode.ERR_OK ? "auth-code" : "", result.getAuthCode());
                assertTrue(callback.isFinishing());
            }
            // Each row is {pay errCode, expected result code, expected message}: 0 yields code 1,
            // while -2 and -1 both yield code 2 with different messages.
            Object[][] payments = {{0, 1, "支付成功"}, {-2, 2, "取消支付"}, {-1, 2, "支付失败"}};
            for (Object[] c : payments) {
                PayResp resp = new PayResp();
                resp.errCode = (Integer) c[0];
                respond("WXPayEntryActivity", resp);
                WechatPayResult result = (WechatPayResult) posted.remove(0);
                assertEquals(c[1], result.getResultCode());
                assertEquals(c[2], result.getResultMsg());
            }
            // Each response posted exactly one result, and none is left over.
            assertTrue(posted.isEmpty());
        } finally {
            RxBus.getInstance().unregister(this);
        }
    }

    @Test
    public void payWithWechatAndAlipayAnswerUnpaid() throws Exception {
        startMain(true);
        // Type 1 is the WeChat payment; orderInfo is a JSON string of the prepay fields the SDK
        // request needs.
        shell("pay", "{type:1, orderInfo:'{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}'}");
        JSONObject wechat = reply("payResult").getJSONObject("data");
        assertEquals(1, wechat.getInt("type"));
        assertEquals(2, wechat.getInt("code"));
        assertEquals("您未安装该APP，支付失败", wechat.getString("msg"));

        // Alipay's SDK turns a payment away as a repeated request (5000) while the clock is a few
        // seconds from boot, as the host's is; later it finds no Alipay and no network (4000).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Type 2 is Alipay, and its orderInfo is a URL-encoded order string.
        shell("pay", "{type:2, orderInfo:'app_id=2021000000000000&biz_content=%7B%22total_amount%22%3A%220.01%22%7D&sign=x'}");
        // WeChat's type-1 payResult stays the last one until Alipay answers, so the wait is for a
        // payResult whose type is 2.
        waitUntil(() -> {
            JSONObject last = lastSent("payResult");
            return last != null && last.optJSONObject("data").optInt("type") == 2;
        });
        // Only the failure code is checked, not which SDK status led to it.
        assertEquals(2, lastSent("payResult").getJSONObject("data").getInt("code"));
    }

    @Test
    public void shareReportsNotInstalledAndThenSuccess() throws Exception {
        startMain(true);
        // A real 40x20 PNG, so that img names a file that decodes as an image.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String share = "{type:1, param:{isMirror:0, title:'Fly', desc:'Come', img:'" + image + "', url:'https://fly.example/s'}}";
        shell("share", share);
        JSONObject missing = reply("shareResult").getJSONObject("data");
        assertEquals(1, missing.getInt("type"));
        assertEquals(2, missing.getInt("code"));
        assertEquals("您未安装该APP，分享失败", missing.getString("msg"));

        // Registering LauncherUI under com.tencent.mm with a MAIN/LAUNCHER filter makes the
        // package manager report WeChat as installed and launchable.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wechat, launcher);
        shell("share", share);
        // reply returns the last shareResult, which is now the second one.
        JSONObject done = reply("shareResult").getJSONObject("data");
        assertEquals(1, done.getInt("code"));
        assertEquals("分享成功", done.getString("msg"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // The text extra joins title, desc and url with newlines.
        assertEquals("Fly\nCome\nhttps://fly.example/s", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customerAnswersWithTheChatOutcome() throws Exception {
        startMain(true);
        // No chat service answers on the host; only code 2 and a non-empty message are checked,
        // not the message's wording.
        shell("customer", "{userName:'Kim', userId:'u-1'}");
        JSONObject reply = reply("customer");
        assertEquals("m-customer", reply.getString("msgid"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals(2, data.getInt("code"));
        assertFalse(data.getString("msg").isEmpty());
    }

    @Test
    public void imagePickedFromTheAlbumComesBackAsItsPathAndCancelAsAnError() throws Exception {
        startMain(true);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        // The file only has to exist; the test never checks its three bytes.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Type 1 with isCrop 0 is an album pick with no crop step.
        shell("image", "{type:1, isCrop:0}");
        PhoToActivity photos = openPhotoActivity();
        pick(photos, Uri.fromFile(photo));
        JSONObject picked = reply("imageResult").getJSONObject("data");
        assertEquals(1, picked.getInt("type"));
        assertEquals(1, picked.getInt("code"));
        // The path sent back is the absolute path of the file behind the file URI.
        assertEquals(photo.getAbsolutePath(), picked.getString("path"));
        assertTrue(photos.isFinishing());

        // Type 2 is answered by cancelling PhoToActivity's first started-for-result intent with
        // RESULT_CANCELED and no data.
        shell("image", "{type:2, isCrop:0}");
        PhoToActivity camera = openPhotoActivity();
        ShadowActivity.IntentForResult album = shadowOf(camera).getNextStartedActivityForResult();
        shadowOf(camera).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        idle();
        JSONObject cancelled = reply("imageResult").getJSONObject("data");
        assertEquals(2, cancelled.getInt("type"));
        assertEquals(2, cancelled.getInt("code"));
        // A cancel answers code 2 with the cancel message, and type echoes the request's 2.
        assertEquals("用户取消", cancelled.getString("msg"));

        // A process started again while the picker was open holds no callback: the result is dropped.
        shell("image", "{type:1, isCrop:0}");
        PhoToActivity recreated = openPhotoActivity();
        // Nulling the static field after setup mimics what a fresh process holds; the only check
        // is that the activity still finishes without a reply.
        ReflectionHelpers.setStaticField(PhoToActivity.class, "callbackRef", null);
        pick(recreated, Uri.fromFile(photo));
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void imageCroppedByUCropComesBackAsTheCropPathAndACropErrorAsAnError() throws Exception {
        startMain(true);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // With cropWidth 300 and cropHeight 150, UCrop should get an aspect Y of 150/300 = 0.5 and
        // a maximum size of 300x150.
        String image = "{type:1, isCrop:1, cropWidth:300, cropHeight:150}";
        shell("image", image);
        PhoToActivity photos = openPhotoActivity();
        pick(photos, Uri.fromFile(photo));
        // After the pick, PhoToActivity starts UCropActivity for result with REQUEST_CROP instead
        // of answering straight away.
        ShadowActivity.IntentForResult crop = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(0.5f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(300, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(150, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A RESULT_OK carrying the output URI comes back as that URI's path.
        shadowOf(photos).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
        JSONObject cropped = reply("imageResult").getJSONObject("data");
        assertEquals(1, cropped.getInt("code"));
        assertEquals(output.getPath(), cropped.getString("path"));
        assertTrue(photos.isFinishing());

        shell("image", image);
        PhoToActivity again = openPhotoActivity();
        pick(again, Uri.fromFile(photo));
        crop = shadowOf(again).getNextStartedActivityForResult();
        // With UCrop.RESULT_ERROR, the exception in EXTRA_ERROR supplies the reply's message.
        shadowOf(again).receiveResult(crop.intent, UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("bad crop")));
        idle();
        JSONObject failed = reply("imageResult").getJSONObject("data");
        assertEquals(2, failed.getInt("code"));
        assertEquals("bad crop", failed.getString("msg"));
    }

    @Test
    public void eventTrackPostsStatisticsPointsAndQueuesAdActions() throws Exception {
        startMain(true);
        // userInfo stores userId and regTime, which the later behaviour point carries.
        shell("eventTrack", "{type:'userInfo', userId:'u-7', regTime:'2024-05-01'}");
        assertEquals(1, reply("eventTrackResult").getJSONObject("data").getInt("code"));
        shell("eventTrack", "{type:'reportBehavior', module:'home', subModule:'banner', event:'click'}");
        assertEquals(1, reply("eventTrackResult").getJSONObject("data").getInt("code"));
        // module, subModule and event land in model1, model2 and model3.
        JsonObject behavior = point("saveUserBehavior", "home");
        assertEquals("banner", behavior.get("model2").getAsString());
        assertEquals("click", behavior.get("model3").getAsString());
        assertEquals("u-7", behavior.get("userId").getAsString());
        assertEquals("2024-05-01", behavior.get("regTime").getAsString());
        assertEquals(DeviceId.getDeviceId(), behavior.get("deviceId").getAsString());
        assertEquals(ChannelInfo.getChannelInfo(activity).name, behavior.get("channel").getAsString());
        assertEquals("3.0.1", behavior.getAsJsonObject("extra").get("version").getAsString());
        assertTrue(behavior.has("appId") && behavior.has("network"));

        // reportTime posts to saveTimePoint with the time value and without regTime.
        shell("eventTrack", "{type:'reportTime', module:'course', subModule:'video', event:'watch', time:42}");
        JsonObject time = point("saveTimePoint", "course");
        assertEquals(42, time.get("time").getAsInt());
        assertFalse(time.has("regTime"));

        // startApp is queued in AdMediator.pendingReports rather than posted, with userId and
        // method as its param.
        shell("eventTrack", "{type:'startApp', userId:'u-7', method:'wechat'}");
        // Reads the newest queued entry, the one this command added.
        Map<String, Object> queued = AdMediator.pendingReports.get(AdMediator.pendingReports.size() - 1);
        assertEquals("CGSDKActionStartApp", queued.get("point"));
        assertEquals("{\"userId\":\"u-7\",\"method\":\"wechat\"}", queued.get("param").toString());
        assertEquals(1, reply("eventTrackResult").getJSONObject("data").getInt("code"));
    }

    @Test
    public void eventTrackRules() throws Exception {
        startMain(true);
        // Behaviour points need a user; an empty one drops them.
        shell("eventTrack", "{type:'userInfo', userId:'', regTime:''}");
        shell("eventTrack", "{type:'reportBehavior', module:'nobody', subModule:'s', event:'e'}");
        // Device points need no user, so this one is still posted with the same module-to-model
        // mapping.
        shell("eventTrack", "{type:'reportDevice', module:'device', subModule:'s', event:'e'}");
        JsonObject device = point("saveDevicePoint", "device");
        assertEquals("e", device.get("model3").getAsString());
        // getOrDefault covers the case where no behaviour point exists at all.
        assertFalse(server.points.getOrDefault("saveUserBehavior", List.of()).stream()
                .anyMatch(p -> p.get("model1").getAsString().equals("nobody")));

        // A purchase is queued, then its point as an action of its own.
        int before = AdMediator.pendingReports.size();
        // paymentType is renamed to pType in the queued purchase param.
        shell("eventTrack", "{type:'purchase', orderNo:'o-1', paymentType:'ali', hbType:'CNY', hbAmount:'9.9', eventId:'paid'}");
        // The subList from the earlier size isolates what this one command queued.
        List<Map<String, Object>> added = AdMediator.pendingReports.subList(before, AdMediator.pendingReports.size());
        assertEquals(2, added.size());
        assertEquals("CGSDKActionPurchase", added.get(0).get("point"));
        JSONObject purchase = (JSONObject) added.get(0).get("param");
        assertEquals("o-1", purchase.getString("orderNo"));
        assertEquals("ali", purchase.getString("pType"));
        assertEquals("CNY", purchase.getString("hbType"));
        assertEquals("9.9", purchase.getString("hbAmount"));
        // The second entry uses eventId as its point name and carries an empty param.
        assertEquals("paid", added.get(1).get("point"));
        assertEquals(0, ((JSONObject) added.get(1).get("param")).length());

        // An unknown type is answered without data.
        shell("eventTrack", "{type:'other'}");
        // isNull holds both when data is absent and when it is JSON null.
        assertTrue(reply("eventTrackResult").isNull("data"));
    }

    private PhoToActivity openPhotoActivity() {
        // Takes the next activity MainActivity started, checks that it is PhoToActivity, and
        // builds it from that same intent.
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoToActivity.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(PhoToActivity.class, start).setup().get();
    }

    /** The album (EasyPhotos) answers with the photo the system picker returned. */
    private static void pick(PhoToActivity photos, Uri uri) {
        // PhoToActivity opens EasyPhotos for result, and EasyPhotos in turn opens the system
        // picker. Answering the picker with the URI makes EasyPhotos set its own result, which is
        // then relayed back to PhoToActivity.
        ShadowActivity.IntentForResult album = shadowOf(photos).getNextStartedActivityForResult();
        Activity easyPhotos = Robolectric.buildActivity(com.huantansheng.easyphotos.ui.EasyPhotosActivity.class, album.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(easyPhotos).getNextStartedActivityForResult();
        shadowOf(easyPhotos).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(photos).receiveResult(album.intent, shadowOf(easyPhotos).getResultCode(), shadowOf(easyPhotos).getResultIntent());
        idle();
    }

    /** Hands the response to the activity that WeChat addresses for this package, <package>.wxapi.<name>. */
    private static Activity respond(String name, BaseResp resp) throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName addressed = new ComponentName(packageName, packageName + ".wxapi." + name);
        // The lookup works because the addressed component is an activity alias whose
        // targetActivity names the class to build.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(addressed, 0);
        Class<? extends Activity> target = Class.forName(info.targetActivity).asSubclass(Activity.class);
        Activity callback = Robolectric.buildActivity(target, new Intent().setComponent(addressed)).setup().get();
        ((IWXAPIEventHandler) callback).onResp(resp);
        return callback;
    }

    /** The statistics point of that kind whose model1 is the given module, waiting for it. */
    private JsonObject point(String kind, String module) {
        JsonObject[] found = {null};
        waitUntil(() -> {
            // Each round rescans every point of that kind and keeps the last match; waitUntil
            // gives up after 15 seconds.
            for (JsonObject p : server.points.getOrDefault(kind, List.of())) {
                if (module.equals(p.get("model1").getAsString())) {
                    found[0] = p;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
