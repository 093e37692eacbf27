/*
 * Sends a course session's results to the server and reacts to each reply with overlays. Each
 * report method reads its inputs from the session data store (init params and answer records),
 * sends one request, and shows and hides the shared loading bar around it. On failure it offers a
 * retry dialog that calls the same method again. After review, challenge and evaluation
 * submissions, finishEvaluation saves the wrong answers that lack an image URL as failed images
 * and then starts the uploader's retry. The last few methods only write JSON into MmkvCache under
 * fixed keys.
 */
package com.evlelor.fly.laya.download;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.evlelor.common.rx.RxObserver;
import com.evlelor.common.rx.RxSchedulers;
import com.evlelor.fly.R;
import com.evlelor.fly.bean.AnswerLogBean;
import com.evlelor.fly.bean.ChallengeReportBean;
import com.evlelor.fly.bean.CourseAnswerRecordBean;
import com.evlelor.fly.bean.EvaluationAnswerListBean;
import com.evlelor.fly.bean.EvaluationReportBean;
import com.evlelor.fly.bean.EvaluationReportIdBean;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.bean.UploadFailImageBean;
import com.evlelor.fly.bean.UploadResult;
import com.evlelor.fly.bean.VipthinkCourseInitParams;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.controller.ImageUploader;
import com.evlelor.fly.core.common.error.ErrorConverter;
import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.core.http.HttpResponse;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.flow.OverlayManager;
import com.evlelor.fly.flow.ReviewNavigator;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.constant.AnswerResult;
import com.evlelor.fly.laya.constant.ExerciseMode;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.constant.StudyType;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.evlelor.fly.util.RequestUtils;

import io.reactivex.ObservableSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseReporter {
    private MainActivity activity;

    // 课程报告完成回调接口
    public interface ReportFinishListener {
        /**
         * Called after a course review report succeeds while another course follows, or when the
         * user declines to retry a failed review submission.
         */
        void reportFinish();
    }

    public CourseReporter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posts the study log built from the caller's JSON. The caller's object is changed in place
     * and then sent as the request body.
     */
    public void reportCourseData(JSONObject jsonObject) {
        VipthinkCourseInitParams initParams = LayaSessionManager.getInstance().dataStore.getInitParams();
        int chapterId = initParams.getChapterId();
        int learnTime = jsonObject.optInt("learnTime");
        int lessonId = initParams.getLessonId();
        int operateNum = jsonObject.optInt("operateNum");
        String reportInfo = jsonObject.optString("reportInfo");
        int status = jsonObject.optInt("status");
        int studyType = initParams.getStudyType();
        JSONObject requestData = new JSONObject();
        int star = jsonObject.optInt("star");
        String url = AppSession.getInstance().serverInfo.getDomain() + AppSession.getInstance().serverInfo.getPathAddStudyLog();
        try {
            // Session values overwrite any chapterId, lessonId or studyType the caller sent. For
            // example, if the caller sends lessonId 5 and the init params hold 9, the request
            // carries 9. put replaces existing keys, so resending the same object on retry keeps
            // one value per key.
            jsonObject.put("chapterId", chapterId);
            jsonObject.put("learnTime", learnTime);
            jsonObject.put("lessonId", lessonId);
            jsonObject.put("studyType", studyType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When true (status 2 with SiWeiFengBao only, outside a review, whose own report closes
        // each lesson), this shows the loading bar and is the only case that shows the completion
        // overlay or retry dialog. In every other case a failure is only logged.
        int reviewType = initParams.getReviewType();
        // This reads status from the object after the puts above, but those puts never touch
        // status, so it is the caller's value.
        boolean withLoading = (jsonObject.optInt("status") == 2) && (initParams
                .getStudyType() == StudyType.SiWeiFengBao.getCode())
                && reviewType != ReviewType.KeChengFuXi.getCode() && reviewType != ReviewType.CuoTiFuXi.getCode();
        if (withLoading) {
           showLoading();
        }
        // Both callbacks capture withLoading, so a request only hides the loading bar it showed
        // itself.
        RequestUtils.postRequest(url, jsonObject, new RequestUtils.RequestCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("reportCourseData", response);
                if (withLoading) {
                    hideLoading();
                    // The overlay call is posted to the UI thread, so it runs there whichever
                    // thread delivers the callback.
                    ThreadUtils.runOnUiThread(OverlayManager.getInstance()::showCourseComplete);
                }
            }

            @Override
            public void onError(ErrorConverter.ErrorInfo error) {
                Log.d("FlyLayaBridg NetUtils", error.toString());
                if (withLoading) {
                    hideLoading();
                    ThreadUtils.runOnUiThread(() -> showRetryDialog(jsonObject));
                }
            }

            // The retry resends the same, already enriched jsonObject rather than rebuilding it
            // from the session.
            private void showRetryDialog(JSONObject jsonObject) {
                OverlayManager.getInstance().showCommonDialog(StringUtils.getString(R.string.course_report_fail_please_retry), view -> onRetryClicked(jsonObject, view), null);
            }

            private void onRetryClicked(JSONObject jsonObject, View view) {
                reportCourseData(jsonObject);
            }
        });
    }

    /**
     * 提交课程复习记录, 将答题记录提交到服务器
     */
    public void submitCourseReview(ReportFinishListener listener) {
        // Takes the data store's current answer record as is. Its reviewType decides how
        // submitReviewRecord handles the reply.
        CourseAnswerRecordBean answerRecordBean = LayaSessionManager.getInstance().dataStore.getAnswerRecord();
        submitReviewRecord(answerRecordBean, listener);
    }

    /**
     * 提交错题复习记录
     */
    public void submitMistakeReview() {
        // Merges every stored record's review answer logs, in store order, into one mistake-review
        // record. With no stored records, it submits an empty log list.
        List<CourseAnswerRecordBean> answerRecordBeans = LayaSessionManager.getInstance().dataStore.getAnswerRecords();
        CourseAnswerRecordBean answerRecordBean = new CourseAnswerRecordBean();
        answerRecordBean.setReviewType(ReviewType.CuoTiFuXi.getCode());
        List<AnswerLogBean> reviewAnswerLogList = new ArrayList<>();
        for (CourseAnswerRecordBean answer : answerRecordBeans) {
            List<AnswerLogBean> childAnswerList = answer.getReviewAnswerLogList();
            reviewAnswerLogList.addAll(childAnswerList);
        }
        answerRecordBean.setReviewAnswerLogList(reviewAnswerLogList);
        submitReviewRecord(answerRecordBean, null);
    }

    /**
     * hasNextCourse is captured before the request, so the reply branch uses the state from submit
     * time. The loading bar is shown here and hidden in whichever callback fires.
     */
    public void submitReviewRecord(CourseAnswerRecordBean answerRecordBean, ReportFinishListener listener) {
        String reviewUrl = AppSession.getInstance().serverInfo.getDomain() + AppSession.getInstance().serverInfo.getPathSubmitReview();
        LayaCourseHandler handler = LayaSessionManager.getInstance().dataStore;
        boolean hasNextCourse = handler.hasNextCourse();
        showLoading();
        io.reactivex.Observable<HttpResponse<ReviewReportResult>> apiResponse = ApiFactory.getApi().getReviewReport(reviewUrl, answerRecordBean);
        apiResponse.subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread()).subscribe(new RxObserver<HttpResponse<ReviewReportResult>>() {
                    @Override
                    public void onSuccess(HttpResponse<ReviewReportResult> reportResultHttpResponse) {
                        hideLoading();
                        // Only the two review types get special handling. For a course review with
                        // a next course, the listener fires and the returned batch code is stored
                        // on the data store's current record. Any other course or mistake review
                        // result goes to ReviewNavigator. Other types skip both branches, but
                        // every success still runs finishEvaluation in normal mode with number 0.
                        if (answerRecordBean.getReviewType() == ReviewType.KeChengFuXi.getCode() || answerRecordBean.getReviewType() == ReviewType.CuoTiFuXi.getCode()) {
                            if (answerRecordBean.getReviewType() == ReviewType.KeChengFuXi.getCode() && hasNextCourse) {
                                if (listener != null) {
                                    listener.reportFinish();

                                }
                                handler.getAnswerRecord().setReviewBatchCode(reportResultHttpResponse.getData().getReviewBatchCode());
                            } else {
                                ReviewNavigator.getInstance().updateReviewResult(reportResultHttpResponse.getData(), answerRecordBean.getReviewType());
                            }
                        }
                        finishEvaluation(answerRecordBean, ExerciseMode.normal, 0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        // The first callback retries the submission and the second callback only
                        // notifies the listener, so a declined retry still lets the caller move
                        // on.
                        OverlayManager.getInstance().showCommonDialog(
                                StringUtils.getString(R.string.course_report_fail_please_retry),
                                view -> retryReviewSubmit(answerRecordBean, listener, view),
                                view -> notifyFinish(listener, view)
                        );
                    }

                    // The retry rebuilds the record from the data store through the matching
                    // public method. A mistake review's retry drops the listener, and for any
                    // other review type the retry calls nothing.
                    private void retryReviewSubmit(CourseAnswerRecordBean answerRecordBean,
                                                   ReportFinishListener listener, View view) {
                        if (answerRecordBean.getReviewType() == ReviewType.KeChengFuXi.getCode()) {
                            submitCourseReview(listener);
                        } else if (answerRecordBean.getReviewType() == ReviewType.CuoTiFuXi.getCode()) {
                            submitMistakeReview();
                        }
                    }

                    private static void notifyFinish(ReportFinishListener listener, View view) {
                        if (listener != null) {
                            listener.reportFinish();
                        }
                    }
                });
    }

    /**
     * Submits the current record's answer logs as a challenge report with a fixed answerLogType of
     * 3. On success it shows the course-complete overlay and then saves failed images in normal
     * mode.
     */
    public void recordAnswerLog() {
        String recordAnswerLogUrl = AppSession.getInstance().serverInfo.getDomain() + AppSession.getInstance().serverInfo.getPathRecordAnswerLog();
        CourseAnswerRecordBean answerRecordBean = LayaSessionManager.getInstance().dataStore.getAnswerRecord();
        ChallengeReportBean challengeReportBean = new ChallengeReportBean();
        challengeReportBean.setAnswerLogType(3);
        challengeReportBean.setReviewAnswerLogList(answerRecordBean.getReviewAnswerLogList());
        showLoading();
        io.reactivex.Observable<HttpResponse<Object>> apiResponse = ApiFactory.getApi().submitChallengeReport(recordAnswerLogUrl, challengeReportBean);
        apiResponse.subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread()).subscribe(new RxObserver<HttpResponse<Object>>() {
                    @Override
                    public void onSuccess(HttpResponse<Object> response) {
                        hideLoading();
                        ThreadUtils.runOnUiThread(OverlayManager.getInstance()::showCourseComplete);
                        finishEvaluation(answerRecordBean, ExerciseMode.normal, 0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        // No cancel action is given, so only the retry path calls back into this
                        // class.
                        OverlayManager.getInstance().showCommonDialog(
                                StringUtils.getString(R.string.course_report_fail_please_retry),
                                view -> retryRecordAnswerLog(view),
                                null
                        );


                    }

                    private void retryRecordAnswerLog(View view) {
                        recordAnswerLog();
                    }
                });
    }


    /**
     * 提交评测
     */
    public void submitEvaluationLog() {
        // Submits the evaluation answers, then fetches the report in the same chain. The
        // evaluation id here comes from the answer record's lessonId, while fetchEvaluationReport
        // uses the init params' lessonId.
        String url = AppSession.getInstance().serverInfo.getDomain() + AppSession.getInstance().serverInfo.getPathAddEvaluationLog();
        CourseAnswerRecordBean answerRecordBean = LayaSessionManager.getInstance().dataStore.getAnswerRecord();
        EvaluationAnswerListBean answerListBean = new EvaluationAnswerListBean();
        answerListBean.setEvaluationId(answerRecordBean.getLessonId());
        answerListBean.setQuestionList(answerRecordBean.getReviewAnswerLogList());
        showLoading();
        // doOnNext runs before flatMap, so failed images are saved with the returned evaluation
        // number even if the report fetch later fails. A retry then repeats both requests.
        io.reactivex.Observable<String> apiResponse =  ApiFactory.getApi().addEvaluationLog(url, answerListBean)
                .doOnNext(response -> onEvaluationSubmitted(answerRecordBean, response))
                .flatMap(response -> chainEvaluationReport(response));
        apiResponse.subscribeOn(RxSchedulers.io())
                .observeOn(RxSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onSuccess(String jsonStr) {
                        hideLoading();
                        // The raw JSON is cached before it is parsed, so the memory copy is the
                        // full server reply and not just thinkData.
                        sendEvaluationReport(jsonStr);
                        EvaluationReportBean reportBean = GsonUtils.fromJson(jsonStr, EvaluationReportBean.class);
                        List<EvaluationReportBean.DataDTO.ThinkDataDTO> thinkData = reportBean.getData().getThinkData();
                        OverlayManager.getInstance().showThinkReport(thinkData, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        OverlayManager.getInstance().showCommonDialog(
                                StringUtils.getString(R.string.course_report_fail_please_retry),
                                view -> retryEvaluation(view),
                                null
                        );
                    }

                    private void retryEvaluation(View view) {
                        submitEvaluationLog();
                    }
                });


    }

    /**
     * The submit response's data is the evaluation number stored with each failed image in
     * ZhuanTiCePing mode.
     */
    private void onEvaluationSubmitted(CourseAnswerRecordBean answerRecordBean, HttpResponse<Integer> response) throws Exception {
        finishEvaluation(answerRecordBean, ExerciseMode.ZhuanTiCePing, response.getData());
    }

    /**
     * Ignores the submit response and only sequences the report fetch after it.
     */
    private static ObservableSource<String> chainEvaluationReport(HttpResponse<Integer> response) throws Exception {
        return fetchEvaluationReport();
    }

    /**
     * Returns the report as an unparsed JSON string. It is public and static, so it can be called
     * without a reporter instance.
     */
    public static io.reactivex.Observable<String> fetchEvaluationReport() {
        String url = AppSession.getInstance().serverInfo.getDomain() + AppSession.getInstance().serverInfo.getPathEvaluationReport();
        VipthinkCourseInitParams initParams = LayaSessionManager.getInstance().dataStore.getInitParams();
        EvaluationReportIdBean evaluationReportIdBean = new EvaluationReportIdBean();
        evaluationReportIdBean.setEvaluationId(initParams.getLessonId());
        return ApiFactory.getApi().getEvaluationReport(url, evaluationReportIdBean);
    }

    /**
     * Renames the image first, so the recorded path and the uploaded file both use the generated
     * name. On success the attach id and URL are stored at the same page index. On error nothing
     * is recorded beyond the path.
     */
    public void uploadPageImage(int index, String filePath) {
       String uploadFilePath = buildUploadFile(filePath);
        // 记录页面文件路径并上传文件
        CourseAnswerRecordBean answerRecordBean = LayaSessionManager.getInstance().dataStore.getAnswerRecord();
        answerRecordBean.setCurrentPageFilePath(index, uploadFilePath);
        ImageUploader.getInstance().uploadFile(uploadFilePath
                , new RxObserver<UploadResult>() {
                    @Override
                    public void onSuccess(UploadResult uploadResult) {
                        String attachId = uploadResult.getAttachId();
                        String url = uploadResult.getUrl();
                        answerRecordBean.setCurrentPageAttachInfo(index,attachId, url);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }, true);
    }

    /**
     * Renames the file inside its own directory to a generated name that keeps the original
     * extension. For a file named a.png, the new name ends in ".png".
     */
    private String buildUploadFile(String filePath) {
        String fileName = FlyFileUtils.generateFileName("." + FileUtils.getFileExtension(filePath));
        FileUtils.rename(filePath, fileName);
        String path = FileUtils.getDirName(filePath);
        // The directory and the name are joined with no separator added, so this relies on
        // getDirName returning the directory with its trailing separator.
        String uploadFilePath = path + fileName;
        return uploadFilePath;
    }

    /**
     * Saves the failed images first and then starts the uploader's retry of failed uploads.
     */
    private void finishEvaluation(CourseAnswerRecordBean answerRecordBean, ExerciseMode evaluationMode, int evaluationNumber) {
        uploadFailedImages(answerRecordBean, evaluationMode, evaluationNumber);
        ImageUploader.getInstance().retryFailedUploads();
    }

    private void uploadFailedImages(CourseAnswerRecordBean answerRecordBean, ExerciseMode evaluationMode, int evaluationNumber) {
        List<AnswerLogBean> answerLogBeanList = answerRecordBean.getReviewAnswerLogList();
        ArrayList<UploadFailImageBean> uploadFailImageBeans = new ArrayList<>();
        JSONObject userJson = MmkvCache.getInstance().getJson("laya_user_info");
        String userId = JsonUtils.getString(userJson, "userId", "");
        for (AnswerLogBean answerLogBean : answerLogBeanList) {
            // Only wrong answers with an empty image URL are kept. For example, with three logs
            // where only one is wrong and has no URL, one UploadFailImageBean is saved. The list
            // is passed on even when it is empty.
            if (answerLogBean.getAnswerStatus() == AnswerResult.wrong.getCode() && TextUtils.isEmpty(answerLogBean.getAnswerImgUrl())) {
                UploadFailImageBean uploadFailImageBean = new UploadFailImageBean();
                uploadFailImageBean.setAnswerImgId(answerLogBean.getAnswerImgId());
                uploadFailImageBean.setAnswerImgUrl(answerLogBean.getAnswerImgUrl());
                uploadFailImageBean.setEvaluationId(answerLogBean.getLessonId());
                // The number is stored as text: 0 from the normal-mode callers becomes "0".
                uploadFailImageBean.setEvaluationNumber(evaluationNumber + "");
                uploadFailImageBean.setImagePath(answerLogBean.getImagePath());
                uploadFailImageBean.setImgUrlCode(answerLogBean.getImgUrlCode());
                uploadFailImageBean.setUploadType(evaluationMode.getCode());
                uploadFailImageBean.setUserId(userId);
                uploadFailImageBeans.add(uploadFailImageBean);
            }
        }
        ImageUploader.getInstance().saveFailedImages(uploadFailImageBeans);
    }

    /**
     * Both helpers go through ThreadUtils, so they can be called from request callbacks on any
     * thread.
     */
    private  void showLoading() {
        ThreadUtils.runOnUiThread(() -> OverlayManager.getInstance().showLoadingBar());
    }

    private void hideLoading() {
        ThreadUtils.runOnUiThread(() -> OverlayManager.getInstance().hideLoadingBar());
    }

    /**
     * Stores a course summary in MmkvCache under "courseResult". The times are epoch milliseconds,
     * which SimpleDateFormat accepts as a Number and formats in the device's default zone.
     */
    public void reportCourseResult(long startTime, long endTime) {
        JSONObject jsonObject = new JSONObject(); //JSON数据
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String startTimeString = formatter.format(startTime);
        String endTimeString = formatter.format(endTime);

        List<AnswerLogBean> logs = LayaSessionManager.getInstance().dataStore.getAnswerRecord().getReviewAnswerLogList();
        int totalCount = 0, correctCount = 0;
        // A null log list leaves both counts at 0. For example, five logs with three correct give
        // totalCount 5 and correctCount 3.
        if (logs != null ) {
            totalCount = logs.size();
            for (AnswerLogBean logBean : logs) {
                if (logBean.getAnswerStatus()  == AnswerResult.correct.getCode()) {
                    correctCount++;
                }
            }
        }

        try {
            jsonObject.put("startTime", startTimeString);
            jsonObject.put("endTime", endTimeString);
            jsonObject.put("totalCount", totalCount);
            jsonObject.put("correctCount", correctCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MmkvCache.getInstance().putJson("courseResult",jsonObject);
    }

    /**
     * Keeps the parsed report in memory under "evaluationReport". If jsonStr is not valid JSON,
     * the error is only printed and nothing is stored.
     */
    public void sendEvaluationReport(String jsonStr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr); //JSON数据
            MmkvCache.getInstance().putMemory("evaluationReport", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {"value": true} to memory under "back_from_original" each time it is called.
     */
    public void sendBackFromOriginal() {
        JSONObject json;
        try {
            json = new JSONObject(); //JSON数据
            json.put("value", true);
            MmkvCache.getInstance().putMemory("back_from_original", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
