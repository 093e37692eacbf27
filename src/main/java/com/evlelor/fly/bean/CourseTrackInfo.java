/*
 * Carries a module, a sub-module and the study, course and review type codes that describe a
 * course for tracking. The constructor sets all five, and each can be changed later through its
 * setter. The fields are package-private, so classes in this package can also read and write them
 * directly.
 */
package com.evlelor.fly.bean;

public class CourseTrackInfo {

    public CourseTrackInfo(String module, String subModule, int studyType, int courseType, int reviewType) {
        this.module = module;
        this.subModule = subModule;
        this.studyType = studyType;
        this.courseType = courseType;
        this.reviewType = reviewType;
    }

    String module;
    String subModule;
    int studyType;
    int courseType;
    int reviewType;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getSubModule() {
        return subModule;
    }

    public void setSubModule(String subModule) {
        this.subModule = subModule;
    }

    public int getStudyType() {
        return studyType;
    }

    public void setStudyType(int studyType) {
        this.studyType = studyType;
    }

    public int getCourseType() {
        return courseType;
    }

    public void setCourseType(int courseType) {
        this.courseType = courseType;
    }

    public int getReviewType() {
        return reviewType;
    }

    public void setReviewType(int reviewType) {
        this.reviewType = reviewType;
    }
}
