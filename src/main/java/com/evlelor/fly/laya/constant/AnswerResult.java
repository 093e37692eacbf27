/*
 * Codes for an answer outcome, with getEnum mapping a stored int back to a constant and falling
 * back to unknownEnum.
 */
package com.evlelor.fly.laya.constant;

public enum AnswerResult {
    wrong(1),//1 错误 2 正确 3 跳过
    correct(2),
    jump(3),//跳过
    unknownEnum(3),
    ;
    private int code;


    AnswerResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Scans in declaration order, so code 3 yields jump and never unknownEnum.
     */
    public static AnswerResult getEnum(int code) {
        for (AnswerResult value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return unknownEnum;
    }
}
