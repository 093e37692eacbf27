/*
 * Gives view models a two-state lifecycle for AutoDispose: a BehaviorSubject starts at CREATED and
 * onCleared pushes CLEARED. lifecycle and peekLifecycle expose that stream and its current value,
 * and correspondingEvents makes a binding made while CREATED end at CLEARED.
 */
package com.evlelor.fly.view_model;

import androidx.lifecycle.ViewModel;

import com.uber.autodispose.lifecycle.LifecycleScopeProvider;
import com.uber.autodispose.OutsideScopeException;

import io.reactivex.Observable;

public class BaseViewModel extends ViewModel implements LifecycleScopeProvider {

    private static final com.uber.autodispose.lifecycle.CorrespondingEventsFunction<LifecycleState> CORRESPONDING_EVENTS = BaseViewModel::ensureCreated;
    private io.reactivex.subjects.BehaviorSubject<LifecycleState> lifecycleSubject;

    public BaseViewModel() {
        lifecycleSubject = io.reactivex.subjects.BehaviorSubject.createDefault(LifecycleState.CREATED);
    }

    /**
     * Maps the state seen at bind time to the state that ends the binding; only CREATED has one,
     * so binding after clearing throws IllegalStateException.
     */
    private static LifecycleState ensureCreated(LifecycleState lastState) throws OutsideScopeException {
        if (lastState == LifecycleState.CREATED) {
            return LifecycleState.CLEARED;
        } else {
            throw new IllegalStateException("Cannot bind to ViewModel lifecycle after onCleared.");
        }
    }

    /**
     * Current lifecycle state.
     */
    public LifecycleState getLifecycleState() {
        return lifecycleSubject.getValue();
    }

    @Override
    public Observable<LifecycleState> lifecycle() {
        // hide stops callers from casting back to the subject and pushing states themselves.
        return lifecycleSubject.hide();
    }

    @Override
    public com.uber.autodispose.lifecycle.CorrespondingEventsFunction<LifecycleState> correspondingEvents() {
        return CORRESPONDING_EVENTS;
    }

    @Override
    protected void onCleared() {
        // Emitting before super.onCleared disposes bound subscriptions as part of clearing.
        lifecycleSubject.onNext(LifecycleState.CLEARED);
        super.onCleared();
    }

    @Override
    public Object peekLifecycle() {
        return getLifecycleState();
    }
}
