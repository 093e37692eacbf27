package com.evlelor.fly.core.http;

import com.evlelor.fly.core.http.client.RetrofitProvider;
import com.evlelor.fly.core.http.client.ServiceCreator;

public class ApiFactory {
    /**
     * Base URL of the business API's Retrofit service (PostApi). A call given a full URL, such as
     * one built from setServerInfo, goes to that URL instead.
     */
    public static String apiBaseUrl = "http://10.200.6.170:8090";
    private static volatile PostApi apiService;
    private static volatile CdnApi cdnService;

    /**
     * Lazily builds one PostApi on client key 1 and reuses it afterwards.
     */
    public static PostApi getApi() {
        if (apiService == null) {
            synchronized (PostApi.class) {
                if (apiService == null) {
                    apiService = ServiceCreator.createService(apiBaseUrl, PostApi.class);
                }
            }
        }
        return apiService;
    }

    public static CdnApi getCdnApi() {
        if (cdnService == null) {
            // Locks on PostApi.class like getApi, so the two creations never overlap. Uses client
            // key 3, which has no HeaderInterceptor.
            synchronized (PostApi.class) {
                if (cdnService == null) {
                    cdnService = ServiceCreator.createService("https://test-cdn.example", RetrofitProvider.ClientHolder.LOGGING_CLIENT_STRING, CdnApi.class);
                }
            }
        }
        return cdnService;
    }
}
