/*
 * Page kinds a course view can show, with no attached codes.
 */
package com.evlelor.fly.laya.constant;

public enum PageType {
    couseNormal,
    courseVideo,
    courseReview,
    layaNormal,
    layaVideo,
    generalVideo,
}
