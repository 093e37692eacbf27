/*
 * Builds and caches OkHttp clients and Retrofit instances, keyed by an int client key.
 * createService first looks in the key's map from base URL to a weakly held Retrofit; on a miss it
 * builds one around the client from getClient and stores it. getClient keeps each client strongly
 * in a SparseArray, so every service of the same key shares one connection pool and interceptor
 * chain. ClientHolder lazily creates the converter factory and interceptor instances all clients
 * share.
 */
package com.evlelor.fly.core.http.client;

import android.os.Build;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlelor.fly.core.http.HeaderInterceptor;
import com.evlelor.fly.core.http.NullStringAdapterFactory;
import com.evlelor.fly.core.http.config.Environments;
import com.evlelor.fly.core.http.converter.ConverterFactory;
import com.evlelor.fly.core.http.converter.GsonConverterFactory;
import com.evlelor.fly.core.http.logging.LogInterceptor;
import com.evlelor.fly.laya.download.ProgressInterceptor;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.netprinter.network.NetPrinterInterceptor;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitProvider {
    private static ClientFactory provider;

    /**
     * Every Retrofit built through here shares one converter factory, hence one Gson for response
     * envelopes.
     */
    public static Retrofit getService(String baseUrl, int clientKey) {
        return createService(baseUrl, clientKey, ClientHolder.getConverterFactory());
    }

    public static Retrofit createService(String baseUrl, int clientKey, Converter.Factory converterFactory) {
        // A cleared weak reference is treated like a missing entry; the put below overwrites it,
        // so the map keeps one entry per URL.
        Map<String, WeakReference<Retrofit>> caches = ClientCache.getCache(clientKey);
        WeakReference<Retrofit> ref = caches.get(baseUrl);
        Retrofit service = ref == null ? null : ref.get();
        if (service == null) {
            OkHttpClient client = getClient(clientKey);
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            caches.put(baseUrl, new WeakReference<>(service));
        }
        return service;
    }

    public static OkHttpClient getClient(int key) {
        SparseArray<OkHttpClient> clients = ClientCache.getClients();
        OkHttpClient client = clients.get(key);
        // Lookup order is cache, then provider when one is set, then the built-in switch; a null
        // from the provider falls through to the switch.
        if (client == null) {
            if (provider != null) {
                client = provider.getClient(key);
            }
            if (client == null) {
                // Key 1 and any unknown key get the default client, keys 2 and 3 the logging
                // client; e.g. key 0 builds buildDefaultClient(false).
                switch (key) {
                    case ClientHolder.NORMAL_CLIENT_HEADER:
                        client = buildDefaultClient(true);
                        break;
                    case ClientHolder.LOGGING_CLIENT_HEADERS:
                        client = buildLoggingClient(false);
                        break;
                    case ClientHolder.LOGGING_CLIENT_STRING:
                        client = buildLoggingClient(true);
                        break;
                    default:
                        client = buildDefaultClient(false);
                        break;
                }
            }
            // Applied whichever source built the client, so provider clients get it too; on
            // Samsung devices at API 21 or lower the dispatcher allows 20 requests in flight.
            if ("samsung".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                //并发请求数设为20
                client.dispatcher().setMaxRequests(20);
            }
            // Stored before returning, so building and the Samsung cap run once per key.
            clients.put(key, client);
        }
        return client;
    }

    /**
     * Application interceptors run in the order added: HeaderInterceptor first, so the body logger
     * and net printer see the headers it sets. Reads and connects time out after 10 seconds, and
     * failed connections are retried.
     */
    private static OkHttpClient buildDefaultClient(boolean strBody) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        Environments.Config config = ClientHolder.config;
        client.sslSocketFactory(config.sslSocketFactory, config.trustManager);
        client.readTimeout(10L, TimeUnit.SECONDS);
        client.connectTimeout(10L, TimeUnit.SECONDS);
        client.retryOnConnectionFailure(true);
        client.addInterceptor(ClientHolder.getHeaderInterceptor());
        client.addInterceptor(ClientHolder.getBodyLogger());
        client.addInterceptor(ClientHolder.getNetPrinter());
        return client.build();
    }

    /**
     * Carries no HeaderInterceptor, so keys 2 and 3 send none of the device, version or
     * Authorization headers; it logs headers only, adds a ProgressInterceptor and speaks only
     * HTTP/1.1.
     */
    private static OkHttpClient buildLoggingClient(boolean strBody) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        Environments.Config config = ClientHolder.config;
        client.sslSocketFactory(config.sslSocketFactory, config.trustManager);
        client.connectTimeout(10L, TimeUnit.SECONDS);
        client.addInterceptor(ClientHolder.getHeadersLogger());
        client.addInterceptor(new ProgressInterceptor());
        client.addInterceptor(ClientHolder.getNetPrinter());
        client.protocols(Arrays.asList(Protocol.HTTP_1_1));
        return client.build();
    }

    /**
     * Hook for supplying a client per key; returning null leaves the built-in choice in place.
     */
    public interface ClientFactory {
        OkHttpClient getClient(int key);
    }

    public static class ClientHolder {
        /**
         * Volatile with double-checked locking, so no thread sees a half-built factory.
         */
        private static volatile GsonConverterFactory converterFactory;

        private static volatile LogInterceptor bodyLogger, headersLogger;
        private static volatile HeaderInterceptor headerInterceptor;
        private static volatile NetPrinterInterceptor netPrinter;
        /**
         * Read once when ClientHolder initializes; every client built here uses its socket factory
         * and trust manager.
         */
        public static final Environments.Config config = Environments.config();


        public static ConverterFactory getConverterFactory() {
            if (converterFactory == null) {
                synchronized (ClientHolder.class) {
                    if (converterFactory == null) {
                        // This Gson only parses the HttpResponse envelope in
                        // GsonResponseBodyConverter; typed data and request bodies go through
                        // GsonUtils.getGson(), so these settings reach them only if that Gson has
                        // them too.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapterFactory(new NullStringAdapterFactory()) //兼容null
                                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")  //统一格式Date格式
                                .serializeNulls()
                                .create();
                        converterFactory = new GsonConverterFactory(gson);
                    }
                }
            }
            return converterFactory;
        }

        /**
         * Each getter creates its interceptor once under the class lock and hands the same
         * instance to every client.
         */
        public synchronized static LogInterceptor getBodyLogger() {
            if (bodyLogger == null) {
                bodyLogger = new LogInterceptor(new LogUtil());
                bodyLogger.setLevel(LogInterceptor.HttpLogger.BODY);
            }
            return bodyLogger;
        }

        public synchronized static LogInterceptor getHeadersLogger() {
            if (headersLogger == null) {
                headersLogger = new LogInterceptor(new LogUtil());
                headersLogger.setLevel(LogInterceptor.HttpLogger.HEADERS);
            }
            return headersLogger;
        }

        public synchronized static HeaderInterceptor getHeaderInterceptor() {
            if (headerInterceptor == null) {
                headerInterceptor = new HeaderInterceptor();
            }
            return headerInterceptor;
        }

        public synchronized static NetPrinterInterceptor getNetPrinter() {
            if (netPrinter == null) {
                // Both literals are equal, so the argument is always false.
                netPrinter = new NetPrinterInterceptor(!"prod".equals("prod"));
            }
            return netPrinter;
        }

        /**
         * 带通用头与body日志
         */
        public static final int NORMAL_CLIENT_HEADER = 1;
        /**
         * 只打印头日志
         */
        public static final int LOGGING_CLIENT_HEADERS = 2;

        /**
         * Logging client key used by ApiFactory.getCdnApi.
         */
        public static final int LOGGING_CLIENT_STRING = 3;
    }


    /**
     * Holds clients by key and, per key, the Retrofit instances by base URL.
     */
    private static class ClientCache {
        private static SparseArray<OkHttpClient> clients = new SparseArray<>();
        private static SparseArray<Map<String, WeakReference<Retrofit>>> caches = new SparseArray<>();

        static SparseArray<OkHttpClient> getClients() {
            if (clients == null) {
                synchronized (ClientHolder.class) {
                    if (clients == null) {
                        clients = new SparseArray<>();
                    }
                }
            }
            return clients;
        }

        static SparseArray<Map<String, WeakReference<Retrofit>>> getCaches() {
            if (caches == null) {
                synchronized (ClientHolder.class) {
                    if (caches == null) {
                        caches = new SparseArray<>();
                    }
                }
            }
            return caches;
        }

        /**
         * Creates a key's URL map on first use and keeps it for later calls.
         */
        static synchronized Map<String, WeakReference<Retrofit>> getCache(int cacheKey) {
            Map<String, WeakReference<Retrofit>> cache = getCaches().get(cacheKey);
            if (cache == null) {
                switch (cacheKey) {
                    case ClientHolder.LOGGING_CLIENT_HEADERS:
                    case ClientHolder.LOGGING_CLIENT_STRING: {
                        // Initial capacity is itemCount / 0.75 rounded up: 2 / 0.75 = 2.67 gives 3
                        // for the logging keys; ArrayMap still grows past it.
                        int itemCount = 2;
                        int capacity = (int) Math.ceil(itemCount / 0.75);
                        cache = new ArrayMap<>(capacity);
                        break;
                    }
                    default:
                        // 14 / 0.75 = 18.67 gives 19 for the default and unknown keys.
                        int itemCount = 14;
                        int capacity = (int) Math.ceil(itemCount / 0.75);
                        cache = new ArrayMap<>(capacity);
                        break;
                }
                caches.put(cacheKey, cache);
            }
            return cache;
        }
    }
}
