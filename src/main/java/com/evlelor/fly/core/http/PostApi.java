/*
 * Retrofit interface for the business API's POST calls. Every method takes a full URL, which
 * Retrofit uses in place of the base URL, and a body serialized to JSON by the converter factory.
 * Methods returning HttpResponse go through the envelope check in GsonResponseBodyConverter, which
 * fails the Observable on any code other than 200; methods returning String get the raw body text
 * without that check.
 */
package com.evlelor.fly.core.http;

import com.google.gson.JsonObject;
import com.evlelor.fly.bean.AnswerLogIdBean;
import com.evlelor.fly.bean.ChallengeReportBean;
import com.evlelor.fly.bean.CourseAnswerRecordBean;
import com.evlelor.fly.bean.EvaluationAnswerListBean;
import com.evlelor.fly.bean.EvaluationReportIdBean;
import com.evlelor.fly.bean.ReUploadImageBean;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.bean.WrongSubjectDetailBean;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface PostApi {
    //报告获取
    @POST
    Observable<HttpResponse<List<WrongSubjectDetailBean>>> queryWrongSubjects(@Url String url, @Body AnswerLogIdBean answerLogIdBean);

    //挑战赛报告
    @POST
    Observable<HttpResponse<Object>> submitChallengeReport(@Url String url, @Body ChallengeReportBean challengeReportBean);

    //课后复习报告
    @POST
    Observable<HttpResponse<ReviewReportResult>> getReviewReport(@Url String url, @Body CourseAnswerRecordBean courseAnswerRecordBean);

    //学科测评报告
    @POST
    Observable<HttpResponse<Integer>> addEvaluationLog(@Url String url, @Body EvaluationAnswerListBean evaluationAnswerListBean);

    //测评端上生成报告接口
    @POST
    Observable<String> getEvaluationReport(@Url String url, @Body EvaluationReportIdBean evaluationReportIdBean);

    //重新上传问题单的封面上传
    @POST
    Observable<HttpResponse<Object>> reUploadImage(@Url String url, @Body ReUploadImageBean reUploadImageBean);

    /**
     * A null value in the header map makes Retrofit reject the call; names also set by
     * HeaderInterceptor with header() are overwritten there.
     */
    @POST
    Observable<String> postJson(@Url String url, @HeaderMap HashMap<String, String> headers, @Body JsonObject jsonObject);
}
