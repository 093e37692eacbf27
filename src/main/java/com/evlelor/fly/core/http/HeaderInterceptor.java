/*
 * OkHttp interceptor that rewrites each outgoing request before passing it on, stamping device
 * identity, app version, an environment flag and the session's Authorization token.
 */
package com.evlelor.fly.core.http;

import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.evlelor.fly.bean.ServerHeader;
import com.evlelor.fly.bean.ServerInfo;
import com.evlelor.fly.controller.AppSession;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.util.DeviceId;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通用头拦截
 */
public class HeaderInterceptor implements Interceptor {
    /**
     * Adds device and version headers to every request of a default client.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        // header() replaces any value of the same name already on the request, so these four
        // override per-call headers such as a PostApi header map.
        builder.header("DEVICEID", DeviceId.getDeviceId());
        builder.header("DEVICE_TYPE", DeviceUtils.isTablet() ? "ApadFly" : "AphoneFly");
        builder.header("VERSION_NUMBER", "" + AppUtils.getAppVersionCode());
        builder.header("NATIVE_VERSION", AppUtils.getAppVersionName());

        // The gray flag goes only on gray-environment requests that lack the layaRequest marker;
        // the marker is then removed, so it is read here but never sent.
        if ("gray".equals(AppConstants.environment) && originalRequest.header("layaRequest") == null) {
            builder.addHeader("Super-Wing-Env", "gray");
        }
        //移除掉自定义标记
        builder.removeHeader("layaRequest");

        // The session is read on every request, so a later change to serverInfo applies without
        // rebuilding the client; null serverInfo, null headers or an empty token skip
        // Authorization.
        ServerInfo serverInfo = AppSession.getInstance().serverInfo;
        if (serverInfo != null) {
            ServerHeader serverHeader = serverInfo.getHeaders();
            if (serverHeader != null) {
                if (!TextUtils.isEmpty(serverHeader.Authorization)) {
                    builder.addHeader("Authorization", serverHeader.Authorization);
                }
            }
        }

        return chain.proceed(builder.build());
    }
}
