/*
 * Base activity for the app. In onCreate it keeps the screen on and runs init(), which sets the
 * content view and then calls initData() and initListener(). Every getResources() call goes
 * through AutoSize, which scales density to a 768dp design height and caches the last metrics in
 * displayMetricsInfo, so conversion reruns only when they change. On Android 8.0 with a
 * translucent window, orientation requests are dropped. Launches and finishes skip transition
 * animations, and startActivityWithCallback sends one pending result to a callback matched by a
 * random request code.
 */
package com.evlelor.fly.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.evlelor.fly.view_model.BaseViewModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Random;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeCompat;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.DisplayMetricsInfo;
import me.jessyan.autosize.internal.CustomAdapt;
import me.jessyan.autosize.utils.ScreenUtils;
import me.yokeyword.fragmentation.SupportActivity;

/**
 * @description Acticity的基类
 */
public abstract class BaseActivity extends SupportActivity
        implements CustomAdapt {
    /**
     * Metrics recorded after the last AutoSize conversion; null until the first one, which makes
     * needsAutoSize return true.
     */
    private DisplayMetricsInfo displayMetricsInfo;
    /**
     * When false, getResources returns the platform resources without any AutoSize conversion.
     */
    private boolean autoSizeEnabled = true;
    // viewModel
    private ViewModelProvider viewModelProvider;
    // for startActivity, startActivityForResult
    private ActivityResultCallback activityResultCallback;
    /**
     * Request code of the pending startActivityWithCallback launch, compared in onActivityResult.
     */
    private int requestCode;

    /**
     * 从后台返回前台时，回调该方法，需要手动setIntent()，否则getIntent()无法更新
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The orientation reset has to run before super.onCreate, because Android 8.0 rejects a fixed
     * orientation on a translucent or floating activity during creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentWindow()) {
            resetScreenOrientation();
        }

        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        init();
    }

    /**
     * Reads the internal Window styleable array and calls the hidden
     * ActivityInfo.isTranslucentOrFloating on it, both through reflection. Any failure is printed
     * and reported as false, so the window is then treated as opaque.
     */
    private boolean isTranslucentWindow(){
        boolean isTranslucent = false;
        try {
            Class<?> rClazz = Class.forName("com.android.internal.R$styleable");
            Field windowField = rClazz.getField("Window");
            int[] windowStyleable =(int[]) windowField.get(null);
            TypedArray typedArray = obtainStyledAttributes(windowStyleable); //获取当前styleable属性

            Method isTranslucentOrFloating = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class); //获取对应的方法
            isTranslucentOrFloating.setAccessible(true);
            isTranslucent = (boolean) isTranslucentOrFloating.invoke(null, typedArray); //执行方法
            typedArray.recycle();
            isTranslucentOrFloating.setAccessible(false); //恢复访问检查
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucent;
    }

    /**
     * Sets the orientation in the activity's private mActivityInfo to unspecified, so the platform
     * sees no fixed orientation. Returns false and prints the error if the field can't be reached;
     * onCreate ignores the result.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    private boolean resetScreenOrientation() {
        try {
            Field activityInfoField = Activity.class.getDeclaredField("mActivityInfo");   // 获取字段

            activityInfoField.setAccessible(true);                                      // 关闭访问检查

            ActivityInfo activityInfo = (ActivityInfo) activityInfoField.get(this);  //获取属性
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;    //赋值
            activityInfoField.setAccessible(false);                                     //恢复访问检查
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whatever value is passed, this requests sensor landscape, and on Android 8.0 with a
     * translucent window it requests nothing. Use setRequestedOrientationSafe to apply the given
     * value instead.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentWindow()) {
            // no op
        } else {
            super.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * 拓展setRequestedOrientation()，按传入的方向设置屏幕方向
     * 注意：Android 8.0 透明主题下，调用该方法不会修改屏幕方向
     */
    public void setRequestedOrientationSafe(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentWindow()) {
            // no op
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * The content view exists before initData and initListener run, so subclasses can look up
     * views in both.
     */
    protected void init() {
        initContentView();
        initData();
        initListener();
    }

    protected void initContentView() {
        // 点击界面空白处隐藏输入键盘
        View content = findViewById(android.R.id.content);
        content.setOnClickListener((v) -> {
            hideKeyboard(v);
        });
        // A layout id of zero or less skips inflation and leaves the subclass to set its own
        // content.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initListener();

    // 隐藏键盘
    private void hideKeyboard(View v) {
        // Uses the focused view's window token rather than the clicked view. With nothing focused,
        // nothing happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public Resources getResources() {
        // 修改AutoSize
        return getAutoSizedResources();
    }

    /**
     * Unless auto-sizing is off, AutoSize rewrites the density for the size from getSizeInDp and
     * isBaseOnWidth, and then the result is recorded so later calls can skip the work. This runs
     * on every getResources lookup.
     */
    public Resources getAutoSizedResources() {
        Resources resources = super.getResources();
        if (resources != null && autoSizeEnabled) {
            AutoSize.checkAndInit(getApplication());
            if (needsAutoSize(resources)) {
                AutoSizeCompat.autoConvertDensity(
                        resources,
                        getSizeInDp()
                        , isBaseOnWidth()
                );
                updateDisplayMetrics(resources);
            }
        }
        return resources;
    }

    /**
     * Conversion is needed after a landscape size fix, before any metrics are cached, or when
     * screen width dp, height dp, density, densityDpi, scaledDensity or xdpi differs from the
     * cached value. For example, a rotation that changes screenWidthDp returns true.
     */
    private boolean needsAutoSize(Resources resources) {
        if (fixScreenSize(this)) {
            return true;
        }

        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (displayMetricsInfo == null || metrics == null || configuration == null) {
            return true;
        }

        return !(displayMetricsInfo.getScreenWidthDp()
                == configuration.screenWidthDp
                && displayMetricsInfo.getScreenHeightDp()
                == configuration.screenHeightDp
                && displayMetricsInfo.getDensity() == metrics.density
                && displayMetricsInfo.getDensityDpi() == metrics.densityDpi
                && displayMetricsInfo.getScaledDensity() == metrics.scaledDensity
                && displayMetricsInfo.getXdpi() == metrics.xdpi);
    }

    /**
     * Updates the cached holder in place, or creates it on the first call. Skipped when the
     * metrics or configuration is null.
     */
    private void updateDisplayMetrics(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (metrics != null && configuration != null) {
            if (displayMetricsInfo != null) {
                displayMetricsInfo.setDensity(metrics.density);
                displayMetricsInfo.setDensityDpi(metrics.densityDpi);
                displayMetricsInfo.setScaledDensity(metrics.scaledDensity);
                displayMetricsInfo.setXdpi(metrics.xdpi);
                displayMetricsInfo.setScreenWidthDp(configuration.screenWidthDp);
                displayMetricsInfo.setScreenHeightDp(
                        configuration.screenHeightDp);
            } else {
                displayMetricsInfo = new DisplayMetricsInfo(metrics.density,
                        metrics.densityDpi, metrics.scaledDensity, metrics.xdpi, configuration.screenWidthDp, configuration.screenHeightDp);
            }
        }
    }

    /**
     * When landscape is requested but AutoSize's recorded height exceeds its width, the height is
     * replaced by the real screen's shorter side, and true forces a conversion. For example,
     * recorded 1080x1920 with a real size of 1920x1080 sets the height to 1080.
     */
    private boolean fixScreenSize(Activity activity) {
        int ori = activity.getRequestedOrientation();
        if (ori == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            int width = AutoSizeConfig.getInstance().getScreenWidth();
            int height =
                    AutoSizeConfig.getInstance().getScreenHeight();
            if (height > width) {
                int[] size = ScreenUtils.getScreenSize(activity);
                int shortSide = Math.min(size[0], size[1]);
                AutoSizeConfig.getInstance().setScreenHeight(shortSide);
                return true;
            }
        }
        return false;
    }

    public void setAutoSizeEnabled(boolean autoSizeEnabled) {
        this.autoSizeEnabled = autoSizeEnabled;
    }

    /**
     * Because isBaseOnWidth returns false, this is the design height. A recorded screen height of
     * 1536 px gives a density of 1536 / 768 = 2.0.
     */
    @Override
    public float getSizeInDp() {
        return 768f;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

    /**
     * Calling getResources reapplies AutoSize once the new configuration no longer matches the
     * cached metrics.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getResources();
    }

    /**
     * 创建ViewModelProvider
     */
    protected ViewModelProvider createViewModelProvider() {
        return new ViewModelProvider(this);
    }

    /**
     * The provider is created once, through the overridable createViewModelProvider, and then
     * reused, so repeated calls with one class return the instance held for this activity.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseViewModel> T getViewModel(Class<T> viewModel) {
        if (viewModelProvider == null) {
            viewModelProvider = createViewModelProvider();
        }
        return viewModelProvider.get(viewModel);
    }

    /**
     * 覆盖Activity关闭动画
     */
    @Override
    public void finish() {
        super.finish();
        // 表示Activity只是移除屏幕，不加载动画
        overridePendingTransition(0, 0);
    }

    /**
     * Passing 0 for both animations makes launches through this method, including
     * startActivityWithCallback, appear without a transition.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(0, 0);
    }

    /**
     * 启动Activity（带回调）
     */
    public void startActivityWithCallback(Intent intent, ActivityResultCallback callback) {
        startActivityWithCallback(intent, null, callback);
    }

    /**
     * While a callback is stored, further calls return without launching. The request code is
     * drawn from 0 to 65535, so it fits in 16 bits.
     */
    public void startActivityWithCallback(Intent intent,
            @Nullable Bundle options, ActivityResultCallback callback) {
        if (activityResultCallback == null) {
            activityResultCallback = callback;
            Random rand = new SecureRandom();
            requestCode = rand.nextInt((int) Math.pow(2, 8 * 2));
            startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * A matching request code sends the result to the callback and clears it so another launch can
     * start. Other results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (activityResultCallback != null && this.requestCode == requestCode) {
            activityResultCallback.onActivityResult(resultCode, data);
            activityResultCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * startActivityForResult回调接口
     */
    public interface ActivityResultCallback {
        void onActivityResult(int resultCode, @Nullable Intent data);
    }
}
