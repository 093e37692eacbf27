/*
 * Drives a course from start to report. startCourse loads the init params, builds the bridge and
 * reporter and notes the start time. Each advance either sends a page turn to Laya through
 * CourseBridge, jumps between mistake pages, or calls finishCourse. finishCourse unregisters the
 * bridge, optionally emits end analytics and review or answer logs, reports data by study type and
 * hands control back. The page range from setPageRange is the shared state that review jumps,
 * answer records and end analytics read.
 */
package com.evlelor.fly.laya.course;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.R;
import com.evlelor.fly.flow.LayaGameLoader;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.VideoController;
import com.evlelor.fly.bean.CourseAnswerRecordBean;
import com.evlelor.fly.bean.CoursePageBean;
import com.evlelor.fly.bean.VipthinkCourseConfig;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.laya.bridge.CourseBridge;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.constant.NativeCommand;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.laya.download.CourseReporter;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.util.Analytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import layaair.game.browser.ConchJNI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one Laya course session: page turns, review jumps, answer records, analytics and the final
 * report. Only startCourse sets courseParams and reporter, so most methods need it to run first.
 */
public class CourseFlowController {

    public String basePath = "course/";

    /**
     * False from startCourse until finishCourse; isPageReady exposes it.
     */
    private boolean pageReady = true;
    /**
     * Counts advance calls not taken over by mistake review; advance compares it to the end page
     * before incrementing.
     */
    public int pageCounter = 0;
    VipthinkCourseInitParams courseParams;
    VipthinkCourseConfig courseConfig;
    private MainActivity activity;
    private CourseBridge courseBridge;
    private CourseReporter reporter;

    /**
     * 1-based page numbers set by setPageRange; mistake review, answer records and end analytics
     * read them.
     */
    int currentPage,lastPage;
    private long startTimeMillis;
    /**
     * Page beans from setPageList; reportPageStart searches them to turn a page number into an
     * analytics page count.
     */
    private ArrayList<CoursePageBean> pageList;

    public CourseFlowController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Must be called before advance, recordAnswer or reportCourseEnd so that they see the page
     * Laya is on.
     */
    public void setPageRange(int currentPage, int lastPage) {
        this.currentPage = currentPage;
        this.lastPage = lastPage;
    }

    /**
     * ShengJieTiaoZhan data is not sent here; for that type finishCourse reports a start-to-end
     * time range instead.
     */
    public void reportCourseData(JSONObject jsonData) {
        if (courseParams.getStudyType() != StudyType.ShengJieTiaoZhan.getCode()) {
            reporter.reportCourseData(jsonData);
        }
    }

    /**
     * && binds tighter than ||, so the next page is sent when the study type is not one of the
     * four listed, or when pageCounter differs from the end page. Example: JiChuLianXi with end
     * page 5 sends nextPage at counter 4 and finishes at 5; the counter increments either way.
     */
    public void advance() {
        // Returns true for every mistake-review call, even when currentPage is not in the wrong
        // list, so in that mode no page turn is sent and pageCounter stays put.
        if (handleReviewIfNeeded()) return;

        // practice types finish once the end page is reached, all others keep turning pages
        if (courseParams.getStudyType() != StudyType.JiChuLianXi.getCode() &&
            courseParams.getStudyType() != StudyType.QiangHuaLianXi.getCode() &&
            courseParams.getStudyType() != StudyType.ZhongJiTiaoZhan.getCode() &&
            courseParams.getStudyType() != StudyType.ShengJieTiaoZhan.getCode() ||
            pageCounter != courseParams.getEndPage()) {
            sendNextPage();
        } else {
            finishCourse(true);
        }
        pageCounter++;
    }

    /**
     * For CuoTiFuXi review, moves from the current wrong page to the next one in the list, or
     * finishes on the last. With list [3, 7, 9], page 7 jumps to 9, page 9 calls
     * finishCourse(true), and page 5 does nothing. Other review types return false.
     */
    public boolean handleReviewIfNeeded() {
        ArrayList<Integer> wrongIndexList = courseParams.getWrongIndexList();
        if (courseParams.getReviewType() == ReviewType.CuoTiFuXi.getCode()) {
            int size = wrongIndexList.size();
            for (int i = 0; i < size; i++) {
                final int errorPage = wrongIndexList.get(i);
                if (currentPage == errorPage) {
                    if (i < size - 1) {
                        jumpToPage(wrongIndexList.get(i + 1));
                    } else {
                        finishCourse(true);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * courseParams must be loaded before reportCourseStart reads its study type. startTimeMillis
     * anchors elapsedSeconds.
     */
    public void startCourse(String pagePath) {
        pageReady = false;
        // A fresh bridge and reporter are made per course; finishCourse unregisters the bridge and
        // drops it.
        courseBridge = new CourseBridge(activity, this);
        reporter = new CourseReporter(activity);
        startTimeMillis = System.currentTimeMillis();
        courseParams = LayaSessionManager.getInstance().dataStore.getInitParams();
        // Hands the page path to the game loader through its reload subject.
        LayaGameLoader.getInstance().getReloadSubject().onNext(pagePath);

        reportCourseStart();
    }

    /**
     * Builds {learnTime, status} with learnTime in whole seconds since startCourse; status is 1,
     * or 2 when isShowChecking is set. The Boolean must not be null because the if unboxes it.
     * Afterward it calls sendBackFromOriginal, marks the page ready and clears the analytics
     * course.
     */
    public void finishCourse(Boolean isShowChecking) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("learnTime", elapsedSeconds());
            jsonData.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unregistered before any report, so no more bus events reach this course's bridge;
        // startCourse makes a new one.
        RxBus.getInstance().unregister(courseBridge);
        courseBridge = null;

        if (isShowChecking) {
            try {
                // put replaces the earlier status 1, so a checked finish reports status 2.
                jsonData.put("status", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reportCourseEnd();
            reportReviewProgress();
        }

        // ShengJieTiaoZhan reports its time range, ZhuanTiCePing sends no course data, and every
        // other type sends jsonData.
        if (courseParams.getStudyType() == StudyType.ShengJieTiaoZhan.getCode()) {
            reporter.reportCourseResult(startTimeMillis, System.currentTimeMillis());
        } else if (courseParams.getStudyType() != StudyType.ZhuanTiCePing.getCode()) {
            reporter.reportCourseData(jsonData);
        }

        reporter.sendBackFromOriginal();
        pageReady = true;
        clearCurrentCourse();
    }

    /**
     * Review type takes precedence over study type. KeChengFuXi submits the review and, in its
     * callback, loads the next course if one is ready. CuoTiFuXi stores the answer record, then
     * submits the mistake review when no course is left, or loads the next ready course. Without
     * review, study type selects an evaluation log, an answer log, nothing for SiWeiFengBao, or
     * the completion overlay.
     */
    private void reportReviewProgress() {
        LayaCourseHandler layaCourseHandler = LayaSessionManager.getInstance().dataStore;
        int reviewType = courseParams.getReviewType();
        int studyType = courseParams.getStudyType();

        if (reviewType == ReviewType.KeChengFuXi.getCode() || reviewType == ReviewType.CuoTiFuXi.getCode()) {
            if (reviewType == ReviewType.KeChengFuXi.getCode()) {
                reporter.submitCourseReview(() -> submitReviewIfComplete(layaCourseHandler));
            } else if (reviewType == ReviewType.CuoTiFuXi.getCode()) {
                layaCourseHandler.addAnswerRecord(layaCourseHandler.getAnswerRecord());
                if (!layaCourseHandler.hasNextCourse()) {
                    reporter.submitMistakeReview();
                } else if (layaCourseHandler.hasNextCourse() && layaCourseHandler.isReady()) {
                    layaCourseHandler.nextCourse();
                    layaCourseHandler.loadLayaPageAsync();
                }
            }
        } else if (studyType == StudyType.ZhuanTiCePing.getCode()) {
            reporter.submitEvaluationLog();
        } else if (studyType == StudyType.ZhiYongTiaoZhan.getCode() ||
            studyType == StudyType.JiChuLianXi.getCode() ||
            studyType == StudyType.QiangHuaLianXi.getCode() ||
            studyType == StudyType.ZhongJiTiaoZhan.getCode()) {
            reporter.recordAnswerLog();
        } else if (studyType != StudyType.SiWeiFengBao.getCode()) {
            ThreadUtils.runOnUiThread(() -> OverlayManager.getInstance().showCourseComplete());
        }
    }

    /**
     * Does nothing unless a next course exists and the handler is ready; then it advances the
     * handler and loads that course's Laya page asynchronously.
     */
    private static void submitReviewIfComplete(LayaCourseHandler layaCourseHandler) {
        if (layaCourseHandler.hasNextCourse() && layaCourseHandler.isReady()) {
            layaCourseHandler.nextCourse();
            layaCourseHandler.loadLayaPageAsync();
        }
    }

    /**
     * The JS checks Laya and Laya.timer before pausing, so a falsy timer makes the call a no-op;
     * resumeLaya mirrors it.
     */
    public void pauseLaya() {
        String jsPhrase =
            "if(Laya&&Laya.timer){Laya.timer.pause();}";
        ConchJNI.RunJS(jsPhrase);
    }

    public void resumeLaya() {
        String jsPhrase =
            "if(Laya&&Laya.timer){Laya.timer.resume();}";
        ConchJNI.RunJS(jsPhrase);
    }

    /**
     * Sends {"cmd":"nextPage"} with callLaya; sendPrevPage differs only in the cmd value.
     */
    public static void sendNextPage() {
        //发送翻页指令
        JSONObject paramsCallLaya = new JSONObject();
        try {
            paramsCallLaya.put("cmd", "nextPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CourseBridge.sendToLaya(paramsCallLaya, NativeCommand.callLaya);
    }

    public static void sendPrevPage() {
        //发送翻页指令
        JSONObject paramsCallLaya = new JSONObject();
        try {
            paramsCallLaya.put("cmd", "prevPage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CourseBridge.sendToLaya(paramsCallLaya, NativeCommand.callLaya);
    }

    /**
     * Unlike the cmd messages, this one uses an action key with the page under args.level;
     * jumpToPage(9) sends {action: jumpToPage, args: {level: 9, subj: 1}}.
     */
    public static void jumpToPage(int page) {
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonGotoLevel = new JSONObject();
        try {
            jsonObject.put("action", "jumpToPage");
            jsonGotoLevel.put("level", page);
            jsonGotoLevel.put("subj", 1);
            jsonObject.put("args", jsonGotoLevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CourseBridge.sendToLaya(jsonObject, NativeCommand.callLaya);
    }

    /**
     * Pages are 1-based, matching the currentPage - 1 index used when saving answer records.
     */
    public void jumpToFirstPage() {
        jumpToPage(1);
    }

    public void playTitleSound() {
        JSONObject paramsCallLaya = new JSONObject();
        try {
            paramsCallLaya.put("cmd", "playTitleSound");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CourseBridge.sendToLaya(paramsCallLaya, NativeCommand.callLaya);
    }

    /**
     * Wraps a sEvaluation notice with state 1 and act cutScreenDone in a noticeLaya command for
     * Laya.
     */
    public void noticeCutScreenDone() {
        JSONObject paramsCallLaya = new JSONObject();
        try {
            paramsCallLaya.put("cmd", "noticeLaya");
            JSONObject paramsNoticeLaya = new JSONObject();
            paramsNoticeLaya.put("type", "sEvaluation");
            paramsNoticeLaya.put("state", 1);
            paramsNoticeLaya.put("act", "cutScreenDone");
            paramsCallLaya.put("args", paramsNoticeLaya);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CourseBridge.sendToLaya(paramsCallLaya, NativeCommand.callLaya);
    }

    public static void playVideo(MainActivity activity, String src) {
        VideoController.getInstance().play(src);
    }

    public static void stopVideo(MainActivity activity) {
        VideoController.getInstance().stopAsync();
    }

    /**
     * Until this runs, courseConfig is null and saved answer records carry no page title.
     */
    public void parseConfig(String configString) {
        this.courseConfig = GsonUtils.fromJson(configString, VipthinkCourseConfig.class);
    }

    /**
     * timeLong is seconds since startCourse, not time on the current page: an answer 42.7 s after
     * start records 42.
     */
    public void recordAnswer(int result) {
        saveAnswerRecord(result, elapsedSeconds());
    }

    /**
     * Reads the title at index currentPage - 1. On page 3 it takes pages[2]'s name, while a config
     * with only two pages leaves the title null. The result is then set on the session's answer
     * record for currentPage.
     */
    public void saveAnswerRecord(int result, int timeLong) {
        CourseAnswerRecordBean answerRecord = LayaSessionManager.getInstance().dataStore.getAnswerRecord();
        int pageIndex = currentPage - 1;
        String title = null;
        if (courseConfig != null && courseConfig.getPages().size() > pageIndex) {
            VipthinkCourseConfig.PagesDTO pagesDTO = courseConfig.getPages().get(pageIndex);
            title = pagesDTO.getName();
        }
        answerRecord.setCurrentPageAnswerStatus(currentPage, title, result, timeLong);
    }

    /**
     * Needs startCourse to have created the reporter.
     */
    public void uploadPageImage(int page, String filePath) {
        reporter.uploadPageImage(page, filePath);
    }

    public boolean isPageReady() {
        return pageReady;
    }

    /**
     * Truncates to whole seconds, so 2999 ms gives 2.
     */
    private int elapsedSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTimeMillis);
    }

    public void setPageList(ArrayList<CoursePageBean> coursePageBeans) {
        pageList = coursePageBeans;
    }

    /**
     * Finds the bean for this page and reports pageCount = filterPosition - startPage + 1; filter
     * position 7 with start page 5 gives 3. Only the four listed study types emit an event, the
     * first matching bean ends the search either way, and the parameter shadows the currentPage
     * field without changing it.
     */
    public void reportPageStart(int currentPage) {
        if (pageList != null) {
            for (CoursePageBean pageBean : pageList) {
                if (pageBean.getPage() == currentPage) {
                    int pageCount = pageBean.getFilterPosition() - courseParams.getStartPage() + 1;
                    if (courseParams.getStudyType() == StudyType.SiWeiFengBao.getCode()) {
                        //事件点: 开始思维风暴课程
                        Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_start_the_game, pageCount));
                    } else if (courseParams.getStudyType() == StudyType.JiChuLianXi.getCode()) {
                        //事件点: 开始基础练习
                        Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_start_with_basics_exercise, pageCount));

                    } else if (courseParams.getStudyType() == StudyType.QiangHuaLianXi.getCode()) {
                        //事件点: 开始强化练习
                        Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_start_with_intensive_exercise, pageCount));

                    } else if (courseParams.getStudyType() == StudyType.ZhongJiTiaoZhan.getCode()) {
                        //事件点: 开始终级挑战
                        Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_start_with_ultimate_challenge, pageCount));

                    }
                    return;
                }
            }
        }
    }

    /**
     * The three practice types report their type label followed by the start label; every other
     * type reports the start label alone.
     */
    public void reportCourseStart() {
        if (courseParams.getStudyType() == StudyType.JiChuLianXi.getCode()) {
            //事件点: 基础练习开>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_basics_exercise) + StringUtils.getString(R.string.event_course_start));

        } else if (courseParams.getStudyType() == StudyType.QiangHuaLianXi.getCode()) {
            //事件点: 强化练习开>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_intensive_exercise) + StringUtils.getString(R.string.event_course_start));

        } else if (courseParams.getStudyType() == StudyType.ZhongJiTiaoZhan.getCode()) {
            //事件点: 终极挑战开>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_ultimate_challenge) + StringUtils.getString(R.string.event_course_start));

        } else {
            //事件点: 游>>戏开>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_course_start));
        }

    }

    /**
     * Uses the same labels as reportCourseStart with the end string; ZhongJiTiaoZhan also emits
     * the plain end event, but only when currentPage equals lastPage from setPageRange.
     */
    public void reportCourseEnd() {
        if (courseParams.getStudyType() == StudyType.JiChuLianXi.getCode()) {
            //事件点: 基础练习结>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_basics_exercise) + StringUtils.getString(R.string.event_course_end));

        } else if (courseParams.getStudyType() == StudyType.QiangHuaLianXi.getCode()) {
            //事件点: 强化练习结>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_intensive_exercise) + StringUtils.getString(R.string.event_course_end));

        } else if (courseParams.getStudyType() == StudyType.ZhongJiTiaoZhan.getCode()) {
            //事件点: 终极挑战结>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_ultimate_challenge) + StringUtils.getString(R.string.event_course_end));
            if (currentPage == lastPage) {
                //事件点: 游>>戏结>>课
                Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_course_end));
            }
        } else {
            //事件点: 游>>戏结>>课
            Analytics.reportCourseBehavior(StringUtils.getString(R.string.event_course_end));
        }

    }

    public void clearCurrentCourse() {
        Analytics.clearCurrentCourse();
    }
}
