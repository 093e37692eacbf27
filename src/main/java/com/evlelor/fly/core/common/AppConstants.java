/*
 * App-wide static values: third-party app ids and keys, an OSS cache key, a device id, the
 * environment name, and indexUrl. indexUrl is a file URL to index.js under the "laya/fly" resource
 * path, built once when the class loads.
 */
package com.evlelor.fly.core.common;

import com.evlelor.fly.util.FlyFileUtils;

import java.io.File;

public class AppConstants {

    public static String wxAppId = "YOUR_WX_APP_ID";
    public static String wxAppSecret = "YOUR_WX_APP_SECRET";
    public static String qqAppId = "YOUR_QQ_APP_ID";
    public static String qqAppKey = "YOUR_QQ_APP_KEY";
    public static String umengAppKey = "YOUR_UMENG_APP_KEY";
    public static String ossCacheKey = "oss_cache_key";
    public static String deviceUuid = "YOUR_APP_UUID";
    public static String environment = "prod";
    public static String indexUrl = "file://" + FlyFileUtils.getResourcePath("laya/fly") + File.separator + "index.js";


}
