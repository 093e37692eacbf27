/*
 * Wraps a list of integer answer-log ids; the setter stores the given list reference as is.
 */
package com.evlelor.fly.bean;

import java.util.List;

public class AnswerLogIdBean {
    List<Integer> answerLogIds;

    public List<Integer> getAnswerLogIds() {
        return answerLogIds;
    }

    public void setAnswerLogIds(List<Integer> answerLog) {
        this.answerLogIds = answerLog;
    }
}
