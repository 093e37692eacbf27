/*
 * Hosts the Laya game container and binds the app's flow singletons to this activity, then gates
 * startup on the user agreement and on permissions. initData binds the navigator, loader, overlay
 * and video controllers and shows the agreement overlay when needed. Once the user agrees, it
 * requests storage and phone permissions, and either outcome leads to onPermissionsGranted, which
 * attaches the Laya session and plays the splash video. Lifecycle events and back presses are
 * forwarded to the session and overlay managers.
 */
package com.evlelor.fly.ui.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evlelor.fly.R;
import com.evlelor.fly.flow.LayaGameLoader;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.ReviewNavigator;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.laya.constant.LayaEvent;
import com.evlelor.fly.laya.course.CourseFlowController;
import com.evlelor.fly.ui.view.TouchFrameLayout;
import com.evlelor.fly.ui.view.UserAgreeView;
import com.evlelor.fly.util.Analytics;
import com.evlelor.fly.util.DebugHelper;
import com.evlelor.fly.util.HotfixRelaunchGuard;
import com.evlelor.fly.util.PermissionUtils;
import com.evlelor.fly.util.Throttle;
import com.evlelor.fly.util.UserAgreementUtils;
import com.evlelor.netprinter.ui.Dispatcher;
import com.umeng.socialize.UMShareAPI;

import java.util.List;

public class MainActivity extends CommonActivity {


    @Override protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Tag that lets showTestPanel find and reuse the panel it added instead of inflating another.
     */
    public int testViewId = View.generateViewId();

    @Override protected void initData() {
        // MainActivity now exists in the stack, so SplashActivity's flag is cleared and its stack
        // check takes over.
        SplashActivity.hasNavigated = false;
        // reportEvents goes through waitForAgreement, so analytics start only after the user
        // agrees.
        UserAgreementUtils.waitForAgreement(this::reportEvents);

        ReviewNavigator.getInstance().bindActivity(this);
        // The container must be a TouchFrameLayout, or the cast throws.
        LayaGameLoader.getInstance().init((TouchFrameLayout) findViewById(R.id.container), this);

        OverlayManager.getInstance().bindActivity(this);

        VideoController.getInstance().init(this);

        if (!"prod".equals("prod")) {
            DebugHelper.initDebug(this::showTestPanel);
        }
        requestAgreementAndPermissions();

    }

    private void reportEvents() {
        Analytics.initStatistics(this);
        Analytics.reportDevicePointRes(R.string.event_conversion, R.string.event_login_register,  R.string.event_active_app);
     
    }

    private void requestAgreementAndPermissions() {
        if (!UserAgreementUtils.isUserAgreed()) {
            UserAgreeView agreeView = new UserAgreeView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The overlay fills the whole screen above the game.
            OverlayManager.getInstance().addOverlay(agreeView, params);
            // Confirming only records agreement through setUserAgreed; the permission request
            // below is deferred through waitForAgreement.
            agreeView.setConfirmListener(MainActivity::onAgreeClicked);
        }
        UserAgreementUtils.waitForAgreement(this::requestPermissions);
    }

    private static void onAgreeClicked(View view) {
        UserAgreementUtils.setUserAgreed();
    }

    private void requestPermissions() {
        // When both groups are already granted, the request dialog is skipped.
        if (com.blankj.utilcode.util.PermissionUtils.isGranted("STORAGE", "PHONE")) {
            onPermissionsGranted();
        } else {
            requestStoragePermissions();
        
        }
    }

    private void requestStoragePermissions() {
        String[] permissions = {
            "STORAGE", "PHONE",
        };
        PermissionUtils.requestPermissionWithCallback(new PermissionUtils.PermissionCallback() {
            @Override public void onGranted() {
                onPermissionsGranted();
            }

            @Override public void onDenied(List<String> granted, List<String> denied) {
            
                // A denial still proceeds, so the session attaches and the splash plays with
                // whatever permissions were granted.
                onPermissionsGranted();
            }
        }, permissions);
    }

    /**
     * Reached from the already-granted path and from both request callbacks.
     */
    private void onPermissionsGranted() {
        LayaSessionManager.getInstance().attach(this);
        OverlayManager.getInstance().playSplashVideo();
        Analytics.initStatisticsAnonymous(this);
    }

    private void showTestPanel() {
        FrameLayout mask = findViewById(R.id.fl_mask);
        View testView = mask.findViewWithTag(testViewId);
        // A panel added earlier is shown again instead of inflating a second one.
        if (testView != null) {
            testView.setVisibility(View.VISIBLE);
            return;
        }
        // Inflated with attachToRoot false so the panel takes mask's layout params before it is
        // added by hand.
        View panelView = getLayoutInflater().inflate(R.layout.layout_test_next_course, mask, false);
        panelView.setTag(testViewId);
        mask.addView(panelView);
        View btnPre = panelView.findViewById(R.id.btn_pre);
        btnPre.setOnClickListener(MainActivity::onPreCourse);
        View btnNext = panelView.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(MainActivity::onNextCourse);
        View btnComplete = panelView.findViewById(R.id.btn_complete);
        btnComplete.setOnClickListener(MainActivity::onCompleteClicked);
        View btnEnvSwitch = panelView.findViewById(R.id.btn_env_switch);
        btnEnvSwitch.setOnClickListener(MainActivity::onEnvSwitchClicked);
        View btnNetLog = panelView.findViewById(R.id.btn_net_log);
        btnNetLog.setOnClickListener(this::onNetLogClicked);
        View btnHide = panelView.findViewById(R.id.btn_hide);
        // The lambda captures panelView, so hiding affects the whole panel rather than just the
        // button.
        btnHide.setOnClickListener(v -> onHideClicked(panelView, v));
    }

    private static void onPreCourse(View view) {
        CourseFlowController.sendPrevPage();
    }

    private static void onNextCourse(View view) {
        CourseFlowController.sendNextPage();

    }

    private static void onCompleteClicked(View view) {
        VideoController.getInstance().seekToPercent(100);
    }

    private static void onEnvSwitchClicked(View view) {
        DebugHelper.showDebugActivity();
    }

    private void onNetLogClicked(View view) {
        Dispatcher.start(this, 1);
    }

    private static void onHideClicked(View testView, View v) {
        testView.setVisibility(View.GONE);
    }

    @Override protected void initListener() {
    }

    @Override protected void onStop() {
        super.onStop();
        // The Laya session hears about the stop before the overlay manager reacts to it.
        LayaSessionManager.sendStatus(LayaEvent.onStop);

        showBackDialogIfNeeded();
    }

    @Override protected void onResume() {
        super.onResume();
        LayaSessionManager.sendStatus(LayaEvent.onResume);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the UMeng share SDK can deliver the results of flows it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private Throttle backPressGuard = new Throttle(2000L);

    @Override public void onBackPressedSupport() {
        // When the 2000 ms throttle reports its interval elapsed, the press shows a toast naming
        // the app; otherwise it goes to checkHotfixRelaunch.
        if (backPressGuard.isIntervalElapsed()) {

            Toast.makeText(this, getString(
                R.string.on_app_back_pressed, getString(R.string.app_name)), Toast.LENGTH_SHORT)
                .show();

        } else {
            HotfixRelaunchGuard.checkHotfixRelaunch();
        }
    }

    /**
     * A separate throttle from backPressGuard, so key events and onBackPressedSupport do not share
     * timing.
     */
    private Throttle keyBackGuard = new Throttle(2000L);

    /**
     * handleBackKey runs only on ACTION_DOWN of BACK, when the throttle reports an elapsed interval. The
     * event is still passed to super, so normal back handling also runs.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyBackGuard.isIntervalElapsed()) {

                    handleBackKey();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void showBackDialogIfNeeded() {
        OverlayManager.getInstance().resumeIfNotCompleting();
    }

    private void handleBackKey() {
        OverlayManager.getInstance().onResumeCourse();

    }
}
