/*
 * Shows a course-complete panel with a countdown from 3; when it reaches 0 it calls the listener
 * set through setOnNextListener. initView starts the countdown at construction, not when the view
 * is attached. One Runnable is reposted on a Handler each second; each run decrements time and
 * refreshes the text. The cancel control, or detaching from the window, removes the pending
 * Runnable and hides the next-step row.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlelor.fly.R;

public class CourseCompleteDialog extends FrameLayout {
    LinearLayout llNext;
    TextView tvContent;
    View.OnClickListener mOnClickListener;
    /**
     * Seconds left. It shows 3 at once, then 2, 1 and 0 at one-second intervals, and the tick that
     * reaches 0 fires the next step, three seconds after construction.
     */
    private int time = 3;


    Handler handler;
    Runnable runnable;

    public CourseCompleteDialog(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public CourseCompleteDialog(@NonNull Context context) {
        this(context, null);
    }

    public CourseCompleteDialog(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        View complete = LayoutInflater.from(getContext()).inflate(R.layout.dialog_course_complete, this, false);
        llNext = complete.findViewById(R.id.ll_dialog_course_complete_next);
        tvContent = complete.findViewById(R.id.tv_dialog_course_complete_next);
        complete.findViewById(R.id.ll_dialog_course_complete_cancel).setOnClickListener(v -> {
            cancelCountDown();
        });
        tvContent.setText(getResources().getString(R.string.course_second_to_next_step, time));
        countDown();
        addView(complete, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void countDown() {
        // The Handler and Runnable are created on the first call only; later calls just repost the
        // same Runnable.
        if (null == runnable) {
            // A Handler built with no looper argument binds to the constructing thread's Looper,
            // so every tick runs on that thread.
            handler = new Handler();
            runnable = () -> {
                time--;
                tvContent.setText(getResources().getString(R.string.course_second_to_next_step, time));
                if (time > 0) {
                    countDown();
                } else {
                    nextStep();
                }
            };
        }
        handler.postDelayed(runnable, 1000);
    }

    private void nextStep() {
        if (null != mOnClickListener) {
            mOnClickListener.onClick(this);
        }
    }

    private void cancelCountDown() {
        llNext.setVisibility(GONE);
        // handler is never null here, because initView always calls countDown before any click or
        // detach can happen.
        handler.removeCallbacks(runnable);
    }

    public void setOnNextListener(View.OnClickListener listener) {
        this.mOnClickListener = listener;
        // Also makes a tap anywhere on the dialog trigger the next step at once, without waiting
        // for the countdown.
        setOnClickListener(v -> {
            if (null != mOnClickListener) {
                mOnClickListener.onClick(v);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending tick so the countdown cannot call nextStep after the view has been
        // taken off the window.
        cancelCountDown();
    }
}
