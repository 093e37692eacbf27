/*
 * Adds nothing to RxCallback; a subclass still supplies onSuccess and onError.
 */
package com.evlelor.common.rx;

public abstract class RxObserver<T> extends RxCallback<T> {
}
