/*
 * Two exercise modes; ZhuanTiCePing is code 2 here, unlike StudyType's 10001.
 */
package com.evlelor.fly.laya.constant;

public enum ExerciseMode {
    normal(1),
    ZhuanTiCePing(2);

    private int code;

    ExerciseMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
