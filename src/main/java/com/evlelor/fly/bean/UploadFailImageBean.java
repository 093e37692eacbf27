/*
 * Holds what is needed to retry one answer image's upload: its ids and URLs, the local image path,
 * the upload type and the user. Several fields have setters but no getters; ReUploadImageBean's
 * constructor reads them through package access, so making them private would break that copy.
 */
package com.evlelor.fly.bean;

/**
 * An answer image whose upload failed, kept until it is uploaded again.
 */
public class UploadFailImageBean {
    String answerImgId;
    String answerImgUrl;
    String evaluationId;
    String evaluationNumber;
    /**
     * The local file to upload again. It is the one field ReUploadImageBean does not copy.
     */
    String imagePath;
    String imgUrlCode;
    /**
     * An int code, 0 until set, passed unchanged into the reupload request.
     */
    int uploadType;
    String userId;

    public void setAnswerImgId(String answerImgId) {
        this.answerImgId = answerImgId;
    }

    public void setAnswerImgUrl(String answerImgUrl) {
        this.answerImgUrl = answerImgUrl;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public void setEvaluationNumber(String evaluationNumber) {
        this.evaluationNumber = evaluationNumber;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImgUrlCode() {
        return imgUrlCode;
    }

    public void setImgUrlCode(String imgUrlCode) {
        this.imgUrlCode = imgUrlCode;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
