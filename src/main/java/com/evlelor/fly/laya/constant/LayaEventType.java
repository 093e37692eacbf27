package com.evlelor.fly.laya.constant;

/**
 * Has no codes, so order sets the ordinals.
 */
public enum LayaEventType {
    start,//开始播放
    end,//播放结束
    error,//播放出错
    remove,//移除播放对象
    progress
}
