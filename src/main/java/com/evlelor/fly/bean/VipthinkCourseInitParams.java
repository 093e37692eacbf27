/*
 * Holds a course's launch values as ints that stay 0 until set, plus a list of wrong-answer
 * indexes. status can be set but has no getter.
 */
package com.evlelor.fly.bean;

import java.util.ArrayList;

/**
 * Launch parameters of the current course, read from its course item.
 */
public class VipthinkCourseInitParams {
    private int chapterId;
    private int lessonId;
    private int star;
    private int status;
    private int studyType;
    private int courseType;
    private int reviewType;
    private int currentStar;
    /**
     * Both pages are 0 until set, and nothing here checks that startPage is at most endPage.
     */
    private int startPage;
    private int endPage;
    /**
     * Starts as an empty list, so the getter returns a non-null list until a setter call replaces
     * it. The setter accepts null.
     */
    private ArrayList<Integer> wrongIndexList = new ArrayList<>();

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getLessonId() {
        return lessonId;
    }

    public void setLessonId(int lessonId) {
        this.lessonId = lessonId;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public int getCurrentStar() {
        return currentStar;
    }

    public void setCurrentStar(int currentStar) {
        this.currentStar = currentStar;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this object.
     */
    public ArrayList<Integer> getWrongIndexList() {
        return wrongIndexList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes made by the caller show up here.
     */
    public void setWrongIndexList(ArrayList<Integer> wrongIndexList) {
        this.wrongIndexList = wrongIndexList;
    }
}
