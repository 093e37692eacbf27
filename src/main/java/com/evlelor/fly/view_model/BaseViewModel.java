package com.evlelor.fly.view_model;

import androidx.lifecycle.ViewModel;

import com.uber.autodispose.a.d_2;
import com.uber.autodispose.m;

import io.reactivex.l;

/**
 * Ties subscriptions to this ViewModel's life: they dispose when onCleared emits CLEARED.
 */
public class BaseViewModel extends ViewModel implements d_2 {

    /**
     * Stateless, so one shared instance serves every ViewModel.
     */
    private static final com.uber.autodispose.a.a_2<LifecycleState> lifecycleProvider = BaseViewModel::ensureCreated;
    private io.reactivex.i.a_2<LifecycleState> lifecycleSubject;

    public BaseViewModel() {
        // Seeded with CREATED so the state is readable before anything is emitted.
        lifecycleSubject = io.reactivex.i.a_2.c(LifecycleState.CREATED);
    }

    /**
     * Only CREATED has an end state. Binding once CLEARED has been emitted throws instead of
     * subscribing.
     */
    private static LifecycleState ensureCreated(LifecycleState lastState) throws m {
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
        return lifecycleSubject.j();
    }

    @Override
    public l<LifecycleState> a() {
        return lifecycleSubject.e();
    }

    @Override
    public com.uber.autodispose.a.a_2<LifecycleState> b() {
        return lifecycleProvider;
    }

    @Override
    protected void onCleared() {
        // Emitted before super.onCleared so bound subscriptions end while the ViewModel is still
        // intact.
        lifecycleSubject.a(LifecycleState.CLEARED);
        super.onCleared();
    }

    @Override
    public Object d() {
        return getLifecycleState();
    }
}
