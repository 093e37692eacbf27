/*
 * Holds one answered question of a lesson. CourseAnswerRecordBean fills it page by page, and
 * EvaluationAnswerListBean copies it into EvaluationAnswerBean. imagePath is transient, so
 * serialization that honors the modifier leaves it out and sends the other fields.
 */
package com.evlelor.fly.bean;

public class AnswerLogBean {

    private String lessonId;  //课程ID
    private String answerImgId;  //回答的题目ID（对应用户的作答答案图片ID）
    private String answerImgUrl;  //作答图片链接
    /**
     * Set by CourseAnswerRecordBean to a random UUID with its dashes removed, which gives 32 hex
     * characters.
     */
    private String imgUrlCode;  //作答图片标识
    /**
     * Holds an AnswerResult code: correct when the chosen option index was 0, wrong otherwise.
     */
    private Integer answerStatus;  //作答结果，正确和错误
    private Integer answerNumber;  //选择答案，1是A，2是B，5是E，依次类推。
    /**
     * Zero-based page index, the same key CourseAnswerRecordBean uses to find this entry.
     */
    private Integer questionIndex;  //题目顺序
    private String questionName;  //题目名字
    private Integer timeLong;  //时长
    /**
     * Local file path of the answer image, kept in memory only.
     */
    private transient String imagePath;

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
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

    public Integer getAnswerStatus() {
        return answerStatus;
    }

    public void setAnswerStatus(Integer answerStatus) {
        this.answerStatus = answerStatus;
    }

    public Integer getAnswerNumber() {
        return answerNumber;
    }

    public void setAnswerNumber(Integer answerNumber) {
        this.answerNumber = answerNumber;
    }

    public Integer getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(Integer questionIndex) {
        this.questionIndex = questionIndex;
    }

    public String getQuestionName() {
        return questionName;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public Integer getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(Integer timeLong) {
        this.timeLong = timeLong;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
