/*
 * Draws a step slider in place of the base SeekBar drawing: a full track, a progress line up to
 * the thumb, a thumb circle, and a studied or not-studied bitmap plus a tick for each step. Steps
 * sit 50 pixels in from each end and are evenly spaced. setCount builds the step list, and layout
 * recomputes the spacing from the current width. Touches move the thumb freely while dragging and
 * snap it to the nearest step on release, and the release reports that step index to
 * ProgressChangedListener. setIndex and updateInfo let callers move the thumb and mark steps as
 * studied without touch input.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.evlelor.fly.R;

import java.util.ArrayList;

public class CustomSeekBar extends AppCompatSeekBar {
    /**
     * Thumb x in pixels: during a drag it is the raw touch x, and after snapping it is step *
     * mStepWidth + 50.
     */
    private float mProgress;
    private int totalStep = 2;   // 总步数
    private int totalSegment = 1;   // 总段数
    private Bitmap studiedBitmap;
    private Bitmap unStudiedBitmap;
    private boolean isSeek = true;
    private int studiedBitmapTop = 40;
    /**
     * One entry per step, built by setCount; the studied flag of entry i picks the bitmap drawn at
     * step i.
     */
    private ArrayList<StepInfo> mList;

    /**
     * Set to 2 while a drag moves and back to 0 on release; computeThumbX uses it to follow the
     * finger instead of the pinned start position.
     */
    private int action;

    public static class StepInfo {
        public int index = 0;
        public int studied = 0;
    }

    private Paint lineProgressPaint;
    private Paint pointPaint;
    private Paint linePaint;
    private Paint lineStepPaint;
    private int mWidth = 1;
    /**
     * Current step index, stored as a float; it is set by setIndex or by snapping on release.
     */
    private float mStepProgress;
    /**
     * Pixel distance between adjacent steps, (width - blankMargin) / totalSegment.
     */
    private int mStepWidth;
    /**
     * Leaves 50 pixels at each end, so step 0 sits at x = 50 and the last step at width - 50.
     */
    private final int blankMargin = 100;

    private float pointRadius = 15;
    private int pointColor;
    private int lineHeight = 8;
    private final int lineStepHeight = 6;
    private final int lineStepWidth = 7;
    private int lineStepColor;
    private int lineColor;

    private int progressMin = 0;
    private int progressMax = 100;


    private ProgressChangedListener progressChangedListener = null;

    public interface ProgressChangedListener {

        void onProgressChanged(int index);
    }

    public CustomSeekBar(@NonNull Context context) {
        super(context);
        mList = new ArrayList<>();
        init();
    }

    public CustomSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mList = new ArrayList<>();
        init();
    }


    public CustomSeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mList = new ArrayList<>();
        init();
    }

    public void init() {
        lineColor = Color.parseColor("#D3D3D3");
        pointColor = Color.parseColor("#00DD88");
        lineStepColor = Color.parseColor("#FFFFFF");

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineHeight);
        linePaint.setColor(lineColor);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        lineProgressPaint = new Paint();
        lineProgressPaint.setAntiAlias(true);
        lineProgressPaint.setStyle(Paint.Style.FILL);
        lineProgressPaint.setStrokeWidth(lineHeight);
        lineProgressPaint.setColor(pointColor);
        lineProgressPaint.setStrokeCap(Paint.Cap.ROUND);

        lineStepPaint = new Paint();
        lineStepPaint.setAntiAlias(true);
        lineStepPaint.setStyle(Paint.Style.FILL);
        lineStepPaint.setStrokeWidth(lineStepHeight);
        lineStepPaint.setColor(lineStepColor);

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(pointColor);

        studiedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_course_studied);
        unStudiedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_course_un_study);
    }

    public void setProgressChangedListener(ProgressChangedListener progressChangedListener) {
        this.progressChangedListener = progressChangedListener;
    }

    public void setStudiedBitmapTop(int studiedBitmapTop) {
        this.studiedBitmapTop = studiedBitmapTop;
    }

    public void setMWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    private void setPointRadius(final int pointRadius) {
        if (getWidth() == 0) {
            post(() -> this.pointRadius = pointRadius);
        } else {
            this.pointRadius = pointRadius;
        }
    }

    public void setPointColor(@ColorRes int color) {
        pointColor = ContextCompat.getColor(getContext(), color);
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setIsSeek(boolean isSeek) {
        this.isSeek = isSeek;
    }

    public void setLineColor(@ColorRes int color) {
        // The new paint uses the current lineHeight, so setLineHeight must be called first for a
        // new height to reach the track.
        lineColor = ContextCompat.getColor(getContext(), color);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(lineHeight);
        linePaint.setColor(lineColor);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Moves the thumb to a step without notifying the listener; if called before layout, layout()
     * recomputes mProgress from the stored step.
     */
    public void setIndex(int index) {
        mStepProgress = index;
        mProgress = mStepProgress * mStepWidth + 50;
        invalidate();
    }

    /**
     * Each entry replaces the list element at its own index, so setCount must have created at
     * least index + 1 steps, or set throws IndexOutOfBoundsException.
     */
    public void updateInfo(ArrayList<StepInfo> infoArrayList) {
        for (int i = 0; i < infoArrayList.size(); i++) {
            StepInfo info = infoArrayList.get(i);
            mList.set(info.index, info);
        }
        invalidate();
    }

    /**
     * A count of zero or less is ignored and keeps the previous steps. With width 500 and count 5:
     * 4 segments, mStepWidth = (500 - 100) / 4 = 100, and steps at 50, 150, 250, 350 and 450.
     */
    public void setCount(int count) {

        if (count > 0) {
            mList.clear();
            for (int i = 0; i < count; i++) {
                StepInfo step = new StepInfo();
                step.index = i;
                step.studied = 0;
                mList.add(step);
            }
            totalStep = count;
            // Count 5 gives 4 segments; a single step keeps one segment so the width division
            // below never divides by zero.
            totalSegment = Math.max(count - 1, 1);
            // Before the first layout getWidth() is 0 and this gives a negative width; layout()
            // replaces it once the view has a size.
            mStepWidth = (getWidth() - blankMargin) / totalSegment;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stops parents such as scroll containers from intercepting the gesture once it reaches
        // this view.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With seeking turned off, events go to the default SeekBar handling unchanged.
        if (!isSeek) {
            return super.onTouchEvent(event);
        }

        // 禁止滑出左边区域
        if (event.getX() < pointRadius) {
            // A touch within pointRadius of the left edge sets mProgress to 0 directly, with no
            // snapping and no listener call.
            setStepProgress(progressMin, 0);
            return true;
        }

        // 禁止滑出右边区域
        if (event.getX() > getWidth() - pointRadius) {
            // The same applies at the right edge: mProgress becomes width - 50, with no snap and
            // no callback.
            setStepProgress(getWidth() - 50, 1);
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            // ACTION_DOWN leaves action as it was, so a press without movement keeps the step-0
            // pin in computeThumbX.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                action = 2;
            }
            setStepProgress(calculateProgress(event.getX()), 2);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            action = 0;
            setStepProgress(calculateProgress(event.getX()), 3);
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Negative progress is ignored. Action 3 snaps to a step and notifies the listener; any other
     * action just stores progress as the thumb x.
     */
    private void setStepProgress(int progress, int action) {
        if (progress < 0) {
            return;
        }

        if (action == 3) {
            if (progress < 50) {
                mStepProgress = 0;
            } else if ((getWidth() - 50) <= progress && progress <= getWidth()) {
                mStepProgress = totalSegment;
            } else {
                mStepProgress = Math.round((progress - 50) / (float) mStepWidth);
            }
            mProgress = mStepProgress * mStepWidth + 50;
            // A single step is always index 0, drawn at the center of the bar.
            if (totalStep == 1) {
                mStepProgress = 0;
                mProgress = getWidth() / 2F;
            }
            if (progressChangedListener != null) {
                progressChangedListener.onProgressChanged((int) mStepProgress);
            }
        } else {
            mProgress = progress;
        }

        invalidate();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Recomputes the spacing and the thumb position after every layout, so both follow size
        // changes.
        super.layout(l, t, r, b);
        //初始化步长与进度位置
        mStepWidth = (getWidth() - blankMargin) / totalSegment;
        mProgress = mStepProgress * mStepWidth + 50;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int barHeight = getHeight();
        int barWidth = getWidth();
        float thumbX = computeThumbX();
        float thumbY = barHeight / 2F;

        canvas.drawLine(0, thumbY, barWidth, thumbY, linePaint);
        canvas.drawLine(0, thumbY, thumbX, thumbY, lineProgressPaint);
        canvas.drawCircle(thumbX, thumbY, pointRadius, pointPaint);
        // Taken from this pass's width rather than from mStepWidth, so the markers match the track
        // drawn here.
        int stepWidth = (barWidth - blankMargin) / totalSegment;

        // A single step draws its marker and tick at the horizontal center; mList.get(0) requires
        // setCount(1) to have run.
        if (totalStep == 1) {
            if (mList.get(0).studied == 0) {
                canvas.drawBitmap(unStudiedBitmap, barWidth / 2F - studiedBitmap.getWidth() / 2F, thumbY - studiedBitmapTop, null);
            } else {
                canvas.drawBitmap(studiedBitmap, barWidth / 2F - studiedBitmap.getWidth() / 2F, thumbY - studiedBitmapTop, null);

            }
            canvas.drawLine(barWidth / 2F - lineStepWidth / 2F, thumbY, barWidth / 2F + lineStepWidth / 2F, thumbY, lineStepPaint);
        } else {
            for (int i = 0; i < totalStep; i++) {
                // Nothing is drawn here before setCount runs, because the list is still empty
                // while totalStep keeps its default of 2.
                if (mList.size() > 0) {
                    if (mList.get(i).studied == 0) {
                        canvas.drawBitmap(unStudiedBitmap, i * stepWidth + 50 - studiedBitmap.getWidth() / 2F, thumbY - studiedBitmapTop, null);
                    } else {
                        canvas.drawBitmap(studiedBitmap, i * stepWidth + 50 - studiedBitmap.getWidth() / 2F, thumbY - studiedBitmapTop, null);
                    }
                    canvas.drawLine(i * stepWidth + 50 - lineStepWidth / 2F, thumbY, i * stepWidth + 50 + lineStepWidth / 2F, thumbY, lineStepPaint);
                }
            }
        }
    }

    /**
     * Thumb x is 50 at step 0, mProgress while a drag moves (action 2), and the bar's center when
     * there is a single step.
     */
    private float computeThumbX() {
        float thumbX = mProgress;
        if (mStepProgress == 0) {
            thumbX = 50;
        } else if (mStepProgress == totalStep) {
            thumbX = getWidth() - 50;
        }
        if (action == 2) {
            thumbX = mProgress;
        }
        if (totalStep == 1) {
            thumbX = getWidth() / 2F;
        }

        return thumbX;
    }

    /**
     * The touch x becomes progress in whole pixels, truncated toward zero.
     */
    private int calculateProgress(float x) {
        return (int) x;
    }
}
