package com.evlelor.fly.laya.download;

import java.io.IOException;

import okhttp3.ad;
import okhttp3.v;

/**
 * 进度监听
 */

public class ProgressInterceptor implements v {


    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        // Passes the response on with its body replaced by a ProgressResponseBody, so reading the
        // body posts progress.
        ad originalResponse = chain.a(chain.a());
        return originalResponse.i()
                .a(new ProgressResponseBody(originalResponse.h()))
                .a();
    }
}
