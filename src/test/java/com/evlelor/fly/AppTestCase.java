package com.evlelor.fly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.core.common.alioss.AliOssService;
import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.util.UserAgreementUtils;
import com.fendadex.js.JSCommonAPI;

import backend.FlyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests drive it: the server stand-in up, MainActivity started as the launcher does,
 * the engine's part played through JSCommonAPI and its replies read from the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public abstract class AppTestCase {
    protected FlyServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        ConchJNI.scripts.clear();
        ExportJavaFunction.calls.clear();
        server = new FlyServer();
        server.start();
        System.setProperty("fly.statistics.url", server.getBaseUrl());
        ApiFactory.apiBaseUrl = server.getBaseUrl();
        // The session keeps its shell bridge (and the activity it starts screens from) in a
        // singleton: drop the one of an earlier test so this test's MainActivity gets its own.
        LayaCourseHandler previous = LayaSessionManager.getInstance().dataStore;
        if (previous != null) {
            RxBus.getInstance().unregister(ReflectionHelpers.getField(previous, "layaSender"));
            LayaSessionManager.getInstance().dataStore = null;
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts MainActivity; when agreed, the agreement was given before and the permissions are
     * held, so the session attaches and the home page loads into the engine.
     */
    protected MainActivity startMain(boolean agreed) {
        if (agreed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA);
            UserAgreementUtils.setUserAgreed();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (agreed) {
            waitUntil(() -> ConchJNI.scripts.size() > 0 || engineLoaded());
        }
        return activity;
    }

    protected boolean engineLoaded() {
        android.view.ViewGroup content = activity.findViewById(R.id.laya_content);
        return content != null && content.getChildCount() > 0;
    }

    /** Sends a shell command as the engine's H5 side does. */
    protected void shell(String action, String data) throws Exception {
        new JSCommonAPI().flyMsgLaya(new JSONObject()
                .put("action", action).put("msgid", "m-" + action).put("data", new JSONObject(data)));
        idle();
    }

    /**
     * Points object storage at the server stand-in: the OSS endpoint is a name under .test, which
     * the JVM reaches through the stand-in as its HTTP proxy (loopback addresses still go direct).
     */
    protected void ossOnServer() {
        AliOssService.endpointFormat = "http://%s.oss.test";
        URI base = URI.create(server.getBaseUrl());
        System.setProperty("http.proxyHost", base.getHost());
        System.setProperty("http.proxyPort", String.valueOf(base.getPort()));
    }

    /** Points the app's server calls at the server stand-in. */
    protected void serverInfo() throws Exception {
        shell("setServerInfo", "{domain:'" + server.getBaseUrl()
                + "', proto:{GET_SIGN:'/attach/getSign', NOTIFY:'/attach/notify'}}");
    }

    /** The last reply with this action that reached the engine, waiting for it if needed. */
    protected JSONObject reply(String action) throws Exception {
        JSONObject[] found = {null};
        waitUntil(() -> (found[0] = lastSent(action)) != null);
        return found[0];
    }

    protected JSONObject lastSent(String action) {
        List<JSONObject> sent = sent(action);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** Every reply with this action that reached the engine, in order. */
    protected static List<JSONObject> sent(String action) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : ConchJNI.scripts) {
            String prefix = "karen.native.nativeCallJSB64('";
            if (script.startsWith(prefix)) {
                String b64 = script.substring(prefix.length(), script.length() - 2);
                try {
                    JSONObject message = new JSONObject(new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8));
                    if (action.equals(message.optString("action"))) {
                        found.add(message);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper with its clock going forward (animations, delays) until the condition holds. */
    protected static void later(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The topmost shown view of that type in the activity's window. */
    protected <T> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** The topmost shown view of that type in the tree under view. */
    @SuppressWarnings("unchecked")
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A zip of the given entry names and contents. */
    protected static byte[] zip(Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    protected static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
