/*
 * OkHttp interceptor that writes each call to an injected logger. The request line and the
 * response status with its elapsed time go to info, and the headers go to debug. With the level
 * set to BODY, the bodies go to debug too. The level starts at HEADERS and can change between
 * calls.
 */
package com.evlelor.fly.core.http.logging;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request and its response: the lines and headers, and with BODY the bodies too.
 */
public class LogInterceptor implements Interceptor {

    public interface HttpLogger {
        int HEADERS = 1;
        int BODY = 2;

        void logInfo(String msg);

        void logDebug(String msg);
    }

    private final HttpLogger logger;
    /**
     * Volatile so that a setLevel call from another thread is seen by calls already running.
     */
    private volatile int level = HttpLogger.HEADERS;

    public LogInterceptor(HttpLogger logger) {
        this.logger = logger;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        logger.logInfo("--> " + request.method() + " " + request.url());
        logger.logDebug(request.headers().toString());
        if (level == HttpLogger.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            logger.logDebug(buffer.readString(charset(request.body().contentType())));
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        // Nanoseconds divided by 1,000,000 give milliseconds; for example, 12,500,000 ns is logged
        // as 12ms.
        long tookMs = (System.nanoTime() - start) / 1000000;
        logger.logInfo("<-- " + response.code() + " " + response.request().url() + " (" + tookMs + "ms)");
        logger.logDebug(response.headers().toString());
        ResponseBody body = response.body();
        if (level == HttpLogger.BODY && body != null) {
            // The clone is read instead of the body's own source, so the caller still gets the
            // response body unread.
            Buffer buffer = body.source().peek().buffer().clone();
            logger.logDebug(buffer.readString(charset(body.contentType())));
        }
        return response;
    }

    private static Charset charset(MediaType contentType) {
        Charset utf8 = Charset.forName("UTF-8");
        // Uses the content type's charset, or UTF-8 when there is no content type or it names no
        // charset.
        return contentType == null ? utf8 : contentType.charset(utf8);
    }
}
