/*
 * Drives a three-stage Lottie loading animation on one view: an enter clip, an endlessly repeating
 * loop clip, then an exit clip, each loaded asynchronously from assets. The integer state field
 * tracks the stage. From it, playEnterAnimation and playExitAnimation decide whether to start a
 * clip, queue the caller's callback or run it at once. Callbacks wait in pendingCallbacks, shared
 * by both stages, and are released when the enter clip ends, when an exit interrupts entering, or
 * when the exit clip ends.
 */
package com.evlelor.fly.ui.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.blankj.utilcode.util.ThreadUtils;
import com.evlelor.fly.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudAnimationController {

    private final FragmentActivity activity;
    private LottieAnimationView animationView;
    private LottieComposition enterComposition;
    private LottieComposition loopComposition;
    private LottieComposition exitComposition;

    // 0 空闲, 1 进入中, 2 循环中, 3 退出动画播放中, 4 已请求退出
    private int state = 0;
    private boolean started = false;
    /**
     * Callbacks waiting for the current stage to finish; drained only by runPendingCallbacks.
     */
    private List<Runnable> pendingCallbacks = new ArrayList<>();

    private ProgressDialog loadingDialog;

    public CloudAnimationController(FragmentActivity activity, LottieAnimationView lottieAnimationView) {
        this.activity = activity;
        animationView = lottieAnimationView;
        initAnimation();
    }

    /**
     * Resets the view to hidden and stopped, then starts loading the three clips; each composition
     * field stays null until its loader's listener fires.
     */
    private void initAnimation() {

        if (animationView == null) return;

        // Being clickable, the view absorbs taps while shown; the click handler only logs.
        animationView.setClickable(true);
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
        animationView.setOnClickListener(CloudAnimationController::onCloudClick);
        // Folder holding the images referenced by the animation JSON files.
        animationView.setImageAssetsFolder("animation/images/");

        LottieCompositionFactory
                .fromAsset(animationView.getContext(), "animation/eff_jiazai1.json")
                .addListener(this::setEnterComposition);

        LottieCompositionFactory
                .fromAsset(animationView.getContext(), "animation/eff_jiazai2.json")
                .addListener(this::setLoopComposition);

        LottieCompositionFactory
                .fromAsset(animationView.getContext(), "animation/eff_jiazai3.json")
                .addListener(this::setExitComposition);
    }

    private static void onCloudClick(View view) {
        LogUtil.errorNative("Cloud.OnClick!!!!!!", false);
    }

    private void setEnterComposition(LottieComposition composition) {
        enterComposition = composition;
    }

    private void setLoopComposition(LottieComposition composition) {
        loopComposition = composition;
    }

    private void setExitComposition(LottieComposition composition) {
        exitComposition = composition;
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Starts the enter clip when neither looping nor exit-requested; when it ends, the state
     * becomes looping, queued callbacks run and the loop clip repeats indefinitely.
     */
    public void playEnterAnimation(long delay, AnimationEndCallback endCallback) {
        // A null view, looping, or an exit already requested: nothing to play, so the callback
        // runs immediately.
        if (animationView == null ||
                state == 2 ||
                state == 4) {

            if (state == 4) {
                LogUtil.errorWithTag("enterProgressCloudAnim:", "云状态严重错误!");
            }

            if (endCallback != null) endCallback.endAnimation();
            return;
        }

        // Enter already playing: the callback waits for that same clip to end instead of
        // restarting it.
        if (state == 1) {
            if (endCallback != null) pendingCallbacks.add(endCallback::endAnimation);
            return;
        }

        setState(1);

        animationView.setVisibility(View.VISIBLE);
        animationView.setComposition(enterComposition);
        animationView.setRepeatCount(0);
        if (endCallback != null) pendingCallbacks.add(endCallback::endAnimation);
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setState(2);
                // Removed before the loop starts so it does not react to later clips on the same
                // view.
                animationView.removeAnimatorListener(this);
                runPendingCallbacks();
                animationView.setComposition(loopComposition);
                animationView.setRepeatCount(ValueAnimator.INFINITE);
                animationView.playAnimation();
            }
        });
        animationView.playAnimation();
    }

    /**
     * From idle or with no view it reports done at once; otherwise it stops what plays, moves to
     * state 4 and plays the exit clip, then runs every queued callback and hides the view when
     * that clip ends.
     */
    public void playExitAnimation(AnimationEndCallback endCallback) {
        if (animationView == null || state == 0) {
            if (endCallback != null) endCallback.endAnimation();
            return;
        }

        if (state == 4) {
            if (endCallback != null) pendingCallbacks.add(endCallback::endAnimation);
            return;
        }

        // Exit during entering: every listener is dropped so the loop never starts, and callbacks
        // waiting on the enter clip are released now.
        if (state == 1) {
            animationView.pauseAnimation();
            animationView.removeAllAnimatorListeners();
            runPendingCallbacks();
        }

        // Exit already playing: endCallback joins those run when that exit ends.
        if (state == 3) {
            if (endCallback != null) pendingCallbacks.add(endCallback::endAnimation);
            return;
        }

        // State 4 lasts until the exit clip actually starts, when the listener moves it to 3; exit
        // calls in between only queue their callbacks.
        setState(4);

        animationView.setVisibility(View.VISIBLE);

        // Closes the loading dialog, if one is set and showing, on the UI thread.
        scheduleDismiss();

        if (animationView.isAnimating()) {  // 仍在播放时停止当前动画
            animationView.cancelAnimation();
        } else {                            // 否则将最大进度设为 1
            animationView.setMaxProgress(1);
        }

        if (endCallback != null) pendingCallbacks.add(endCallback::endAnimation);

        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setState(3);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to idle before running callbacks, so a callback that calls
                // playEnterAnimation starts a fresh enter cycle.
                setState(0);
                animationView.removeAnimatorListener(this);
                runPendingCallbacks();

                animationView.setVisibility(View.GONE);
            }
        });

        animationView.setComposition(exitComposition);
        animationView.setRepeatCount(0);
        animationView.playAnimation();
    }

    private void runPendingCallbacks() {
        // Runs in the order added; the list is emptied first so each callback runs once, and
        // callbacks queued while these run wait for the next stage.
        List<Runnable> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    private void scheduleDismiss() {
        ThreadUtils.runOnUiThread(this::dismissDialog);
    }

    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Enter clip length in milliseconds, truncated to long; 0 while the enter composition has not
     * loaded yet.
     */
    public long getDuration() {
        if (enterComposition != null) {
            return (long) enterComposition.getDuration();
        }
        return 0;
    }


}
