/*
 * Shows a user's wrong answers one at a time, using answer-log ids passed in the fragment
 * arguments. initData binds the views and wires the buttons. initListener posts the ids to the
 * wrong-subject endpoint and, on success, stores the list in subjects and renders index 0.
 * showSubject is the only place that changes currentIndex; the previous, next and video buttons
 * all read it, and updateNavButtons restyles the navigation buttons to match. Opening the screen
 * also changes the size of the shared game loader's touch layout to zero width and height.
 */
package com.evlelor.fly.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.evlelor.common.rx.BaseObserver;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.fly.R;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.bean.AnswerLogIdBean;
import com.evlelor.fly.bean.WrongSubjectDetailBean;
import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.core.http.HttpResponse;
import com.evlelor.fly.flow.LayaGameLoader;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.laya.constant.PageType;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.view.ShadowTextView;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class WrongSubjectDetailFragment extends CommonFragment<MainActivity> {
    ImageView wrongAnswerImage;
    ImageView correctAnswerImage;
    TextView expertAnalysisText;
    ShadowTextView preButton;
    ShadowTextView nextButton;
    LinearLayout watchVideoLayout;
    ScrollView answerScrollView;

    /**
     * Null until the request succeeds; holds the server's list in display order and is indexed by
     * currentIndex.
     */
    List<WrongSubjectDetailBean> subjects;
    /**
     * Starts at 0 and changes only inside showSubject after a bounds check, so once subjects is
     * non-empty it points at a valid entry.
     */
    private int currentIndex;

    @Override
    protected void initData() {
        findView(R.id.ll_back_btn).setOnClickListener(this::onBackClick);

        wrongAnswerImage = findView(R.id.iv_wrong_subject_detail_wrong_answer);
        correctAnswerImage = findView(R.id.iv_wrong_subject_detail_correct_answer);
        expertAnalysisText = findView(R.id.tv_wrong_subject_detail_expert_analysis);
        preButton = findView(R.id.tv_wrong_subject_detail_pre_subject);
        nextButton = findView(R.id.tv_wrong_subject_detail_next_subject);
        watchVideoLayout = findView(R.id.ll_wrong_subject_detail_watch_video);
        answerScrollView = findView(R.id.sv_wrong_subject_detail_answer);

        preButton.setOnClickListener(this::onPreClick);
        nextButton.setOnClickListener(this::onNextClick);
        watchVideoLayout.setOnClickListener(this::onWatchVideoClick);

        // Collapse the game's touch layout to zero size
        collapseTouchLayout();
    }

    private void onBackClick(View view) {
        pop();
    }

    private void onPreClick(View view) {
        showSubject(currentIndex - 1);
    }

    private void onNextClick(View view) {
        showSubject(currentIndex + 1);
    }

    private void onWatchVideoClick(View view) {
        // Bounds check against the loaded list; playback is also skipped when the current subject
        // has no video URL.
        if (currentIndex < subjects.size()) {
            String videoUrl = subjects.get(currentIndex).getVideoAnalysisUrl();
            if (!TextUtils.isEmpty(videoUrl)) {
                // Switches the overlay into general-video mode before starting playback of this
                // subject's URL.
                OverlayManager.getInstance().setPlayMode(PageType.generalVideo);
                VideoController.getInstance().play(videoUrl);
            }
        }
    }

    @Override
    protected void initListener() {
        Bundle args = getArguments();
        // Without arguments no request is made and the loading bar is never shown, so the screen
        // stays empty.
        if (args == null) {
            return;
        }

        // The ids are read under the key "wrongAnswerLogIds", so the caller must store them there
        // as an integer list.
        ArrayList<Integer> ids = args.getIntegerArrayList("wrongAnswerLogIds");
        AnswerLogIdBean requestBean = new AnswerLogIdBean();
        requestBean.setAnswerLogIds(ids);
        String url = AppSession.getInstance().serverInfo.getDomain()
                + AppSession.getInstance().serverInfo.getPathWrongSubjectDetail();
        // Shown before the request; onSuccess and onFailure both hide it, so every finished
        // request clears it.
        OverlayManager.getInstance().showLoadingBar();
        ApiFactory.getApi().queryWrongSubjects(url, requestBean)
                .subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .as(bindUntilDestroy())
                .subscribe(new BaseObserver<HttpResponse<List<WrongSubjectDetailBean>>>() {
                    @Override
                    public void onSuccess(HttpResponse<List<WrongSubjectDetailBean>> response) {
                        // If the data is null or empty, showSubject(0) below returns early and
                        // nothing is rendered.
                        subjects = response.getData();
                        showSubject(0);
                        OverlayManager.getInstance().hideLoadingBar();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Shows the throwable's message as a long toast, and subjects keeps its
                        // previous value.
                        ToastUtils.showLong(e.getMessage());
                        OverlayManager.getInstance().hideLoadingBar();
                    }
                });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wrong_subject_detail;
    }

    /**
     * Turns off the swipe-back gesture for this screen.
     */
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        // No transition animation plays when this fragment enters or leaves.
        return new DefaultNoAnimator();
    }

    private void collapseTouchLayout() {
        LayaGameLoader gameLoader = LayaGameLoader.getInstance();
        View touchLayout = gameLoader.getTouchLayout();
        // The cast requires the touch layout to sit in a ConstraintLayout; with any other parent
        // it throws ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) touchLayout.getLayoutParams();
        params.width = 0;
        params.height = 0;

        // The params are set back on the view so that it requests a new layout with the changed
        // size.
        touchLayout.setLayoutParams(params);
    }

    private void showSubject(int index) {
        // Out-of-range indexes come from pressing previous on the first subject or next on the
        // last one; they are ignored, and currentIndex stays put.
        if (subjects == null || index < 0 || index >= subjects.size()) {
            return;
        }

        // Scrolls back to the top so that a new subject does not open at the previous one's scroll
        // offset.
        answerScrollView.fullScroll(ScrollView.FOCUS_UP);

        currentIndex = index;
        WrongSubjectDetailBean subject = subjects.get(index);

        // Glide loads both images asynchronously, bound to the hosting activity.
        Glide.with(getBaseActivity()).load(subject.getAnswerImgUrl()).into(wrongAnswerImage);
        Glide.with(getBaseActivity()).load(subject.getRightAnswerImgUrl()).into(correctAnswerImage);
        expertAnalysisText.setText(subject.getSpecialistAnalysisText());
        boolean hasVideo = !TextUtils.isEmpty(subject.getVideoAnalysisUrl());
        // GONE removes the video entry and its space when the subject has no analysis video.
        watchVideoLayout.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        updateNavButtons(index);
    }

    /**
     * Dims a button at either end of the list. With 3 subjects, index 0 dims previous, index 2
     * dims next, and index 1 enables both; with one subject both are dimmed. The buttons stay
     * clickable, and showSubject ignores the out-of-range index they produce.
     */
    private void updateNavButtons(int index) {
        if (index == 0) {
            preButton.setBackgroundResource(R.drawable.ic_wrong_course_detail_next_unable_bg);
            preButton.setOuterColor(
                    getColorCompat(R.color.text_review_report_border_unable));
        } else {
            preButton.setBackgroundResource(R.drawable.ic_wrong_course_detail_next_bg);
            preButton.setOuterColor(
                    getColorCompat(R.color.text_review_report_border));
        }

        if (index == subjects.size() - 1) {
            nextButton.setBackgroundResource(R.drawable.ic_wrong_course_detail_next_unable_bg);
            nextButton.setOuterColor(
                    getColorCompat(R.color.text_review_report_border_unable));
        } else {
            nextButton.setBackgroundResource(R.drawable.ic_wrong_course_detail_next_bg);
            nextButton.setOuterColor(
                    getColorCompat(R.color.text_review_report_border));
        }
    }

    /**
     * Resolves a color resource through ContextCompat against the hosting activity.
     */
    private int getColorCompat(@ColorRes int id) {
        return ContextCompat.getColor(getBaseActivity(), id);
    }
}
