/*
 * Retrofit interface for file requests against a full URL: a HEAD request whose response has no
 * body, and a GET download streamed rather than buffered.
 */
package com.evlelor.fly.core.http;

import io.reactivex.Observable;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * description: cdn
 */
public interface CdnApi {

    @HEAD
    Observable<Response<Void>> headFile(@Url String url);

    //是否流式，RxJava是否需要io线程
    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String url);
}
