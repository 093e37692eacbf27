package com.evlelor.netprinter.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When enabled, keeps a one-line summary of every request and its response for the network log
 * viewer; when disabled it only passes the request on.
 */
public class NetPrinterInterceptor implements Interceptor {

    private static final List<String> records = new ArrayList<>();

    private final boolean enabled;

    public NetPrinterInterceptor(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A copy of the summaries kept so far, oldest first.
     */
    public static List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!enabled) {
            return chain.proceed(chain.request());
        }
        Request request = chain.request();
        long start = System.currentTimeMillis();
        String line = request.method() + " " + request.url();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            add(line + " -> " + e + " (" + (System.currentTimeMillis() - start) + "ms)");
            throw e;
        }
        add(line + " -> " + response.code() + " " + response.message() + " (" + (System.currentTimeMillis() - start) + "ms)");
        return response;
    }

    private static void add(String record) {
        synchronized (records) {
            records.add(record);
        }
    }
}
