/*
 * Holds a page's type and two positions: one within a filtered list and one within the full list.
 */
package com.evlelor.fly.bean;

public class CoursePageBean {
    private String type;
    private int filterPosition;
    private int allPosition;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFilterPosition() {
        return filterPosition;
    }

    public void setFilterPosition(int filterPosition) {
        this.filterPosition = filterPosition;
    }

    public int getAllPosition() {
        return allPosition;
    }

    public void setAllPosition(int allPosition) {
        this.allPosition = allPosition;
    }

    /**
     * Converts the zero-based allPosition to a one-based page number, so position 0 is page 1.
     */
    public int getPage() {
        return allPosition + 1;
    }
}
