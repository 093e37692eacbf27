/*
 * Process-wide singleton that drives one on-screen VideoView and forwards audio, sound-effect and
 * recording requests to their own singletons. init must run first, because it looks up the view
 * and wires up the touch, completion and progress callbacks. playSource records the caller's path,
 * resolves local paths to resource paths, and prepares the view on the UI thread. The playback
 * callbacks report start, end and error to LayaSessionManager only in the play modes that
 * OverlayManager reports. Progress values, and -1 on error, fan out to the registered
 * ProgressListeners.
 */
package com.evlelor.fly.flow;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;

import com.blankj.utilcode.util.ThreadUtils;
import com.evlelor.fly.R;
import com.evlelor.fly.controller.AudioPlayer;
import com.evlelor.fly.controller.SoundPlayer;
import com.evlelor.fly.laya.communicator.FlyLayaCommunicator;
import com.evlelor.fly.laya.constant.LayaEventType;
import com.evlelor.fly.laya.message.ReceivedMessage;
import com.evlelor.fly.audio.AudioRecorder;
import com.evlelor.fly.logging.LogUtil;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.PermissionUtils;

import java.util.ArrayList;

public class VideoController {

    /**
     * Created on the first getInstance call. Every caller then shares the same view and the same
     * listener list.
     */
    private static VideoController instance;

    private MainActivity activity;
    private VideoView videoView;
    private ArrayList<VideoView.ProgressListener> progressListeners;
    private String currentPath = "";
    private boolean released = false;

    /**
     * Must be called before any playback, seek or progress method, since those use videoView
     * without a null check.
     */
    public void init(MainActivity activity) {
        this.activity = activity;
        initView();
    }

    public static VideoController getInstance() {
        if (instance == null)
            instance = new VideoController();
        return instance;
    }


    /**
     * Posts the stop to the UI thread, where the view is hidden as well as stopped.
     */
    public void stopAsync() {
        ThreadUtils.runOnUiThread(() -> stopAndHide());
    }

    private void stopAndHide() {
        if (videoView.isPlaying())
            videoView.stopPlayback();
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike stopAndHide, this stops only a visible view and leaves its visibility unchanged.
     */
    public void stop() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
        }
    }

    public void pause() {
        videoView.pause();
    }

    public void resume() {
        videoView.start();
    }

    public void restart() {
        videoView.seekTo(0);
        videoView.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        videoView = activity.findViewById(R.id.video_view);
        videoView.setBackgroundColor(Color.BLACK);

        videoView.setClickable(true);
        videoView.setOnTouchListener(VideoController::onTouch);
        videoView.setOnCompletionListener(this::onCompletion);
        videoView.setOnProgressListener(this::onProgress);
        videoView.startProgressTimer();
    }

    /**
     * Lifting a finger triggers OverlayManager's back handling. Returning false leaves the event
     * unconsumed, so the view's normal touch handling still runs.
     */
    private static boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {//如果是抬起动作，返回
            OverlayManager.getInstance().handleBackPressed();
        }

        return false;
    }


    /**
     * In layaVideo mode the end is reported with the original path, and in courseVideo mode a stop
     * notice is sent. Either way, exitIfPending runs afterwards.
     */
    private void onCompletion(MediaPlayer mp) {
        OverlayManager overlayManager = OverlayManager.getInstance();
        com.evlelor.fly.laya.constant.PageType type = overlayManager.getPlayMode();
        if (type == com.evlelor.fly.laya.constant.PageType.layaVideo) {
            LayaSessionManager.sendMediaResult(currentPath, LayaEventType.end.name(), "视频播放完毕");
        } else if (type == com.evlelor.fly.laya.constant.PageType.courseVideo) {
            LayaSessionManager.sendStopNotice();
        }

        overlayManager.exitIfPending();
    }

    private void onProgress(int progress) {
        LogUtil.infoNative("-----progress:" + progress);
        this.notifyProgress(progress);
    }

    public void play(String contentPath) {
        this.playSource(contentPath, true);
    }

    /**
     * The play flag lets callers load the source without starting it.
     */
    public void playSource(String path, boolean play) {
        // Keeps the caller's unresolved path, because the Laya start, end and error reports
        // identify the media by this string.
        this.currentPath = path;
        // Network URLs are used as given. Any other path goes through
        // FlyFileUtils.getResourcePath.
        String finalPath = URLUtil.isNetworkUrl(path) ? path : FlyFileUtils.getResourcePath(path);

        ThreadUtils.runOnUiThread(() -> prepare(finalPath, play));

    }

    /**
     * Runs on the UI thread. The info and error listeners are set again each time a source is
     * prepared.
     */
    private void prepare(String source, boolean autoPlay) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(source);
        videoView.setOnInfoListener(this::onInfo);
        videoView.setOnErrorListener(this::onError);
        if (autoPlay) {
            videoView.start();
        }
    }

    /**
     * Only the first rendered video frame produces a start report, and only in layaVideo mode.
     * Every info event is returned as handled.
     */
    private boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (OverlayManager.getInstance().getPlayMode() == com.evlelor.fly.laya.constant.PageType.layaVideo) {
                LayaSessionManager.sendMediaResult(currentPath, LayaEventType.start.name(), "开始播放");
            }
        }
        return true;
    }

    /**
     * Listeners receive -1 so they can tell an error apart from a progress value. Returning false
     * reports the error to the player as not handled.
     */
    private boolean onError(MediaPlayer mp, int what, int extra) {
        if (OverlayManager.getInstance().getPlayMode() == com.evlelor.fly.laya.constant.PageType.layaVideo) {
            LayaSessionManager.sendMediaResult(currentPath, LayaEventType.error.name(), "播放错误what:" + what + "extra:" + extra);
        }
        // -1 通知监听器播放出错
        this.notifyProgress(-1);
        return false;
    }

    public void seekToPercent(int percent) {
        ThreadUtils.runOnUiThread(() -> applySeek(percent));
    }

    /**
     * Runs on the UI thread and always resumes playback after seeking, even if the video was
     * paused.
     */
    private void applySeek(int percent) {

        int len = videoView.getDuration();
        // The duration is divided by 100 before the multiplication, so fractions are truncated.
        // Example: a duration of 12345 ms at 50 percent gives 123 * 50 = 6150 ms.
        int pos = len / 100 * percent;
        videoView.seekTo(pos);
        videoView.start();
    }

    public int getProgressPercent() {
        int duration = videoView.getDuration();
        // A zero duration returns 0 instead of dividing by it.
        if (duration == 0) {
            return 0;
        }

        int position = videoView.getCurrentPosition();
        // Float arithmetic avoids integer overflow and truncation. Example: position 6000 and
        // duration 12000 give 50.
        return (int) (position * 100.0F / duration);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Plays once, with no listener.
     */
    public void playAudio(String path) {
        this.playAudio(path, false, null);
    }

    /**
     * Local paths are resolved the same way as in playSource before AudioPlayer receives them.
     */
    public void playAudio(String path, boolean loop, AudioPlayer.PlayerListener listener) {
        String finalPath = URLUtil.isNetworkUrl(path) ? path : FlyFileUtils.getResourcePath(path);
        AudioPlayer.getInstance()
                .play(finalPath, listener, loop);
    }

    public void pauseAudio() {
        AudioPlayer.getInstance()
                .pause();
    }

    public void stopAudio() {
        AudioPlayer.getInstance()
                .stop();
    }

    public void resumeAudio() {
        AudioPlayer.getInstance()
                .resume();
    }

    public int getAudioDuration(String path) {
        String finalPath = URLUtil.isNetworkUrl(path) ? path : FlyFileUtils.getResourcePath(path);
        return AudioPlayer.getInstance()
                .getDuration(finalPath);
    }

    /**
     * The path reaches AudioPlayer exactly as given, without the URL or resource resolution that
     * playAudio applies.
     */
    public void playAudioFrom(int from, String path, AudioPlayer.PlayerListener listener) {
        AudioPlayer.getInstance()
                .playFrom(from, path, listener);
    }

    /**
     * The path is always treated as a local resource, even when it is a URL.
     */
    public void playSound(String path) {
        String finalPath =  FlyFileUtils.getResourcePath(path);
        SoundPlayer.getInstance()
                .playAsset(finalPath);
    }

    public void playSoundResource(int resourceId) {
        SoundPlayer.getInstance()
                .playResource(resourceId);
    }

    public void stopSound(String path) {
        String finalPath = FlyFileUtils.getResourcePath(path);
        SoundPlayer.getInstance()
                .stopSound(finalPath);
    }

    public void stopAllSounds() {
        SoundPlayer.getInstance()
                .releaseAll();
    }

    /**
     * Stops the single AudioPlayer track and releases every SoundPlayer sound together.
     */
    public void stopAllAudio() {
        AudioPlayer.getInstance()
                .stop();
        SoundPlayer.getInstance()
                .releaseAll();
    }

    /**
     * Reports through the communicator's returnCode: 0 when recording starts, 300 with a msg when
     * permission is missing or anything throws.
     */
    public void startRecord(FlyLayaCommunicator communicator, ReceivedMessage message) {
        try {
            // The blankj helper is asked about the "MICROPHONE" permission group.
            boolean granted = com.blankj.utilcode.util.PermissionUtils.isGranted(new String[]{"MICROPHONE"});
            if (granted) {
                // A new .wav file name is generated for each recording.
                String savePath = FlyFileUtils.generateFileName(".wav");
                AudioRecorder.getInstance()
                        .startRecording(savePath);
                // The PCM listener is cleared after recording starts, so this recording delivers
                // no chunks.
                AudioRecorder.getInstance()
                        .setPcmDataListener(null);
                communicator.addDataProperty("returnCode", 0);
            } else {
                //请求权限
                PermissionUtils.requestPermission(message, "MICROPHONE");
                communicator.addDataProperty("returnCode", 300);
                communicator.addDataProperty("msg", "缺少录音权限");
            }
        } catch (Exception e) {
            e.printStackTrace();
            communicator.addDataProperty("returnCode", 300);
            communicator.addDataProperty("msg", e.getMessage());
        }
    }

    public void stopRecord(FlyLayaCommunicator communicator) {
        try {
            // The save path and duration are read before stopRecording runs and are reported
            // together with returnCode 0.
            String path = AudioRecorder.getInstance()
                    .getSavePath();
            long duration = AudioRecorder.getInstance()
                    .getDuration();
            AudioRecorder.getInstance()
                    .stopRecording();
            communicator.addDataProperty("returnCode", 0);
            communicator.addDataProperty("savePath", path);
            communicator.addDataProperty("duration", duration);
        } catch (Exception e) {
            e.printStackTrace();
            communicator.addDataProperty("returnCode", 300);
            communicator.addDataProperty("msg", e.getMessage());
        }
    }

    /**
     * The list is created on first use. A null listener is ignored, and adding the same listener
     * twice makes it receive each value twice.
     */
    public void addProgressListener(VideoView.ProgressListener progressListener) {
        if (progressListeners == null) {
            progressListeners = new ArrayList<>();
        }
        if (progressListener != null) {
            progressListeners.add(progressListener);
        }

    }

    public void removeProgressListener(VideoView.ProgressListener progressListener) {
        if (progressListeners != null && progressListener != null) {
            // Removes only one occurrence of a listener that was added more than once.
            progressListeners.remove(progressListener);
        }
    }

    /**
     * 将进度通知给所有进度监听器
     */
    public void notifyProgress(int progress) {
        ArrayList<VideoView.ProgressListener> listeners = this.progressListeners;
        if (listeners == null)
            return;

        // Iterates over a copy, so a listener that adds or removes listeners during its callback
        // cannot shift the indices of this loop.
        ArrayList<VideoView.ProgressListener> copy = (ArrayList<VideoView.ProgressListener>) listeners.clone();
        for (int i = 0; i < copy.size(); i++) {
            VideoView.ProgressListener listener = copy.get(i);
            listener.onProgress(progress);
        }
    }
}
