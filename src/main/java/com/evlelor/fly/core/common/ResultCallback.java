/*
 * Callback interface with a completion signal and an error message.
 */
package com.evlelor.fly.core.common;

public interface ResultCallback {

    void onComplete();

    void onError(String msg);

}
