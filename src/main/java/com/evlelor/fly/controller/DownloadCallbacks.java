package com.evlelor.fly.controller;

/**
 * Listeners of the download flow.
 */
public class DownloadCallbacks {

    /**
     * Whole-run listener: percent done, files finished, bytes per second and total bytes; onStop
     * once everything is downloaded and unpacked.
     */
    public interface MediaListener {
        void onUpdate(int progress, int total, long speed, long mediaSize);

        void onStop();

        void onError(String msg);
    }

    /**
     * One-file listener: bytes written so far.
     */
    public interface ProgressListener {
        void onProgress(long current);

        void onComplete();

        void onError(String err);
    }
}
