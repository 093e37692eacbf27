/*
 * Pairs an answer-log type code with the AnswerLogBean entries it covers; both are plain fields
 * with no checks.
 */
package com.evlelor.fly.bean;

import java.util.List;

public class ChallengeReportBean {

    private Integer answerLogType;
    private List<AnswerLogBean> reviewAnswerLogList;

    public Integer getAnswerLogType() {
        return answerLogType;
    }

    public void setAnswerLogType(Integer answerLogType) {
        this.answerLogType = answerLogType;
    }

    public List<AnswerLogBean> getReviewAnswerLogList() {
        return reviewAnswerLogList;
    }

    public void setReviewAnswerLogList(List<AnswerLogBean> answerLog) {
        this.reviewAnswerLogList = answerLog;
    }
}
