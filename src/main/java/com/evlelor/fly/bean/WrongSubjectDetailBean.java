/*
 * Read-only record of one wrong answer: the learner's answer image, the right-answer image,
 * written analysis and an analysis video URL. It has no setters, so its fields are filled by
 * reflection, and absent values stay null.
 */
package com.evlelor.fly.bean;

/**
 * One wrong answer of a review, as the server keeps it.
 */
public class WrongSubjectDetailBean {
    private String answerImgUrl;
    private String rightAnswerImgUrl;
    private String specialistAnalysisText;
    private String videoAnalysisUrl;

    public String getAnswerImgUrl() {
        return answerImgUrl;
    }

    public String getRightAnswerImgUrl() {
        return rightAnswerImgUrl;
    }

    public String getSpecialistAnalysisText() {
        return specialistAnalysisText;
    }

    public String getVideoAnalysisUrl() {
        return videoAnalysisUrl;
    }
}
