package com.evlelor.fly.bean;

/**
 * Kept on disk: when the parent check last passed.
 */
public class NormalRecord {
    public static final String NORMAL_RECORD_CACHE_KEY = "normal_record";

    private long parentValidateTime;

    public long getParentValidateTime() {
        return parentValidateTime;
    }

    public void setParentValidateTime(long parentValidateTime) {
        this.parentValidateTime = parentValidateTime;
    }
}
