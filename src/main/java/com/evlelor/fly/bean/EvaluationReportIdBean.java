/*
 * Mutable holder for a single nullable Integer evaluationId, with a getter and a setter.
 */
package com.evlelor.fly.bean;

public class EvaluationReportIdBean {
    private Integer evaluationId;

    public Integer getEvaluationId() {
        return evaluationId;
    }

    public void setEvaluationId(Integer evaluationId) {
        this.evaluationId = evaluationId;
    }
}
