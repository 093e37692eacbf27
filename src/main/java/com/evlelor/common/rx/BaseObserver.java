package com.evlelor.common.rx;

/**
 * An RxCallback whose failures go to onFailure.
 */
public abstract class BaseObserver<T> extends RxCallback<T> {

    public abstract void onFailure(Throwable e);

    @Override
    public void onError(Throwable e) {
        onFailure(e);
    }
}
