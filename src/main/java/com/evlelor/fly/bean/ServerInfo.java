/*
 * Holds server domains, a code and request paths, each a plain string replaced as given by its
 * setter, plus headers built from a JSON object. Only setHeaders changes its input: it keeps just
 * the Authorization value in a new ServerHeader and drops every other key. Nothing here joins a
 * path to a domain or checks that a value is present, so each getter returns null until its setter
 * runs.
 */
package com.evlelor.fly.bean;

import org.json.JSONObject;

/**
 * Server domain and paths given by the H5 side (setServerInfo), and its request headers.
 */
public class ServerInfo {
    private String domain;
    private String attachDomain;
    private String attachCode;
    private String pathGetSign;
    private String pathNotify;
    private String pathSubmitReview;
    private String pathRecordAnswerLog;
    private String pathWrongSubjectDetail;
    private String pathAddStudyLog;
    private String pathAddEvaluationLog;
    private String pathEvaluationReport;
    private String pathReUploadImg;
    private ServerHeader headers;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAttachDomain() {
        return attachDomain;
    }

    public void setAttachDomain(String attachDomain) {
        this.attachDomain = attachDomain;
    }

    public String getAttachCode() {
        return attachCode;
    }

    public void setAttachCode(String attachCode) {
        this.attachCode = attachCode;
    }

    public String getPathGetSign() {
        return pathGetSign;
    }

    public void setPathGetSign(String pathGetSign) {
        this.pathGetSign = pathGetSign;
    }

    public String getPathNotify() {
        return pathNotify;
    }

    public void setPathNotify(String pathNotify) {
        this.pathNotify = pathNotify;
    }

    public String getPathSubmitReview() {
        return pathSubmitReview;
    }

    public void setPathSubmitReview(String pathSubmitReview) {
        this.pathSubmitReview = pathSubmitReview;
    }

    public String getPathRecordAnswerLog() {
        return pathRecordAnswerLog;
    }

    public void setPathRecordAnswerLog(String pathRecordAnswerLog) {
        this.pathRecordAnswerLog = pathRecordAnswerLog;
    }

    public String getPathWrongSubjectDetail() {
        return pathWrongSubjectDetail;
    }

    public void setPathWrongSubjectDetail(String pathWrongSubjectDetail) {
        this.pathWrongSubjectDetail = pathWrongSubjectDetail;
    }

    public String getPathAddStudyLog() {
        return pathAddStudyLog;
    }

    public void setPathAddStudyLog(String pathAddStudyLog) {
        this.pathAddStudyLog = pathAddStudyLog;
    }

    public String getPathAddEvaluationLog() {
        return pathAddEvaluationLog;
    }

    public void setPathAddEvaluationLog(String pathAddEvaluationLog) {
        this.pathAddEvaluationLog = pathAddEvaluationLog;
    }

    public String getPathEvaluationReport() {
        return pathEvaluationReport;
    }

    public void setPathEvaluationReport(String pathEvaluationReport) {
        this.pathEvaluationReport = pathEvaluationReport;
    }

    public String getPathReUploadImg() {
        return pathReUploadImg;
    }

    public void setPathReUploadImg(String pathReUploadImg) {
        this.pathReUploadImg = pathReUploadImg;
    }

    /**
     * Null until setHeaders has been called at least once.
     */
    public ServerHeader getHeaders() {
        return headers;
    }

    /**
     * Keeps the Authorization of the H5 request headers.
     */
    public void setHeaders(JSONObject headers) {
        // A new ServerHeader is made on each call, so an object returned by an earlier getHeaders
        // keeps its old value.
        ServerHeader serverHeader = new ServerHeader();
        // A null object or a missing key both give an empty Authorization. For example,
        // {"Authorization":"Bearer x","X":"1"} keeps "Bearer x" and drops X.
        serverHeader.Authorization = headers == null ? "" : headers.optString("Authorization");
        this.headers = serverHeader;
    }
}
