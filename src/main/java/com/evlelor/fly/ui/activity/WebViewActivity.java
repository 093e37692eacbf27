/*
 * Shows a web page given by the "WebUrl" extra in a WebView and copies each page title into the
 * header text view. The page talks to the activity through a JavaScript bridge named "jslistener",
 * which can log, set a boolean result, close the screen or read safe-area insets. Every exit
 * through the back button, hardware back or the bridge's close goes through finishWithResult,
 * which returns RESULT_OK with the boolean under "webViewResult".
 */
package com.evlelor.fly.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.evlelor.fly.R;
import com.evlelor.fly.logging.LogUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.jessyan.autosize.utils.ScreenUtils;

import org.json.JSONObject;

public class WebViewActivity extends CommonActivity {

    TextView titleView;
    WebView webView;
    String webUrl;
    /**
     * Set only by the page through the bridge's setResult. It stays false unless the page sets it,
     * and it is read when the activity finishes.
     */
    boolean hasResult;

    /**
     * Taken from the "Orientation" extra. Only the value "vertical" has an effect, in onResume.
     */
    String orientation;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        webUrl = intent.getStringExtra("WebUrl");
        orientation = intent.getStringExtra("Orientation");

        webView = findViewById(R.id.webView);
        titleView = findViewById(R.id.tv_title);

        findViewById(R.id.backBtn).setOnClickListener(this::onBackClick);
        setupWebView(webView);

        // Loading comes after setupWebView, so the settings and the bridge are already in place
        // when the page's scripts first run.
        webView.loadUrl(webUrl);
    }

    @Override
    protected void initListener() {

    }

    private void onBackClick(View view) {
        finishWithResult();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // This is reapplied on every resume. Any other value leaves the current orientation
        // request untouched.
        if ("vertical".equals(orientation)) {
            setRequestedOrientationSafe(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void applyFullScreen() {
        super.applyFullScreen();
        // 设置状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            int uiFlag = getWindow().getDecorView().getSystemUiVisibility();
            // Clearing the fullscreen flag brings the status bar back, now transparent. Light mode
            // then gives it dark icons over the page.
            uiFlag &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiFlag);
            BarUtils.setStatusBarLightMode(this, true);
        }
    }

    private void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Runs each time the page reports a title, so the header follows in-page
                // navigation.
                titleView.setText(title);
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // The name "jslistener" must match the one removed in onDestroy; pages call it as
        // jslistener.close() and similar.
        webView.addJavascriptInterface(new JsListener(this), "jslistener");
    }

    /**
     * The result code is always RESULT_OK, so callers tell outcomes apart only by the
     * "webViewResult" boolean.
     */
    private void saveResult() {
        Intent intent = new Intent();
        intent.putExtra("webViewResult", hasResult);
        setResult(RESULT_OK, intent);
    }

    private void finishWithResult() {
        saveResult();
        finish();
    }

    @Override
    public void onBackPressedSupport() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The bridge is removed before destroy so the page can no longer reach this activity.
            webView.removeJavascriptInterface("jslistener");
            webView.destroy();
        }
    }

    private final class JsListener {

        /**
         * Only nativeCallbackSafeInset reads this reference. Once the activity is gone, that
         * method returns "{}".
         */
        WeakReference<Activity> activityRef;

        public JsListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void log(String msg) {
            LogUtil.info("---", "--msg:" + msg);
        }

        @JavascriptInterface
        public void setResult(boolean result) {
            // The last call wins, and the value is sent only when the activity finishes.
            hasResult = result;
        }

        @JavascriptInterface
        public void close() {
            finishWithResult();
        }

        @JavascriptInterface
        public String nativeCallbackSafeInset() {
            Map<String, Integer> map = new HashMap<>();
            Activity activity = activityRef.get();
            if (activity != null) {
                map.put("safeAreaInsetTop", ScreenUtils.getStatusBarHeight());
                map.put("safeAreaInsetbottom", 0);
            }
            return new JSONObject(map).toString();
        }
    }
}
