/*
 * Lets a call through at most once per interval, measured in wall-clock milliseconds from the last
 * accepted call.
 */
package com.evlelor.fly.util;

public class Throttle {
    private long lastTime = 0;
    /**
     * 两次数据响应的间隔 单位毫秒
     */
    private long interval = 0;

    public Throttle(long interval) {
        this.interval = interval;
    }

    public boolean isIntervalElapsed() {
        long nowtime = System.currentTimeMillis();
        boolean result = (nowtime - lastTime >= this.interval);
        if (result) {
            // Only accepted calls move the window forward.
            lastTime = nowtime;
            return result;
        }
        return false;
    }
}
