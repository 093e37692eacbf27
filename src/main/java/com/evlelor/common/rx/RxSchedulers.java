/*
 * Gives the two schedulers the rx helpers use, and a transformer that combines them.
 */
package com.evlelor.common.rx;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulers {

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    /**
     * Subscribes on the io pool and delivers on the main thread.
     */
    public static <T> ObservableTransformer<T, T> ioToMain() {
        // subscribeOn fixes where the upstream does its work; observeOn fixes where later
        // operators and the observer get each item.
        return upstream -> upstream.subscribeOn(io()).observeOn(mainThread());
    }
}
