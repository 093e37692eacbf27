/*
 * Collects one lesson's answers for upload. A JSONObject of lesson props sets the lesson id and
 * review type. Per-page setters then fill one AnswerLogBean for each zero-based page index.
 * indexMap finds or creates the entry for a page, so status, image info and file path that arrive
 * in separate calls land on the same object. reviewAnswerLogList holds only the entries that got
 * an answer status, in the order they were first set. lessonId and indexMap are transient and stay
 * out of serialized output.
 */
package com.evlelor.fly.bean;

import com.evlelor.fly.laya.constant.AnswerResult;
import com.evlelor.fly.laya.constant.ReviewType;
import com.evlelor.fly.laya.constant.StudyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class CourseAnswerRecordBean {
    private String reviewBatchCode;
    private Integer reviewType;
    private transient String lessonId;
    private List<AnswerLogBean> reviewAnswerLogList;
    private transient HashMap<Integer, AnswerLogBean> indexMap;

    public List<AnswerLogBean> getReviewAnswerLogList() {
        return reviewAnswerLogList;
    }

    public void setReviewAnswerLogList(List<AnswerLogBean> answerLog) {
        this.reviewAnswerLogList = answerLog;
    }

    public String getReviewBatchCode() {
        return reviewBatchCode;
    }

    public void setReviewBatchCode(String reviewBatchCode) {
        this.reviewBatchCode = reviewBatchCode;
    }

    public Integer getReviewType() {
        return reviewType;
    }

    public void setReviewType(Integer reviewType) {
        this.reviewType = reviewType;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public CourseAnswerRecordBean(){}

    /**
     * A missing reviewType reads as 0 through optInt. When it is 0 and studyType equals
     * ZhiYongTiaoZhan's code, it becomes LianXi's code; otherwise it keeps the value read.
     */
    public CourseAnswerRecordBean(JSONObject props) {
        lessonId = props.optString("lessonId");
        reviewType = props.optInt("reviewType");
        int studyType = props.optInt("studyType");

        if (this.reviewType == 0 &&
                studyType == StudyType.ZhiYongTiaoZhan.getCode()) {
            reviewType = ReviewType.LianXi.getCode();
        }
        reviewAnswerLogList = new ArrayList<>();
        indexMap = new HashMap<>();
    }

    /**
     * 设置作答状态
     *
     * @param currentIndex 首页为0
     */
    public void setCurrentPageAnswerStatus(int currentIndex, String questionName,
            int currentStatus, Integer timeLong) {
        AnswerLogBean answerLogBean = getOrCreateAnswerLog(currentIndex);
        // Option index 0 counts as correct and any other index as wrong, and the stored answer
        // number is the index plus one. For example, status 2 records wrong with answer 3.
        AnswerResult result = currentStatus==0 ? AnswerResult.correct : AnswerResult.wrong;
        answerLogBean.setLessonId(lessonId);
        answerLogBean.setQuestionName(questionName);
        answerLogBean.setQuestionIndex(currentIndex);
        answerLogBean.setAnswerStatus(result.getCode());
        answerLogBean.setAnswerNumber(currentStatus + 1);
        answerLogBean.setTimeLong(timeLong);

        // AnswerLogBean has no equals override, so this check compares identity. A page answered
        // twice is updated in place but listed once.
        if (!reviewAnswerLogList.contains(answerLogBean)) {
            reviewAnswerLogList.add(answerLogBean);
        }
    }

    public void setCurrentPageAttachInfo(int currentIndex, String answerImgId, String answerImgUrl) {
        AnswerLogBean answerLogBean = getOrCreateAnswerLog(currentIndex);
        answerLogBean.setAnswerImgId(answerImgId);
        answerLogBean.setAnswerImgUrl(answerImgUrl);
    }

    public void setCurrentPageFilePath(int currentIndex, String path) {
        AnswerLogBean answerLogBean = getOrCreateAnswerLog(currentIndex);
        answerLogBean.setImagePath(path);
        // Each call assigns a new code, so setting the path again replaces the earlier code.
        answerLogBean.setImgUrlCode(UUID.randomUUID().toString().replace("-", ""));
    }

    private AnswerLogBean getOrCreateAnswerLog(int currentIndex) {
        AnswerLogBean answerLogBean = indexMap.get(currentIndex);
        if (answerLogBean == null) {
            answerLogBean = new AnswerLogBean();
            indexMap.put(currentIndex, answerLogBean);
        }
        return answerLogBean;
    }
}
