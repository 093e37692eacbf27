/*
 * Holds one question of an evaluation report. EvaluationAnswerListBean builds it from an
 * AnswerLogBean and copies all eight fields the two classes share. remarks and snapshotInfo are
 * set only through their own setters, so after that conversion they stay null.
 */
package com.evlelor.fly.bean;

public class EvaluationAnswerBean {

    /**
     * Holds the AnswerResult code copied from the answer log: correct for option index 0, wrong
     * otherwise.
     */
    private Integer answerStatus;  //作答结果
    private String answerImgId;  //回答的题目ID（对应用户的作答答案图片ID）
    private String answerImgUrl;  //作答图片链接
    private String imgUrlCode;  //作答图片标识
    private Integer answerNumber;  //选择答案，1是A，2是B，5是E，依次类推。
    private String questionName;  //题目名字
    /**
     * Zero-based page index copied from the answer log.
     */
    private Integer questionIndex;

    private String remarks;  //状态信息
    private String snapshotInfo;  //摄像头拍摄点信息。
    /**
     * Duration copied unchanged from the answer log's timeLong.
     */
    private Integer timeLong;

    public Integer getAnswerStatus() {
        return answerStatus;
    }

    public void setAnswerStatus(Integer answerStatus) {
        this.answerStatus = answerStatus;
    }

    public String getAnswerImgId() {
        return answerImgId;
    }

    public void setAnswerImgId(String answerImgId) {
        this.answerImgId = answerImgId;
    }

    public String getAnswerImgUrl() {
        return answerImgUrl;
    }

    public void setAnswerImgUrl(String answerImgUrl) {
        this.answerImgUrl = answerImgUrl;
    }

    public String getImgUrlCode() {
        return imgUrlCode;
    }

    public void setImgUrlCode(String imgUrlCode) {
        this.imgUrlCode = imgUrlCode;
    }

    public Integer getAnswerNumber() {
        return answerNumber;
    }

    public void setAnswerNumber(Integer answerNumber) {
        this.answerNumber = answerNumber;
    }

    public String getQuestionName() {
        return questionName;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public Integer getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(Integer questionIndex) {
        this.questionIndex = questionIndex;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getSnapshotInfo() {
        return snapshotInfo;
    }

    public void setSnapshotInfo(String snapshotInfo) {
        this.snapshotInfo = snapshotInfo;
    }

    public Integer getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(Integer timeLong) {
        this.timeLong = timeLong;
    }
}
