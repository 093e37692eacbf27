/*
 * Shows a launch sequence stacked in one FrameLayout. A logo fades in over 800 ms and then waits
 * for a start signal. After the signal and a 200 ms pause, the background turns black while the
 * logo fades out, and the end of that colour fade starts a full-screen video from a raw resource.
 * A 100 ms poll hides the logo once playback passes 200 ms, app foreground and background events
 * resume and pause the video, and a skip button appears on non-first launches once a bridge
 * message reports the page prepared. Callers set the completion listener, call startSplashVideo to
 * release the video, and remove the view when done.
 */
package com.evlelor.fly.ui.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.AppUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.fly.R;
import com.evlelor.fly.laya.constant.BridgeMessage;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.util.Analytics;
import com.evlelor.fly.util.MmkvCache;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashView extends FrameLayout {

    /**
     * Generated once per process and public, so other code can look up the skip button by id.
     */
    public static int SKIP_VIEW_ID = View.generateViewId();

    android.widget.VideoView videoView;
    View skipView;
    View logoView;
    /**
     * Milliseconds of playback counted by wall clock across play periods, used as the seek target
     * on resume; e.g. play starts at t=0 and the app goes to background at t=3000, giving 3000; it
     * resumes at t=10000 and goes to background at t=12000, giving 5000.
     */
    private int videoPausePosition;
    /**
     * Wall-clock time when playback last started or resumed; videoPause measures elapsed play time
     * from it.
     */
    private long lastPlayTime = 0;
    /**
     * Handle of the position poll; it stays null until startVideo has subscribed.
     */
    private Disposable loopDisposable;

    public SplashView(@NonNull Context context) {
        this(context,null);
    }

    public SplashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Child order sets the stacking: the video is at the bottom, the logo above it and the skip
     * button on top.
     */
    private void initView(Context context) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_splash_bg));
        videoView = new android.widget.VideoView(context);
        // This black backdrop stays until checkVideoPosition clears it after 200 ms of playback.
        videoView.setBackgroundResource(R.color.black);
        // Fills the height and wraps the width, centred horizontally in the layout.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        addView(videoView,params);
        videoView.setVisibility(GONE);
        addAppLogo(context);
        initSplashSkip(context);
    }

    public void showUserAgreeDialog() {
    }

    private void initSplashSkip(Context context) {
        initSkipView(context);
        initSkipListener();
    }

    private void initSkipListener() {
        // The flag is read with a default of true, so a missing config or a missing key counts as
        // a first launch; the null check below covers a missing config.
        JSONObject appConfig = MmkvCache.getInstance().getJson("app_config");
        boolean isFirstLaunch = JsonUtils.getBoolean(appConfig,"isKipFirstLaunch",true);
        // On first launch the flag is stored as false and no bus listener is registered, so the
        // skip button stays hidden for this whole launch.
        if (isFirstLaunch){
            if(appConfig==null){
                appConfig = new JSONObject();
            }
            try {
                //标记，下次不再显示首次跳过广告
                appConfig.put("isKipFirstLaunch",false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MmkvCache.getInstance().putJson("app_config",appConfig);
        }else{
            // On later launches the skip button waits for the page-prepared message on the
            // flyMsgLaya bus channel.
            RxBus.getInstance().register(this, "flyMsgLaya", new RxBus.RxBusListener<ReceivedMessage>(){
                @Override
                public void onEvent(ReceivedMessage message) {
                    BridgeMessage callFunction = message.callEnum;
                    switch (callFunction) {
                        case actionPagePrepared:
                            // Unregisters on the first page-prepared message, so the button is
                            // shown at most once per view.
                            RxBus.getInstance().unregister(SplashView.this);
                            if(skipView !=null) {
                                // The bus may deliver the event off the UI thread, so the
                                // visibility change is posted to it.
                                ThreadUtils.runOnUiThread(this::showSkipView);
                            }
                            break;
                    }
                }

                private void showSkipView() {
                    skipView.setVisibility(VISIBLE);
                }
            });
        }
    }

    private void initSkipView(Context context) {
        // Inflated with attachToRoot false so that the layout params built below apply when it is
        // added.
        skipView = LayoutInflater.from(context).inflate(R.layout.view_splash_skip,this,false);
        skipView.setId(SKIP_VIEW_ID);
        // A margin of 25 in AutoSize's mm unit, converted to pixels for the current screen.
        int marginSize = AutoSizeUtils.mm2px(context,25);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        params.topMargin = marginSize;
        params.rightMargin = marginSize;
        addView(skipView,params);
        // Skipping moves playback to its end and resumes it, so the video finishes at once and the
        // listener set through setOnPlayComplete runs.
        skipView.setOnClickListener((v)->{
            videoView.seekTo(videoView.getDuration());
            videoView.start();
        });
        skipView.setVisibility(GONE);

    }


    /**
     * Callback for setOnPlayComplete, run when the video view reports completion.
     */
    public interface PlayCompleteListener{
        void onPlayComplete();
    }
    private void addAppLogo(Context context) {
        logoView = LayoutInflater.from(context).inflate(R.layout.layout_splash_logo,this,false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(logoView,params);
        // Fades the logo in over 800 ms; the end of the fade subscribes to the start signal.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillEnabled(true);     //启动Fill保持
        // Keeps the logo at full opacity after the fade instead of snapping back to the view's own
        // alpha.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillBefore(false);

        // Attached to the background colour animator, so startVideo runs only after the 800 ms
        // fade to black has finished.
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                //两次动画播放完毕，开始播放背景视频
                startVideo();
            }
            @Override
            public void onAnimationCancel(Animator animation) { }
            @Override
            public void onAnimationRepeat(Animator animation) { }
        };

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            // Subscribing only after the fade-in means the video cannot start before the logo is
            // fully shown; because the subject is a BehaviorSubject, a startSplashVideo call made
            // earlier is replayed at once.
            @Override
            public void onAnimationEnd(Animation animation) {
                //logo显现结束后，等待开始播放的信号
                disposable = startVideoSubject.subscribe((s)->onSubjectNext(s));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            private void onSubjectNext(Object s) throws Exception {
                //收到信号之后，取消订阅
                if(disposable!=null&&!disposable.isDisposed()){
                    disposable.dispose();
                }
                // Waits 200 ms after the signal before the background and logo start fading.
                logoView.postDelayed(() -> fadeOutAndStartVideo(context, animatorListener),200);
            }

            private void fadeOutAndStartVideo(Context context, Animator.AnimatorListener animatorListener) {
                //背景色渐变，快速将背景色渐变到黑色
                ObjectAnimator logoBackAnimator = ObjectAnimator.ofInt(SplashView.this,"backgroundColor",ContextCompat.getColor(context, R.color.color_splash_bg), Color.BLACK);
                // ArgbEvaluator blends each colour channel separately; interpolating the packed
                // ints directly would pass through unrelated colours.
                logoBackAnimator.setEvaluator(new ArgbEvaluator());
                logoBackAnimator.setDuration(800);
                logoBackAnimator.setInterpolator(new LinearInterpolator());
                logoBackAnimator.addListener(animatorListener);
                logoBackAnimator.start();

                //logo快速淡出
                AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                // The logo fades out in 500 ms and is gone before the 800 ms background fade ends and
                // starts the video.
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillEnabled(true);     //启动Fill保持
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillBefore(false);
                // Fill-after keeps the logo invisible until checkVideoPosition sets it to GONE.
                logoView.startAnimation(alphaAnimation);
            }
        };
        //开始渐渐显现logo
        alphaAnimation.setAnimationListener(animationListener);
        logoView.startAnimation(alphaAnimation);
        // Reports the logo-shown event when the fade-in starts.
        Analytics.reportDevicePointRes(R.string.event_conversion, R.string.event_login_register,R.string.event_show_logo);
    }

    /**
     * Start signal; a BehaviorSubject keeps its latest value, so a signal sent before the logo
     * fade-in ends still reaches the later subscriber.
     */
    private final io.reactivex.subjects.BehaviorSubject<Object> startVideoSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Subscription to startVideoSubject, disposed once a signal has been handled.
     */
    Disposable disposable = null;

    private void registerStartVideoListener() {

        disposable = startVideoSubject.subscribe((s)->{
            if(disposable!=null&&!disposable.isDisposed()){
                disposable.dispose();
            }
            startVideo();
        });
    }

    /**
     * Shows and plays the bundled video, then starts the position poll and the
     * foreground/background listener; lastPlayTime is set here so the first pause measures play
     * time from this moment.
     */
    public void startVideo(){
        //播放视频
        videoView.setVisibility(VISIBLE);
        // Stacks the video surface above any other SurfaceView in the window while keeping it
        // behind the window itself.
        videoView.setZOrderMediaOverlay(true);
        // Builds an android.resource URI from the package name and the raw resource id.
        videoView.setVideoPath("android.resource://"+getContext().getPackageName()+"/"+R.raw.fly_splash_full_content);
        videoView.start();
        //开始轮询获取当前播放帧
        loopGetVideoPosition();
        //监听应用切前台后台
        registerAppStatus();
        lastPlayTime = System.currentTimeMillis();
        //上报正式播放视闪屏频
        Analytics.reportDevicePointRes(R.string.event_conversion, R.string.event_login_register,R.string.event_splash_play);
    }

    public void setOnPlayComplete(PlayCompleteListener listener){
        // Replaces any earlier completion listener on the video view, so only the last listener
        // passed here is called.
        videoView.setOnCompletionListener((player)->{
            //上报正式播放视闪屏频结束
            Analytics.reportDevicePointRes(R.string.event_conversion, R.string.event_login_register,R.string.event_splash_play_complete);
            // The foreground/background listener is unregistered here, after the caller's
            // callback, or when the view leaves its window.
            listener.onPlayComplete();
            //解注册应用前后台监听
            unregisterAppStatus();
        });
    }

    /**
     * Releases the app-status listener and the poll if the view goes away before they are released
     * elsewhere; loopDisposable is null if startVideo never ran.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterAppStatus();
        if (loopDisposable != null) {
            loopDisposable.dispose();
        }
    }

    /**
     * Detaches this view from its parent and does nothing if it is already detached.
     */
    public void removeSplashView(){
        ViewGroup parent = (ViewGroup) getParent();
        if(parent!=null){
            parent.removeView(this);
        }
    }

    /**
     * The emitted value is ignored and only the signal matters; it works whether called before or
     * after the logo fade-in, because the subject replays it.
     */
    public void startSplashVideo() {
        startVideoSubject.onNext("");
    }

    private void loopGetVideoPosition(){
        // Ticks every 100 ms until checkVideoPosition or onDetachedFromWindow disposes the
        // subscription.
        Observable.interval(100, TimeUnit.MILLISECONDS).compose(RxSchedulers.ioToMain()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so checkVideoPosition() can stop the poll.
                loopDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                checkVideoPosition();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * The first reading above 200 ms stops the poll, clears the black backdrop and hides the logo,
     * so video frames are already on screen when the logo goes away; readings of 200 or less leave
     * everything as it is.
     */
    private void checkVideoPosition() {
        if(videoView!=null){
            int position = videoView.getCurrentPosition();
            if(position>200){
                //播放大于200ms后，移除掉logo图标和背景图片
                loopDisposable.dispose();
                videoView.setBackground(null);
                if(logoView!=null){
                    logoView.setVisibility(GONE);
                }
            }
        }
    }

    // 应用切到前台时恢复播放，切到后台时暂停
    private final Utils.OnAppStatusChangedListener appStatusChangedListener = new Utils.OnAppStatusChangedListener() {
        @Override
        public void onForeground(Activity activity) {
            videoResume();
        }

        @Override
        public void onBackground(Activity activity) {
            videoPause();
        }
    };

    /**
     * Seeks to the accumulated play time rather than to the player's own position, then restarts
     * the wall clock.
     */
    private void videoResume() {
        if(videoView==null)return;
        videoView.seekTo(videoPausePosition);
        videoView.start();
        lastPlayTime = System.currentTimeMillis();
    }
    /**
     * Adds the wall-clock time since the last start or resume to videoPausePosition before
     * pausing.
     */
    private void videoPause() {
        if(videoView==null)return;
        long curTime = System.currentTimeMillis();
        videoPausePosition += (int)(curTime-lastPlayTime);
        videoView.pause();
    }

    /**
     * Registered in startVideo and removed on completion or on detach.
     */
    private void registerAppStatus() {
        AppUtils.registerAppStatusChangedListener(appStatusChangedListener);
    }
    private void unregisterAppStatus() {
        AppUtils.unregisterAppStatusChangedListener(appStatusChangedListener);
    }
}
