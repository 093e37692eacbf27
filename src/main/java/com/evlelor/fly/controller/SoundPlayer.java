/*
 * Plays short sounds through a single SoundPool, keyed by an asset path or by a resource id turned
 * into a string. Each public call posts its work to the UI thread with ThreadUtils.runOnUiThread.
 * Playback takes two steps: a load stores the sample id and its loop flag, then onLoadComplete
 * starts the stream and stores the stream id. Stopping removes those mappings, stops any stream
 * and unloads the sample. releaseAll frees the pool, and the next play builds a new one.
 */
package com.evlelor.fly.controller;

import android.media.AudioManager;
import android.media.SoundPool;

import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;

import java.util.HashMap;

public class SoundPlayer {

    /**
     * Created on the first load and set back to null by releasePlayer.
     */
    SoundPool soundPool;
    /**
     * Loop flag for each sample id, read when that sample finishes loading.
     */
    HashMap<Integer, Boolean> loopFlags = new HashMap<>();
    /**
     * Key is the asset path or String.valueOf(resId). Its values show which samples are still
     * wanted.
     */
    HashMap<String, Integer> pathToSoundId = new HashMap<>();
    /**
     * Stream id for each sample that has started playing, needed by stopLoadedSound to stop it.
     */
    HashMap<Integer, Integer> soundIdToStreamId = new HashMap<>();

    static SoundPlayer instance;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private void initSoundPool() {
        // Up to three streams at once on the music stream; the last argument is the source
        // quality.
        this.soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> onLoadComplete(soundPool, sampleId, status));
    }

    private void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Status 0 means the load succeeded. The containsValue check skips samples whose key was
        // stopped or replaced before loading finished.
        if (status == 0 && pathToSoundId.containsValue(sampleId)) {
            Boolean loopFlag = loopFlags.get(sampleId);
            boolean loop = loopFlag == null ? false : loopFlag.booleanValue();
            int streamId = playLoaded(sampleId, loop);
            soundIdToStreamId.put(sampleId, streamId);
        }
    }


    public void playAsset(String path) {
        playAssetLoop(path, false);
    }

    public void playResource(int resId) {
        playResourceLoop(resId, false);
    }

    public void playAssetLoop(String path, boolean loop) {
        ThreadUtils.runOnUiThread(
                () -> loadAsset(path, loop));
    }

    private void loadAsset(String path, boolean loop) {
        if (soundPool == null) {
            initSoundPool();
        }
        // A path played again replaces its earlier sample, which is stopped and unloaded first.
        stopLoadedSound(path);
        // Loads from a file path with priority 1. Playback starts only later, in onLoadComplete.
        int soundId = soundPool.load(path, 1);
        pathToSoundId.put(path, soundId);
        loopFlags.put(soundId, loop);
    }

    public void playResourceLoop(int resId, boolean loop) {
        ThreadUtils.runOnUiThread(
                () -> loadResource(resId, loop));
    }

    private void loadResource(int resId, boolean loop) {
        if (soundPool == null) {
            initSoundPool();
        }
        stopLoadedSound(String.valueOf(resId));
        int soundId = soundPool.load(Utils.getApp(), resId, 1);
        pathToSoundId.put(String.valueOf(resId), soundId);
        loopFlags.put(soundId, loop);
    }

    public void stopSound(String path) {
        ThreadUtils.runOnUiThread(
                () -> stopLoadedSound(path));
    }

    /**
     * The key mapping is removed first, so a load finishing later is not played. Unknown keys and
     * a missing pool return at once.
     */
    private void stopLoadedSound(String path) {
        Integer soundId = pathToSoundId.remove(path);
        if (soundPool == null || soundId == null) {
            return;
        }
        Integer streamId = soundIdToStreamId.remove(soundId);
        if (streamId != null) {
            soundPool.stop(streamId);
        }
        soundPool.unload(soundId);
    }

    public void releaseAll() {
        ThreadUtils.runOnUiThread(
                () -> releasePlayer());
    }

    /**
     * Clears all three maps along with the pool, so no old sample or stream id stays behind.
     */
    private void releasePlayer() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        pathToSoundId.clear();
        loopFlags.clear();
        soundIdToStreamId.clear();
    }

    private int playLoaded(int soundId, boolean loop) {
        // A loop value of -1 repeats until stopped and 0 plays once, at full volume, priority 1
        // and normal rate. It returns 0 when there is no pool.
        return soundPool != null ? soundPool.play(soundId, 1, 1, 1, loop ? -1 : 0, 1.0f) : 0;
    }

}
