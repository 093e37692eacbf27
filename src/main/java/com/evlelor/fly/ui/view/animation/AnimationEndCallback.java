/*
 * Single-method callback run once an animation stage has finished.
 */
package com.evlelor.fly.ui.view.animation;

public interface AnimationEndCallback {
    void endAnimation();
}
