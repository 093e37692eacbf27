/*
 * A main-looper Handler reposts one Runnable that reads the position and duration. start() sets a
 * flag that keeps the Runnable rescheduling itself. pause, stopPlayback, completion and error
 * clear the flag and drop any queued run. The completion and error listeners passed in are
 * wrapped, so this cleanup runs before they do.
 */
package com.evlelor.fly.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * The platform VideoView with a progress callback: from start() until pause, stop, completion or
 * error it reports the position as a percentage of the duration (0-100) every 200 ms while the
 * video plays, and 100 when playback completes.
 */
public class VideoView extends android.widget.VideoView {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    private static final long PROGRESS_INTERVAL = 200;

    /**
     * Uses the main looper so that progress callbacks always arrive on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed instance, so removeCallbacks can find and drop the queued run.
     */
    private final Runnable progressTask = this::reportProgress;
    private ProgressListener progressListener;
    /**
     * Set by start() and cleared by stopProgressTimer; reportProgress reschedules itself only
     * while this is true.
     */
    private boolean playRequested;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Reports now, then keeps reporting every 200 ms while a start is in effect; start() runs it
     * again.
     */
    public void startProgressTimer() {
        // Removing first keeps a single chain of reports when start() runs again while a report is
        // queued.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void reportProgress() {
        int duration = getDuration();
        // A duration of 0 or less means it is not known yet; the report is skipped, but the timer
        // keeps going.
        if (isPlaying() && duration > 0 && progressListener != null) {
            // Multiplying as a long before dividing avoids int overflow, and the result truncates.
            // For example, 45,300 ms of 90,000 ms gives 4,530,000 / 90,000 = 50.
            progressListener.onProgress((int) (getCurrentPosition() * 100L / duration));
        }
        if (playRequested) {
            handler.postDelayed(progressTask, PROGRESS_INTERVAL);
        }
    }

    private void stopProgressTimer() {
        playRequested = false;
        handler.removeCallbacks(progressTask);
    }

    @Override
    public void start() {
        super.start();
        playRequested = true;
        startProgressTimer();
    }

    @Override
    public void pause() {
        super.pause();
        stopProgressTimer();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        stopProgressTimer();
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> {
            stopProgressTimer();
            if (progressListener != null) {
                progressListener.onProgress(100);
            }
            if (listener != null) {
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> {
            stopProgressTimer();
            // A null listener counts as unhandled, so false is returned.
            return listener != null && listener.onError(mp, what, extra);
        });
    }
}
