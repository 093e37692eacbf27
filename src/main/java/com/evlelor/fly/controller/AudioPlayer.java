/*
 * Keeps one MediaPlayer, the path it was loaded from and whether it has finished preparing. play
 * and playFrom go through start, which releases the old player, creates a new one and begins
 * playback once asynchronous preparation ends. pause, resume and stop act on the player only after
 * it is prepared, and release resets all three fields together. getDuration uses its own throwaway
 * player and leaves the current track alone.
 */
package com.evlelor.fly.controller;

import android.media.MediaPlayer;
import android.webkit.URLUtil;

import com.evlelor.fly.util.FlyFileUtils;

import java.io.File;

/**
 * Plays one music track at a time through a single MediaPlayer. Starting another track releases
 * the previous one.
 */
public class AudioPlayer {

    public interface PlayerListener {
        void onPrepared();

        void onError(String msg);
    }

    private static AudioPlayer instance;

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private MediaPlayer mediaPlayer;
    private String currentPath;
    private boolean prepared;

    public void play(String path, PlayerListener listener, boolean loop) {
        start(path, listener, loop, 0);
    }

    /**
     * path may be relative to the resource folder; network URLs and absolute paths are used as
     * given. The current track seeks when it is the same one, any other track starts at fromMs.
     */
    public void playFrom(int fromMs, String path, PlayerListener listener) {
        String finalPath = URLUtil.isNetworkUrl(path) || path.startsWith(File.separator)
                ? path : FlyFileUtils.getResourcePath(path);
        // The same resolved path, already prepared, reuses the player and seeks instead of
        // reloading. A track that is still preparing fails this test and is reloaded from the
        // start.
        if (mediaPlayer != null && prepared && finalPath.equals(currentPath)) {
            mediaPlayer.seekTo(fromMs);
            mediaPlayer.start();
            if (listener != null) {
                listener.onPrepared();
            }
            return;
        }
        start(finalPath, listener, false, fromMs);
    }

    private void start(String path, PlayerListener listener, boolean loop, int fromMs) {
        // Releasing first keeps at most one live player. It also clears prepared, so pause and
        // resume ignore the new player until its preparation completes.
        release();
        currentPath = path;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setLooping(loop);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // A fromMs of 0 skips the seek, and play always passes 0.
            if (fromMs > 0) {
                mp.seekTo(fromMs);
            }
            mp.start();
            if (listener != null) {
                listener.onPrepared();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) {
                listener.onError("what:" + what + " extra:" + extra);
            }
            // Only the current player is released here, so an error from a player that has already
            // been replaced cannot release the one that replaced it.
            if (mediaPlayer == mp) {
                release();
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            release();
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    public void stop() {
        // Only a prepared player is stopped, because stopping one that is still preparing is not
        // allowed. release runs either way.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        release();
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Duration in milliseconds, 0 when the file cannot be read.
     */
    public int getDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is synchronous, so for a network path it blocks the caller until the media
            // can be read.
            player.prepare();
            return player.getDuration();
        } catch (Exception e) {
            return 0;
        } finally {
            player.release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // These are cleared even when no player exists, so the three fields always agree after
        // release.
        prepared = false;
        currentPath = null;
    }
}
