/*
 * Creates Retrofit service proxies from a URL and client key, holding the class lock while
 * RetrofitProvider's caches are consulted.
 */
package com.evlelor.fly.core.http.client;

public class ServiceCreator {
    /**
     * Defaults to key 1, the client with common headers.
     */
    public synchronized static <T> T createService(String url, Class<T> clazz) {
        return createService(url, RetrofitProvider.ClientHolder.NORMAL_CLIENT_HEADER, clazz);
    }

    public synchronized static <T> T createService(String url, int clientKey, Class<T> clazz) {
        return RetrofitProvider.getService(url, clientKey).create(clazz);
    }
}
