/*
 * Names the cache key "serverInfo"; the no-argument constructor reads the JSON stored under it
 * from MmkvCache.
 */
package com.evlelor.fly.bean;

import com.evlelor.fly.util.MmkvCache;

import org.json.JSONObject;

public class DeviceInfo {
    static public String CACHE_KEY = "serverInfo";
    private String domain;

    public DeviceInfo(JSONObject serverData) {
    }

    public DeviceInfo() {
        MmkvCache.getInstance().getJson(CACHE_KEY);
    }

}
