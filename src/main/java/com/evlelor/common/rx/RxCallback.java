package com.evlelor.common.rx;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An Observer that hands each item to onSuccess and a failure to onError; also called directly
 * as a plain callback.
 */
public abstract class RxCallback<T> implements Observer<T> {

    public abstract void onSuccess(T t);

    @Override
    public abstract void onError(Throwable e);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    @Override
    public void onComplete() {
    }
}
