package com.evlelor.fly.bean;

import org.json.JSONObject;

/**
 * A course item of the H5 course list; url is the course page under the resource folder.
 */
public class VipthinkCourseInfo {
    private String url;

    public VipthinkCourseInfo(JSONObject courseItem) {
        url = courseItem.optString("url");
    }

    public String getUrl() {
        return url;
    }
}
