package com.evlelor.fly.laya.constant;

/**
 * Review kinds of a course item ("reviewType"). 0 means no review type, so codes start at 1.
 */
public enum ReviewType {
    KeChengFuXi(1),
    CuoTiFuXi(2),
    LianXi(3);

    private int code;

    ReviewType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
