/*
 * OkHttp interceptor that replaces each response body with a ProgressResponseBody, so reading the
 * body posts byte counts on the RxBus for download listeners.
 */
package com.evlelor.fly.laya.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 进度监听
 */

public class ProgressInterceptor implements Interceptor {


    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body()))
                .build();
    }
}
