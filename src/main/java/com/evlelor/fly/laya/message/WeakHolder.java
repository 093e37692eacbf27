/*
 * Keeps a data object through a WeakReference, so holding a message does not keep that object
 * alive; getReferent returns null once it has been collected.
 */
package com.evlelor.fly.laya.message;

import java.lang.ref.WeakReference;

/**
 * 数据持有者，用弱引用方式持有数据
 */
public class WeakHolder {

    protected WeakReference<Object> reference;

    public WeakHolder(Object data) {
        this.reference = new WeakReference<>(data);
    }

    public Object getReferent() {
        if (this.reference != null) {
            return this.reference.get();
        }
        return null;
    }
}
