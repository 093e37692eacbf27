/*
 * Copies every field of an UploadFailImageBean except imagePath into a request body. It reads that
 * class's package-private fields directly, so both classes must stay in this package.
 */
package com.evlelor.fly.bean;

/**
 * Body of the reUploadImg request for one image that failed to upload.
 */
public class ReUploadImageBean {
    private String answerImgId;
    private String answerImgUrl;
    private String evaluationId;
    private String evaluationNumber;
    private String imgUrlCode;
    private int uploadType;
    private String userId;

    public ReUploadImageBean(UploadFailImageBean bean) {
        answerImgId = bean.answerImgId;
        answerImgUrl = bean.answerImgUrl;
        evaluationId = bean.evaluationId;
        evaluationNumber = bean.evaluationNumber;
        imgUrlCode = bean.imgUrlCode;
        uploadType = bean.uploadType;
        userId = bean.userId;
    }
}
