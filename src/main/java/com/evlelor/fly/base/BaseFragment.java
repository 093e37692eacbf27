/*
 * Base fragment that inflates its root view once and returns that same view from every
 * onCreateView, detaching it from any old parent first so it can be attached again. Setup waits
 * for Fragmentation's lazy init, which calls initData and then initListener. Back presses and
 * pop() go to the host activity's pop().
 */
package com.evlelor.fly.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * @description: Fragment的基类
 */
public abstract class BaseFragment<A extends BaseActivity> extends SupportFragment {
    private A activity;
    private View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is unchecked; a host that is not a BaseActivity throws ClassCastException here.
        activity = (A)requireActivity();
    }

    public A getBaseActivity() {
        return activity;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null && (getLayoutId() > 0)) {
            // Inflated with no parent, so the layout root's own layout parameters are not applied.
            // Later calls reuse this view.
            rootView = inflater.inflate(getLayoutId(), null);
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @NonNull
    @Override
    public View getView() {
        return rootView;
    }

    protected abstract int getLayoutId();

    protected <T extends View> T findView(@IdRes int id) {
        return getView().findViewById(id);
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // initAll runs after the superclass's onLazyInitView(...).
        initAll();
    }

    protected void initAll() {
        initData();
        initListener();
    }

    protected abstract void initData();
    protected abstract void initListener();

    @Override
    public boolean onBackPressedSupport() {
        pop();
        // Returns true after calling pop().
        return true;
    }

    @Override
    public void pop() {
        getBaseActivity().pop();
    }

    /**
     * Returns an AutoDispose converter that disposes a subscription when this fragment reaches
     * ON_DESTROY.
     */
    public <T> AutoDisposeConverter<T> bindUntilDestroy() {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }
}
