/*
 * Runs the review screen laid over a Laya game view. It tracks page progress from course bus
 * messages and shows a title pushed in from outside. At the end it shows a report overlay with
 * scores, tappable course names and a sound picked from the results. Leaving passes a once-per-day
 * parent check, then a cloud transition, after which audio stops, the course reloads and the
 * fragment pops. The report and validation views live in OverlayManager rather than in this
 * fragment's view, so this code shows, hides and removes them itself.
 */
package com.evlelor.fly.ui.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.R;
import com.evlelor.fly.bean.NormalRecord;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.bean.ReviewReportResult.ReviewReport;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.flow.LayaGameLoader;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.course.CourseFlowController;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.message.ReceivedEnumMessage;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.view.ParentValidateView;
import com.evlelor.fly.util.MmkvCache;

import io.reactivex.subjects.BehaviorSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 复习页
 */
public class ReviewFragment extends CommonFragment<MainActivity> {

    /**
     * This is the session's dataStore. It supplies the init params (review type, wrong index list)
     * and the pending course list used by progress, links and course jumps.
     */
    LayaCourseHandler courseHelper;
    TextView pageTextView;

    /**
     * Stays null until showReviewReport runs. Its parent is non-null only while it is attached to
     * the overlay.
     */
    View reportView;
    /**
     * Wrong-answer ids from one or both reports, passed on to WrongSubjectDetailFragment.
     */
    ArrayList<Integer> wrongAnswerLogIds;
    TextView titleTextView;
    /**
     * A BehaviorSubject keeps the latest title, so a title pushed before initData subscribes is
     * still shown.
     */
    BehaviorSubject<String> titleSubject = BehaviorSubject.create();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_review;
    }

    @Override
    protected void initData() {
        pageTextView = findView(R.id.tv_chapter_page);
        titleTextView = findView(R.id.tv_preview_title);

        findView(R.id.ll_back_btn).setOnClickListener(this::onBackClick);
        findView(R.id.img_play_music).setOnClickListener(ReviewFragment::onPlayMusicClick);
        Bundle bundle = getArguments();
        // The argument title is shown first; any pushed title replaces it later.
        if(bundle != null){
            String title = bundle.getString("reviewTitle");
            titleTextView.setText(title);
        }

        // ioToMain delivers titles on the main thread, and bindUntilDestroy ends the subscription
        // when the fragment is destroyed.
        titleSubject.compose(RxSchedulers.ioToMain())
                .as(bindUntilDestroy())
                .subscribe(this::showTitle);
    }

    @Override
    protected void initListener() {
        // Only updateLessonStatus messages on the "vipthinkCourse" tag are handled; other call
        // enums are ignored.
        RxBus.getInstance().register(this, "vipthinkCourse", new RxBus.RxBusListener<ReceivedEnumMessage>() {
            @Override
            public void onEvent(ReceivedEnumMessage msg) {
                switch (msg.callEnum) {
                    case updateLessonStatus:
                        onLessonStatusUpdated(msg);
                        break;
                }
            }
        });
        // onLessonStatusUpdated, the feedback links and jumpToCourse all read courseHelper.
        this.courseHelper = LayaSessionManager.getInstance().dataStore;
    }

    private void onBackClick(View view) {
        // The back button needs a parent check at most once per calendar day, and only then hides
        // the report and leaves.
        if (needParentValidate()) {
            showParentValidate();
        } else {
            hideReviewReport();
        }
    }

    private static void onPlayMusicClick(View view) {
        LayaSessionManager.getInstance().pageController.playTitleSound();
    }


    private void showTitle(String title) throws Exception {
        titleTextView.setText(title);
    }


    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultNoAnimator();
    }

    private void alignLayaView() {
        View layaHolder = findView(R.id.laya_holder);
        // A width of 0 means the holder has not been laid out yet. The listener waits for a pass
        // with a positive width and removes itself, so positioning runs once.
        if (layaHolder.getWidth() <= 0) {
            layaHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (layaHolder.getWidth() <= 0) {
                        return;
                    }
                    layaHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    positionLayaView(layaHolder);
                }
            });
        } else {
            positionLayaView(layaHolder);
        }
    }

    private void positionLayaView(View layaHolder) {
        int[] loc = new int[2];
        View touchLayout = LayaGameLoader.getInstance().getTouchLayout();

        // The holder's window position becomes the touch layout's margins, so the game view covers
        // the holder's area. The cast requires ConstraintLayout params.
        layaHolder.getLocationInWindow(loc);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) touchLayout.getLayoutParams();
        params.width = layaHolder.getWidth();
        params.height = layaHolder.getHeight();
        params.leftMargin = loc[0];
        params.topMargin = loc[1];
        touchLayout.setLayoutParams(params);
    }

    /**
     * Puts the shared touch layout back to full size with zero margins. It is called from
     * onDestroy.
     */
    private void resetLayaView() {
        View touchLayout = LayaGameLoader.getInstance().getTouchLayout();

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) touchLayout.getLayoutParams();
        params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;

        params.leftMargin = 0;
        params.topMargin = 0;
        touchLayout.setLayoutParams(params);
    }

    private void onLessonStatusUpdated(ReceivedEnumMessage msg) {
        // The "page" array holds [current page, total pages].
        JSONArray page = msg.getParams().optJSONArray("page");
        int pageIndex = page.optInt(0);
        int totalCount = page.optInt(1);

        VipthinkCourseInitParams params = courseHelper.getInitParams();
        int reviewType = params.getReviewType();
        List<Integer> wrongIndexList = params.getWrongIndexList();
        // In wrong-question review, the number shown is the position within the wrong list. With
        // list [3,7,9] and page 7, the display is 2/3.
        if (wrongIndexList != null && reviewType == ReviewType.CuoTiFuXi.getCode()) {
            totalCount = wrongIndexList.size();
            for (int i = 0; i < totalCount; i++) {
                if (wrongIndexList.get(i) == pageIndex) {
                    pageIndex = i + 1;
                    break;
                }
            }
            // A page not in the list keeps its raw number. For example, 12 is clamped to 3 and
            // shown as 3/3.
            if (pageIndex > totalCount) {
                pageIndex = totalCount;
            }
        }

        int finalPageIndex = pageIndex;
        int finalTotalCount = totalCount;
        // The text view is updated on the UI thread, with copies of the values made final so the
        // lambda can use them.
        ThreadUtils.runOnUiThread(() -> showProgress(finalPageIndex, finalTotalCount));
    }

    private void showProgress(int pageIndex,int totalCount) {
        pageTextView.setText(pageIndex + "/" + totalCount);
    }


    /**
     * Inflates the report with the fragment view as the parent for layout params only, then adds
     * it full screen to the overlay before its fields are filled.
     */
    public void showReviewReport(ReviewReportResult reviewReportResult, int reviewType) {
        reportView = getLayoutInflater().inflate(R.layout.dialog_review_report, (ViewGroup) getView(), false);
        TextView tvCourseName = reportView.findViewById(R.id.tv_review_report_course_name);
        TextView tvCourseName2 = reportView.findViewById(R.id.tv_review_report_course_name2);
        TextView tvCount = reportView.findViewById(R.id.tv_review_report_course_count);
        TextView tvCount2 = reportView.findViewById(R.id.tv_review_report_course_count2);
        TextView tvCorrectCount = reportView.findViewById(R.id.tv_review_report_correct_count);
        TextView tvCorrectCount2 = reportView.findViewById(R.id.tv_review_report_correct_count2);
        TextView tvScore = reportView.findViewById(R.id.tv_review_report_score);
        TextView tvScore2 = reportView.findViewById(R.id.tv_review_report_score2);
        TextView tvTips = reportView.findViewById(R.id.tv_review_report_tips);
        View divider = reportView.findViewById(R.id.view_review_report_card_divider);
        LinearLayout llHorizontalItem = reportView.findViewById(R.id.ll_review_report_horizontal_item);
        FrameLayout watchError = reportView.findViewById(R.id.fl_review_report_watch_error);
        FrameLayout closeIcon = reportView.findViewById(R.id.fl_review_report_close);
        FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        OverlayManager.getInstance().addOverlay(reportView, fullScreenParams);

        List<ReviewReport> reviewReportLists = reviewReportResult.getReviewReportLists();
        // A null or empty list leaves the texts as inflated and leaves wrongAnswerLogIds
        // unchanged.
        if (reviewReportLists != null && reviewReportLists.size() > 0) {
            ReviewReport reviewReport = reviewReportLists.get(0);
            tvCourseName.setText(reviewReport.getSourceName());
            tvCount.setText(reviewReport.getQuestionTotal());
            tvCorrectCount.setText(reviewReport.getCorrectCount());
            tvScore.setText(reviewReport.getScore());
            wrongAnswerLogIds = reviewReport.getWrongAnswerLogIds();
            // A second report fills the second row and shows the divider. With one report, that
            // row is hidden.
            if (reviewReportLists.size() > 1) {
                ReviewReport reviewReport2 = reviewReportLists.get(1);
                tvCourseName2.setText(reviewReport2.getSourceName());
                tvCount2.setText(reviewReport2.getQuestionTotal());
                tvCorrectCount2.setText(reviewReport2.getCorrectCount());
                tvScore2.setText(reviewReport2.getScore());

                if (wrongAnswerLogIds != null) {
                    if (reviewReport2.getWrongAnswerLogIds() != null) {
                        // The second report's ids are appended to the list obtained from the first
                        // report, so the watch-error view covers both.
                        wrongAnswerLogIds.addAll(reviewReport2.getWrongAnswerLogIds());
                    }
                } else {
                    wrongAnswerLogIds = reviewReport2.getWrongAnswerLogIds();
                }

                divider.setVisibility(View.VISIBLE);
                llHorizontalItem.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
                llHorizontalItem.setVisibility(View.GONE);
            }
        }

        tvTips.setText(buildFeedbackText(reviewReportResult.getReviewFeedback()));
        // LinkMovementMethod is needed for the ClickableSpans from buildFeedbackText to receive
        // taps.
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());

        watchError.setOnClickListener(this::onWatchErrorClick);
        closeIcon.setOnClickListener(this::onCloseReportClick);
        playReportSound(reviewReportLists, reviewType);
    }

    private void onWatchErrorClick(View view) {
        // With no wrong ids, a toast is shown and no fragment is started.
        if (wrongAnswerLogIds == null || wrongAnswerLogIds.size() == 0) {
            ToastUtils.showShort("目前没有错题哦");
            return;
        }
        WrongSubjectDetailFragment wrongSubjectDetailFragment = new WrongSubjectDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("wrongAnswerLogIds", wrongAnswerLogIds);
        wrongSubjectDetailFragment.setArguments(bundle);
        // This pushes the detail fragment. onSupportInvisible then hides the report overlay until
        // this fragment is visible again.
        start(wrongSubjectDetailFragment);
    }

    private void onCloseReportClick(View view) {
        hideReviewReport();
    }

    /**
     * May be called from any thread; the title reaches the view on the main thread.
     */
    public void pushTitle(String title) {
        titleSubject.onNext(title);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Only a report still attached to the overlay is toggled; a removed one has no parent and
        // is left alone.
        if (reportView != null && reportView.getParent() != null) {
            reportView.setVisibility(View.VISIBLE);
        }
        // Alignment reruns each time this fragment becomes visible.
        alignLayaView();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (reportView != null && reportView.getParent() != null) {
            reportView.setVisibility(View.GONE);
        }
    }

    private void showParentValidate() {
        FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ParentValidateView parentValidateView = new ParentValidateView(getBaseActivity());
        OverlayManager.getInstance().addOverlay(parentValidateView, fullScreenParams);
        // onParentValidated runs after the check succeeds.
        parentValidateView.setValidateCallBack(this::onParentValidated);
    }

    private void onParentValidated() {
        NormalRecord normalRecord = MmkvCache.getInstance().getAs(NormalRecord.NORMAL_RECORD_CACHE_KEY, NormalRecord.class);
        if (normalRecord == null) {
            normalRecord = new NormalRecord();
        }
        // Storing now makes needParentValidate return false for the rest of today.
        normalRecord.setParentValidateTime(System.currentTimeMillis());
        MmkvCache.getInstance().put(NormalRecord.NORMAL_RECORD_CACHE_KEY, normalRecord);
        hideReviewReport();
    }

    private void hideReviewReport() {
        if (reportView != null) {
            OverlayManager.getInstance().removeOverlay(reportView);
        }
        // The report is removed first. onReviewFinished runs from the cloud transition's callback.
        OverlayManager.getInstance().startCloud(this::onReviewFinished);
    }

    private void onReviewFinished() {
        VideoController.getInstance().stopAllAudio();
        VideoController.getInstance().stopAsync();
        CourseFlowController pageController = LayaSessionManager.getInstance().pageController;
        // The course is finished only when its page is not ready. After that the session reloads
        // and this fragment pops.
        if (!pageController.isPageReady()) {
            pageController.finishCourse(false);
        }
        LayaSessionManager.getInstance().checkVersionAndLoad(false);
        pop();
    }

    private SpannableStringBuilder buildFeedbackText(String feedbackText) {
        if (TextUtils.isEmpty(feedbackText)) {
            return new SpannableStringBuilder("");
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(feedbackText);
        // The non-greedy group makes "《A》和《B》" give two matches, A and B, rather than one spanning
        // both.
        Pattern pattern = Pattern.compile("《(.*?)》");
        Matcher matcher = pattern.matcher(feedbackText);
        Map<Integer, String> titles = new HashMap<>();
        int index = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String title = matcher.group(1);
            // Each span's own index picks its title from this map when it is clicked.
            titles.put(index, title);

            int finalIndex = index;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ((TextView) widget).setHighlightColor(ContextCompat.getColor(getBaseActivity(), android.R.color.transparent));
                    // Taps only jump in course review. In other review types the link is styled
                    // but does nothing.
                    if(courseHelper.getInitParams().getReviewType() == ReviewType.KeChengFuXi.getCode()){
                        OverlayManager.getInstance().removeOverlay(reportView);
                        String title = titles.get(finalIndex);
                        jumpToCourse(title);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(getBaseActivity(), R.color.text_review_report_book_name));
                }
            };

            // The span covers the whole match, brackets included.
            builder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index++;
        }
        return builder;
    }

    /**
     * Returns true when the stored validation time falls on a different calendar date from now.
     * With no record, time 0 gives the epoch day, which never equals today.
     */
    public boolean needParentValidate() {
        NormalRecord normalRecord = MmkvCache.getInstance().getAs(NormalRecord.NORMAL_RECORD_CACHE_KEY, NormalRecord.class);
        long lastParentValidate;
        if (normalRecord == null) {
            lastParentValidate = 0;
        } else {
            lastParentValidate = normalRecord.getParentValidateTime();
        }
        // The locale affects only formatting; the date is taken in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String currentDate = simpleDateFormat.format(System.currentTimeMillis());
        String lastValidateDate = simpleDateFormat.format(lastParentValidate);
        return !currentDate.equals(lastValidateDate);
    }

    private void jumpToCourse(String courseName) {
        JSONArray pendingCourseList = courseHelper.getPendingCourseList();
        // With no pending list, nothing happens.
        if (pendingCourseList == null) {
            return;
        }
        for (int i = 0; i < pendingCourseList.length(); ++i) {
            JSONObject json = pendingCourseList.optJSONObject(i);
            String initCourseName = json.optString("courseName");
            // The first course with an exactly equal name is chosen. It is promoted, jumped to and
            // loaded, and with no match nothing further happens.
            if(initCourseName.equals(courseName)){
                courseHelper.promotePendingCourseList();
                courseHelper.setReady(false);
                courseHelper.jumpToCourse(i);
                courseHelper.loadLayaPageAsync();
                // The pop is delayed by the cloud duration so it happens after the transition.
                ThreadUtils.runOnUiThreadDelayed(this::pop, OverlayManager.getInstance().getCloudDuration());
                return;
            }
        }
    }

    public void playReportSound(List<ReviewReport> reviewReportLists,int reviewType){
        if(reviewReportLists == null){
            return;
        }

        if(reviewType == ReviewType.CuoTiFuXi.getCode()){
            if(reviewReportLists.size() > 0){
                ReviewReport reviewReport = reviewReportLists.get(0);
                int questionTotal = parseScore(reviewReport.getQuestionTotal());
                int correctCount = parseScore(reviewReport.getCorrectCount());
                // For example, total "10" and correct "8" give 2 wrong, which plays the keep-going
                // sound. A negative count plays nothing.
                int wrongCount = questionTotal - correctCount;
                if(wrongCount == 0){
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_wow_all_right);
                }else if(wrongCount == 1 || wrongCount == 2) {
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_still_improvement_come_on);
                }else if(wrongCount >= 3){
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_learn_lesson_again);
                }
            }
        }else if(reviewType == ReviewType.KeChengFuXi.getCode()){
            if (reviewReportLists.size() > 0) {
                int score = 0;
                // With two reports, the lower score counts, so 90 and 70 give 70. With more than
                // two, the score stays 0 and the lowest sound plays.
                if(reviewReportLists.size() == 1){
                    score = parseScore(reviewReportLists.get(0).getScore());
                }else if(reviewReportLists.size() == 2){
                    score = Math.min(parseScore(reviewReportLists.get(0).getScore()), parseScore(reviewReportLists.get(1).getScore()));
                }
                // Scores of 81 and up get praise, 61 to 80 the keep-going sound, and 60 or below
                // the learn-again sound.
                if(score > 80){
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_good_command_you_are_great);
                }else if(score > 60){
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_still_improvement_come_on);
                }else{
                    VideoController.getInstance().playSoundResource(R.raw.sound_review_report_learn_lesson_again);
                }
            }
        }
    }

    /**
     * Parses a whole number such as "85" to 85. Null or non-integer text such as "8.5" gives 0
     * after the stack trace is printed.
     */
    private int parseScore(String score) {
        int result = 0;
        try {
            result = Integer.parseInt(score);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the game's touch layout to full screen once this screen is gone.
        resetLayaView();
        RxBus.getInstance().unregister(this);
    }

    /**
     * Swipe-back is turned off for this fragment, so only the back button leaves it.
     */
    public boolean isSwipeBackEnabled() {
        return false;
    }
}
