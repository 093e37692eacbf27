/*
 * Manages the views stacked on the fl_mask overlay container and the back-navigation flow for
 * courses and videos. bindActivity must run first: it finds the container and the cloud animation,
 * then adds a splash view whose completion notifies the course handler. A tap or back press
 * toggles a tagged back button plus a page seek bar or video progress panel, and these hide after
 * three seconds. The back button opens a dialog to quit, restart or continue. Each choice pauses,
 * resumes or resets the video controller and the course page controller according to the current
 * play mode.
 */
package com.evlelor.fly.flow;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.airbnb.lottie.LottieAnimationView;
import com.evlelor.fly.R;
import com.evlelor.fly.bean.CoursePageBean;
import com.evlelor.fly.bean.EvaluationReportBean;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.laya.course.CourseFlowController;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.view.AbilityReportDialog;
import com.evlelor.fly.ui.view.CommonDialog;
import com.evlelor.fly.ui.view.CourseCompleteDialog;
import com.evlelor.fly.ui.view.CustomSeekBar;
import com.evlelor.fly.ui.view.SplashView;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.ui.view.animation.AnimationEndCallback;
import com.evlelor.fly.ui.view.animation.CloudAnimationController;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.utils.AutoSizeUtils;

public class OverlayManager {

    private static OverlayManager instance;

    /**
     * Integer view tags group overlays so removeOverlaysWithTag can drop a whole group. The
     * back-flow controls, the loading bar and the completion dialog each have their own value.
     */
    private final int TAG_PLAY_OVERLAY = 2;
    private final int TAG_PROGRESS_BAR = 3;
    private final int TAG_COMPLETE_DIALOG = 4;

    public static OverlayManager getInstance() {
        if (instance == null) {
            instance = new OverlayManager();
        }

        return instance;
    }

    /**
     * Every overlay in this class is added to and removed from this container, so bindActivity
     * must have set it first.
     */
    public FrameLayout overlayContainer;
    private CloudAnimationController cloudAnimator;
    private MainActivity mainActivity;
    /**
     * Generated once per instance so playSplashVideo can find the splash view that bindActivity
     * added.
     */
    private int splashViewId = View.generateViewId();
    /**
     * Stops a second back dialog from being stacked while one is open. It is reset by each of the
     * dialog's three buttons.
     */
    private boolean backDialogShowing = false;
    /**
     * True while the back button and progress controls are shown. toggleBackOverlay flips it, and
     * clearBackOverlay resets it.
     */
    private boolean backFlowActive = false;
    /**
     * While true, onResumeCourse closes the completion dialog instead of opening the back dialog.
     */
    private boolean courseCompleteShowing;
    /**
     * Selects the branch taken by nearly every back, pause, resume and restart method. It starts
     * as layaNormal.
     */
    private PageType playMode = PageType.layaNormal;
    private ArrayList<CoursePageBean> pages;
    private int currentPage;

    /**
     * Must run before any other method, because all of them use overlayContainer or mainActivity.
     */
    public void bindActivity(MainActivity activity) {
        this.overlayContainer = activity.findViewById(R.id.fl_mask);
        LottieAnimationView cloudView = activity.findViewById(R.id.cloud_anim);
        this.cloudAnimator = new CloudAnimationController(activity, cloudView);
        mainActivity = activity;

        addSplashView(activity);
    }

    private void addSplashView(MainActivity activity) {
        SplashView spv = new SplashView(mainActivity);
        spv.setId(splashViewId);
        spv.setClickable(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayContainer.addView(spv, params);

        // The splash removes itself when its video ends, then tells the course handler the splash
        // is ready.
        spv.setOnPlayComplete(() -> dismissSplash(spv));
    }

    private static void dismissSplash(SplashView spv) {
        spv.removeSplashView();
        LayaSessionManager.getInstance().dataStore.notifySplashReady();
    }

    /**
     * Does nothing when no view with the splash id is found in the container.
     */
    public void playSplashVideo() {
        SplashView spv = overlayContainer.findViewById(splashViewId);
        if (spv != null) {
            spv.startSplashVideo();
        }
    }

    /**
     * The listener runs after the enter animation. closeCourseComplete and resumeAfterBack pass
     * their reset step here so it runs once the animation ends.
     */
    public void startCloud(AnimationEndCallback listener) {
        cloudAnimator.playEnterAnimation(0, listener);
    }

    public void stopCloud() {
        cloudAnimator.playExitAnimation(null);
    }

    public long getCloudDuration() {
        return cloudAnimator.getDuration();
    }

    /**
     * Adds the dialog and pauses playback before wiring its three buttons. Restart is hidden for
     * ZongJieQianHua, DuiKangTiaoZhan and ZhuanTiCePing. It is shown for every other study type
     * and when the init params are null.
     */
    private void showCourseBackDialog() {
        if (backDialogShowing) return;

        backDialogShowing = true;

        VipthinkCourseInitParams courseParams = LayaSessionManager.getInstance().dataStore.getInitParams();
        View dialogView = mainActivity.getLayoutInflater().inflate(com.evlelor.fly.R.layout.dialog_course_back, overlayContainer, false);

        overlayContainer.addView(dialogView);

        pauseForBack();
        dialogView.findViewById(com.evlelor.fly.R.id.btn_quit_course).setOnClickListener((v) -> this.onQuitCourseClicked(dialogView, v));
        dialogView.findViewById(com.evlelor.fly.R.id.btn_restart_course).setOnClickListener((v) -> this.onRestartCourseClicked(dialogView, v));
        dialogView.findViewById(com.evlelor.fly.R.id.btn_continue_study).setOnClickListener((v) -> this.onContinueStudyClicked(dialogView, v));

        if (courseParams != null && (courseParams.getStudyType() == StudyType.ZongJieQianHua.getCode() || courseParams.getStudyType() == StudyType.DuiKangTiaoZhan.getCode() || courseParams.getStudyType() == StudyType.ZhuanTiCePing.getCode())) {
            dialogView.findViewById(com.evlelor.fly.R.id.btn_restart_course).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(com.evlelor.fly.R.id.btn_restart_course).setVisibility(View.VISIBLE);
        }
    }

    /**
     * All three dialog handlers clear the guard first so a later back press can open the dialog
     * again.
     */
    private void onQuitCourseClicked(View view, View v) {
        backDialogShowing = false;
        dismissAndResume(view);
    }

    private void onRestartCourseClicked(View view, View v) {
        backDialogShowing = false;
        dismissAndRestart(view);
    }

    private void onContinueStudyClicked(View view, View v) {
        backDialogShowing = false;
        dismissAndContinue(view);
    }

    /**
     * Removes every TAG_PLAY_OVERLAY view, which covers the back button, the page seek bar and the
     * video progress panel. It is also the auto-hide task.
     */
    private void clearBackOverlay() {
        backFlowActive = false;
        removeOverlaysWithTag(TAG_PLAY_OVERLAY);
    }

    /**
     * In the two video modes the controls toggle only while canShowBack allows it. Every other
     * mode toggles without that check.
     */
    public void handleBackPressed() {
        if (playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            if (canShowBack) {
                toggleBackOverlay();
            }
        } else {
            toggleBackOverlay();
        }
    }

    /**
     * Called by LayaGameLoader on each touch-up. Only the two course modes respond, so taps in
     * other modes leave the overlay alone.
     */
    public void handleCourseBack() {
        if (playMode == PageType.courseVideo || playMode == PageType.couseNormal) {
            toggleBackOverlay();
        }
    }

    /**
     * A second call removes the controls. A first call adds the back button, then a progress
     * control chosen by mode: courseVideo gets the video panel for ZongJieQianHua or the page seek
     * bar otherwise, and layaVideo and generalVideo get the video panel. couseNormal and
     * layaNormal get only the back button. The hide timer restarts whenever controls appear.
     */
    private void toggleBackOverlay() {
        if (backFlowActive) {
            backFlowActive = false;
            clearBackOverlay();
        } else {
            backFlowActive = true;
            showCourseBackButton();

            if (playMode == PageType.courseVideo) {
                //ZongJieQianHua 类型显示视频进度条，其它显示页面进度条
                VipthinkCourseInitParams courseParams = LayaSessionManager.getInstance().dataStore.getInitParams();
                if (courseParams != null && courseParams.getStudyType() == StudyType.ZongJieQianHua.getCode()) {
                    showVideoProgress();
                } else {
                    showSeekBar();
                }
            } else if (playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
                showVideoProgress();
            }

            scheduleAutoHide();
        }
    }

    /**
     * Resets filterPosition to 0 because the old value was derived from the previous page list.
     */
    public void setPages(ArrayList<CoursePageBean> pages) {
        this.pages = pages;
        filterPosition = 0;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        updateFilterPosition();
    }

    /**
     * index is a seek bar step, matching a position in pages. The page number stored at that
     * position, not the index itself, is sent to the controller, and then the controls are hidden.
     */
    private void seekToPage(int index) {
        CoursePageBean baseCourse = pages.get(index);
        int page = baseCourse.getPage();

        CourseFlowController controller = LayaSessionManager.getInstance().pageController;
        controller.jumpToPage(page);

        clearBackOverlay();
    }

    /**
     * Seek bar step for the current page. updateFilterPosition keeps it in step with currentPage,
     * and showSeekBar uses it as the starting index.
     */
    int filterPosition = 0;

    /**
     * Worked example with pages numbered 3, 5 and 8: currentPage 1 is below the first page and
     * gives 0; currentPage 5 takes the second entry's filterPosition; currentPage 6 matches
     * nothing and keeps the previous value.
     */
    private void updateFilterPosition() {
        for (int i = 0; pages != null && i < pages.size(); i++) {
            if (currentPage < pages.get(0).getPage()) {
                filterPosition = 0;
            } else if (currentPage == pages.get(i).getPage()) {
                filterPosition = pages.get(i).getFilterPosition();
            }
        }
    }

    public void setPlayMode(PageType playMode) {
        this.playMode = playMode;
    }

    /**
     * Only read by handleBackPressed in the two video modes. It defaults to true.
     */
    private boolean canShowBack = true;

    public void setCanShowBack(boolean canShowBack) {
        this.canShowBack = canShowBack;
    }

    public void setAutoExitEnabled(boolean autoExitEnabled) {
        this.autoExitEnabled = autoExitEnabled;
    }

    /**
     * Only read by exitIfPending.
     */
    private boolean autoExitEnabled = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the singleton.
     */
    Handler handler = new Handler();
    Runnable autoHideTask = this::clearBackOverlay;

    /**
     * Removing the pending task first means each interaction restarts a full 3000 ms countdown
     * instead of adding another timer.
     */
    public void scheduleAutoHide() {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, 3000);
    }

    /**
     * Returns without adding anything when there are no pages, so only the back button shows.
     * Otherwise it builds one step per page, indexed by that page's filterPosition and marked not
     * studied, and starts the bar at filterPosition.
     */
    private void showSeekBar() {
        if (pages == null || pages.size() <= 0) return;

        ArrayList<CustomSeekBar.StepInfo> infos = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            CustomSeekBar.StepInfo stepInfo = new CustomSeekBar.StepInfo();
            stepInfo.index = pages.get(i).getFilterPosition();
            stepInfo.studied = 0;
            infos.add(stepInfo);
        }

        CustomSeekBar seekBar = new CustomSeekBar(mainActivity);
        // The height is 80 units on AutoSize's mm scale, converted to pixels, and the bar is
        // pinned to the bottom.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, AutoSizeUtils.mm2px(mainActivity, 80));
        params.gravity = Gravity.BOTTOM;
        seekBar.setCount(infos.size());
        seekBar.updateInfo(infos);
        seekBar.setIndex(filterPosition);
        seekBar.setProgressChangedListener((index) -> {
            seekToPage(index);
        });
        seekBar.setTag(TAG_PLAY_OVERLAY);
        overlayContainer.addView(seekBar, params);
    }

    /**
     * Builds a panel with two seek bars: a disabled one that only mirrors progress and a large one
     * that takes user drags. Both start at the controller's current percent, and the play icon
     * starts selected while playing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showVideoProgress() {
        FrameLayout ctlRoot = (FrameLayout) mainActivity.getLayoutInflater().inflate(com.evlelor.fly.R.layout.layout_video_play_progress, overlayContainer, false);
        LinearLayout lnProgressBar = ctlRoot.findViewById(com.evlelor.fly.R.id.ll_progress_bar);

        lnProgressBar.setClickable(true);
        lnProgressBar.setOnTouchListener((View v, MotionEvent event) -> onProgressTouch(v, event));

        ImageView ivPlay = ctlRoot.findViewById(com.evlelor.fly.R.id.img_play);
        ivPlay.setOnClickListener((v) -> onPlayToggle(ivPlay, v));
        ivPlay.setSelected(VideoController.getInstance().isPlaying());

        SeekBar fakeProgress = ctlRoot.findViewById(com.evlelor.fly.R.id.sb_fake_progress);
        fakeProgress.setEnabled(false);
        fakeProgress.setProgress(VideoController.getInstance().getProgressPercent());

        SeekBar sbBigProgress = ctlRoot.findViewById(com.evlelor.fly.R.id.sb_big_progress);
        sbBigProgress.setProgress(VideoController.getInstance().getProgressPercent());
        sbBigProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors every change, including ones pushed by the progress listener. Only user
                // drags restart the hide timer.
                fakeProgress.setProgress(progress);

                if (fromUser) {
                    scheduleAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once, when the drag ends, not on every move.
                VideoController.getInstance().seekToPercent(seekBar.getProgress());
            }
        });

        ctlRoot.setTag(TAG_PLAY_OVERLAY);

        // Feeds playback progress into the large bar. It is unregistered when the panel leaves the
        // window, so removal by clearBackOverlay also stops the updates.
        VideoView.ProgressListener progressListener = sbBigProgress::setProgress;

        VideoController.getInstance().addProgressListener(progressListener);
        ctlRoot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The detach listener removes itself so the cleanup runs only once.
                ctlRoot.removeOnAttachStateChangeListener(this);
                VideoController.getInstance().removeProgressListener(progressListener);
            }
        });

        overlayContainer.addView(ctlRoot);
    }

    /**
     * Only restarts the hide timer. Returning false leaves the touch unconsumed, so the layout's
     * own touch handling still runs.
     */
    private boolean onProgressTouch(View v, MotionEvent event) {
        scheduleAutoHide();

        return false;
    }

    /**
     * The icon is set from the state read before toggling. If playing, it becomes unselected and
     * playback pauses; otherwise it becomes selected and playback resumes.
     */
    private void onPlayToggle(ImageView ivPlay, View v) {

        scheduleAutoHide();

        boolean isPlaying = VideoController.getInstance().isPlaying();
        ivPlay.setSelected(!isPlaying);
        if (isPlaying) {
            VideoController.getInstance().pause();
        } else {
            VideoController.getInstance().resume();
        }
    }

    /**
     * Tagged with TAG_PLAY_OVERLAY so it is removed together with the progress controls.
     */
    private void showCourseBackButton() {
        ImageView ivBack = (ImageView) mainActivity.getLayoutInflater().inflate(com.evlelor.fly.R.layout.layout_course_back, overlayContainer, false);
        overlayContainer.addView(ivBack);
        ivBack.setOnClickListener((v) -> onCourseBackClicked(ivBack));
        ivBack.setTag(TAG_PLAY_OVERLAY);
    }

    private void onCourseBackClicked(ImageView ivBack) {
        showCourseBackDialog();
    }

    /**
     * Uses its own tag, so clearing the back controls leaves the completion dialog in place.
     */
    public void showCourseComplete() {
        courseCompleteShowing = true;

        CourseCompleteDialog dialog = new CourseCompleteDialog(overlayContainer.getContext());
        dialog.setTag(TAG_COMPLETE_DIALOG);
        overlayContainer.addView(dialog);

        dialog.setOnNextListener((v) -> onCourseCompleteNext(v));
    }

    private void onCourseCompleteNext(View v) {
        closeCourseComplete();
    }

    public void showThinkReport(List<EvaluationReportBean.DataDTO.ThinkDataDTO> modelList, boolean shouldExit) {
        AbilityReportDialog abilityReportDialog = new AbilityReportDialog();
        View view = abilityReportDialog.createReportView(overlayContainer.getContext(), overlayContainer, modelList, (v) -> onThinkReportNext(shouldExit, v));

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addOverlay(view, params);
    }

    /**
     * With shouldExit false, pressing next does nothing here.
     */
    private void onThinkReportNext(boolean shouldExit, View v) {
        if (shouldExit) {
            closeCourseComplete();
        }
    }

    /**
     * In the two video modes it returns to layaNormal and stops playback at once. In other modes
     * it plays the cloud animation first, then stops playback and reloads the index page through
     * checkVersionAndLoad(false).
     */
    private void closeCourseComplete() {
        courseCompleteShowing = false;
        removeOverlaysWithTag(TAG_COMPLETE_DIALOG);

        if (playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            playMode = PageType.layaNormal;
            VideoController.getInstance().stopAsync();
        } else {
            startCloud(OverlayManager::resetPlayback);
        }
    }

    private static void resetPlayback() {
        VideoController.getInstance().stopAsync();
        LayaSessionManager.getInstance().checkVersionAndLoad(false);
    }

    /**
     * Video modes pause the video controller; other modes pause the Laya page. Audio is stopped in
     * every mode.
     */
    private void pauseForBack() {
        if (playMode == PageType.courseVideo || playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            VideoController.getInstance().pause();
        } else {
            CourseFlowController pageController = LayaSessionManager.getInstance().pageController;
            pageController.pauseLaya();
        }

        VideoController.getInstance().stopAllAudio();
    }

    /**
     * Course modes end the course after the cloud animation. The two video modes return to
     * layaNormal and stop playback. layaNormal only loses its controls.
     */
    public void resumeAfterBack() {
        clearBackOverlay();

        if (playMode == PageType.couseNormal || playMode == PageType.courseVideo) {
            startCloud(() -> finishCourse());
        } else if (playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            playMode = PageType.layaNormal;
            VideoController.getInstance().stopAsync();
        }
    }

    /**
     * In courseVideo mode the video is stopped synchronously before the async stop. The
     * controller's finishCourse(false) runs only when its page is not ready, and then the index
     * page is reloaded through the reload subject.
     */
    private void finishCourse() {
        if (playMode == PageType.courseVideo) {
            VideoController.getInstance().stop();
        }

        VideoController.getInstance().stopAllAudio();
        VideoController.getInstance().stopAsync();

        CourseFlowController pageController = LayaSessionManager.getInstance().pageController;

        if (!pageController.isPageReady()) {
            pageController.finishCourse(false);
        }

        LayaSessionManager.getInstance().checkVersionAndLoad(false);
    }

    private void dismissAndResume(View dialog) {
        overlayContainer.removeView(dialog);
        resumeAfterBack();
    }

    /**
     * Video modes just restart the video. Otherwise courseVideo restarts the video only for
     * SiWeiFengBao on page 1 and stops it in every other case. Then couseNormal, courseVideo and
     * layaNormal all jump to the first page and resume Laya.
     */
    private void dismissAndRestart(View dialog) {
        overlayContainer.removeView(dialog);
        VideoController.getInstance().stopAllAudio();

        if (playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            VideoController.getInstance().restart();
        } else {
            VipthinkCourseInitParams params = LayaSessionManager.getInstance().dataStore.getInitParams();
            if (playMode == PageType.courseVideo && params != null && params.getStudyType() == StudyType.SiWeiFengBao.getCode() && currentPage == 1) {
                VideoController.getInstance().restart();
            } else if (playMode == PageType.courseVideo) {
                VideoController.getInstance().stopAsync();
            }

            CourseFlowController pageController = LayaSessionManager.getInstance().pageController;
            pageController.jumpToFirstPage();
            pageController.resumeLaya();
        }
    }

    /**
     * Mirrors pauseForBack by resuming whichever of video or Laya was paused. Audio stopped there
     * is not restarted here.
     */
    private void dismissAndContinue(View dialog) {
        overlayContainer.removeView(dialog);

        if (playMode == PageType.courseVideo || playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            VideoController.getInstance().resume();
        } else {
            CourseFlowController pageController = LayaSessionManager.getInstance().pageController;
            pageController.resumeLaya();
        }
    }

    /**
     * Only in layaVideo with auto exit enabled does playback end the way resumeAfterBack ends it.
     */
    public void exitIfPending() {
        if (autoExitEnabled && playMode == PageType.layaVideo) {
            resumeAfterBack();
        }
    }

    public void addOverlay(View view, LayoutParams params) {
        overlayContainer.addView(view, params);
    }

    public void removeOverlay(View view) {
        overlayContainer.removeView(view);
    }

    public void showLoadingBar() {
        FrameLayout ctlProgressBar = (FrameLayout) mainActivity.getLayoutInflater().inflate(R.layout.layout_progress_bar, overlayContainer, false);
        ctlProgressBar.setTag(TAG_PROGRESS_BAR);
        addOverlay(ctlProgressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void hideLoadingBar() {
        removeOverlaysWithTag(TAG_PROGRESS_BAR);
    }

    public void showCommonDialog(String tip, View.OnClickListener commonListener, View.OnClickListener closeListener) {

        CommonDialog dialog = new CommonDialog(mainActivity);
        dialog.setContent(tip);
        dialog.setCommonListener(commonListener);
        dialog.setCloseListener(closeListener);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addOverlay(dialog, params);
    }

    /**
     * Walks the children from last to first so removing one does not shift the indices still to be
     * visited. Children without an Integer tag are skipped.
     */
    private void removeOverlaysWithTag(int tag) {
        for (int i = overlayContainer.getChildCount() - 1; i >= 0; i--) {
            Object extraTag = overlayContainer.getChildAt(i).getTag();
            if (extraTag instanceof Integer && (int) extraTag == tag) {
                overlayContainer.removeViewAt(i);
            }
        }
    }

    /**
     * Skips when the completion dialog is up, so the call here can only open the back dialog in
     * the four course and video modes.
     */
    public void resumeIfNotCompleting() {
        if (!courseCompleteShowing) {
            onResumeCourse();
        }
    }

    /**
     * If the completion dialog is showing it is closed; otherwise the back dialog opens in every
     * mode except layaNormal.
     */
    public void onResumeCourse() {
        if (courseCompleteShowing) {
            closeCourseComplete();
        } else if (playMode == PageType.couseNormal || playMode == PageType.courseVideo || playMode == PageType.layaVideo || playMode == PageType.generalVideo) {
            showCourseBackDialog();
        }
    }

    public PageType getPlayMode() {
        return playMode;
    }

}
