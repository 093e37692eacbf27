/*
 * Passes every touch event that reaches this layout's dispatch to an optional listener before
 * normal dispatch, so the listener sees touches even when a child consumes them; the return value
 * is not changed.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TouchFrameLayout extends FrameLayout {
    public TouchFrameLayout(@NonNull Context context) {
        super(context);
    }

    public TouchFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public interface TouchListener{
        void onTouch(MotionEvent event);
    }
    TouchListener listener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener only observes and cannot stop or alter dispatch.
        if(listener!=null)listener.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setTouchListener(TouchListener listener) {
        this.listener = listener;
    }
}
