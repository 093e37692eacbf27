/*
 * Pairs an evaluation report id with its question list, which is filled by converting
 * AnswerLogBean entries. The getter returns EvaluationAnswerBean items, while the setter takes
 * AnswerLogBean items.
 */
package com.evlelor.fly.bean;

import java.util.ArrayList;
import java.util.List;

public class EvaluationAnswerListBean {


    private String evaluationId;  //报告ID
    private List<EvaluationAnswerBean> questionList;

    public String getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }


    public List<EvaluationAnswerBean> getQuestionList() {
        return questionList;
    }

    /**
     * Builds a new list rather than keeping the argument, and copies eight fields per entry in
     * input order. lessonId and imagePath are not carried over, and a null argument throws
     * NullPointerException at the loop.
     */
    public void setQuestionList(List<AnswerLogBean> answerLogBeans) {
        List<EvaluationAnswerBean> list = new ArrayList<>();
        for (AnswerLogBean answerLogBean : answerLogBeans) {
            EvaluationAnswerBean bean = new EvaluationAnswerBean();
            bean.setAnswerStatus(answerLogBean.getAnswerStatus());
            bean.setAnswerImgId(answerLogBean.getAnswerImgId());
            bean.setAnswerImgUrl(answerLogBean.getAnswerImgUrl());
            bean.setImgUrlCode(answerLogBean.getImgUrlCode());
            bean.setAnswerNumber(answerLogBean.getAnswerNumber());
            bean.setQuestionName(answerLogBean.getQuestionName());
            bean.setQuestionIndex(answerLogBean.getQuestionIndex());
            bean.setTimeLong(answerLogBean.getTimeLong());
            list.add(bean);
        }
        this.questionList = list;
    }
}
